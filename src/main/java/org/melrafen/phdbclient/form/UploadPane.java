/*
 * Builds the Swing form that sends a model file to the model database, either as a new
 * registration or as an update of an existing model identified by mid and version. The user picks
 * a file through a chooser, which setSelectedUploadFile accepts only if it exists and is readable.
 * The user also picks Private or Public and fills the graph and creator widgets. Pressing Upload
 * runs uploaddatas, which checks the file (and, for updates, the id and version), packs everything
 * into a PostMyModelApi.Dto and hands it to the ModelDb singleton. Clear puts the file, labels,
 * access choice and both widgets back to their starting state.
 */
package org.melrafen.phdbclient.form;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.melrafen.phdbclient.modeldb.ModelDb;
import org.melrafen.phdbclient.modeldb.ModelDbConstants;
import org.melrafen.phdbclient.modeldb.PostMyModelApi;
import org.melrafen.phdbclient.utility.Utility;

public class UploadPane extends JPanel implements ModelDbConstants {

	/**
	 * True when the pane registers a new model and false when it updates the model given by mid
	 * and version; it is fixed at construction and read by uploaddatas to pick the Dto
	 * constructor.
	 */
	private final boolean upload;
	private String mid = "";
	private String version = "";
	/**
	 * Holds the last accepted file; it is null until an existing, readable file is selected, and
	 * again after clear.
	 */
	private File uploadFile = null;
	private JLabel labl_title;
	private JLabel labl_modelfilename;
	private JLabel labl_warnmessage;
	private JLabel labl_graph;
	private JLabel labl_creatorinfo;
	private JButton btnmodelfile;
	private JButton btnupload;
	private JButton btnclear;
	private ButtonGroup radiogroup;
	private JRadioButton radprivate;
	private JRadioButton radpublic;
	private JScrollPane scrollPaneGraph;
	private JScrollPane scrollPaneCreator;
	private CreatorItemsWidget creatorspanel;
	private GraphsItemsWidget graphspanel;

	/**
	 * isRegistration selects the mode; mid and version are only checked in update mode, where a
	 * null or empty value blocks the upload.
	 */
	public UploadPane(boolean isRegistration, String mid, String version) {
		this.mid = mid;
		this.version = version;
		upload = isRegistration;

		initComponents();
		initEvents();
	}

	private void initComponents() {
		labl_title = new JLabel();
		labl_modelfilename = new JLabel();
		labl_warnmessage = new JLabel();
		labl_graph = new JLabel();
		labl_creatorinfo = new JLabel();
		btnmodelfile = new JButton();
		btnupload = new JButton();
		btnclear = new JButton();
		radiogroup = new ButtonGroup();
		radprivate = new JRadioButton();
		radpublic = new JRadioButton();
		scrollPaneGraph = new JScrollPane();
		scrollPaneCreator = new JScrollPane();
		graphspanel = new GraphsItemsWidget();
		creatorspanel = new CreatorItemsWidget();

		labl_title.setText("PHML Model");
		labl_title.setName("labl_title");
		labl_modelfilename.setText("no file selected!");
		labl_modelfilename.setToolTipText("");
		labl_modelfilename.setName("labl_modelfilename");
		labl_modelfilename.setMinimumSize(new Dimension(0, 0));
		labl_modelfilename.setMaximumSize(new Dimension(350, 35));
		// The fixed preferred width of 350 keeps the file row the same size whatever the length of
		// the file name, while the full path goes into the tooltip.
		labl_modelfilename.setPreferredSize(new Dimension(350, 35));
		labl_warnmessage.setText("");
		labl_warnmessage.setName("labl_warnmessage");
		labl_graph.setText("Graphs of Simulation Results");
		labl_graph.setName("labl_graph");
		labl_creatorinfo
				.setText("<html>If you are sure that the following information is already described in the model,<br> you can leave them empty now.<br><br>Creator Infomation</html>");
		labl_creatorinfo.setName("labl_creatorinfo");
		btnmodelfile.setText("Choose File");
		btnmodelfile.setName("btnmodelfile");
		btnmodelfile.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				selectfile();
			}
		});
		btnupload.setText("Upload");
		btnupload.setName("btnupload");
		btnupload.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				uploaddatas();
			}
		});
		btnclear.setText("Clear");
		btnclear.setName("btnclear");
		btnclear.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				clear();
			}
		});
		radprivate.setText("Private");
		radprivate.setName("radprivate");
		radpublic.setText("Public");
		radpublic.setName("radpublic");
		radiogroup.add(radprivate);
		radiogroup.add(radpublic);
		// Selecting Private at start means one button in the group is always selected, so
		// getAccessControl finds a value; the group allows at most one selection.
		radprivate.setSelected(true);

		scrollPaneGraph.setViewportView(graphspanel);
		scrollPaneGraph.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPaneGraph.setPreferredSize(new Dimension(520, 280));
		scrollPaneCreator.setViewportView(creatorspanel);
		scrollPaneCreator.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPaneCreator.setPreferredSize(new Dimension(520, 180));
		// The pane stacks three regions: the title, file row and access row on top, the graph and
		// creator scroll panes in the middle, and the Clear and Upload buttons at the bottom.
		setLayout(new BorderLayout(0, 0));

		JPanel tmppanel1 = new JPanel();
		tmppanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
		tmppanel1.add(btnmodelfile);
		tmppanel1.add(labl_modelfilename);
		tmppanel1.add(labl_warnmessage);
		JPanel tmppanel2 = new JPanel();
		tmppanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
		tmppanel2.add(radprivate);
		tmppanel2.add(radpublic);
		JPanel pnl_top = new JPanel();
		pnl_top.setLayout(new BorderLayout(0, 5));
		pnl_top.add(labl_title, BorderLayout.NORTH);
		tmppanel1.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		pnl_top.add(tmppanel1, BorderLayout.CENTER);
		tmppanel2.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		pnl_top.add(tmppanel2, BorderLayout.SOUTH);

		JPanel pnl_center = new JPanel();
		pnl_center.setLayout(new BorderLayout(0, 10));
		pnl_center.add(labl_graph, BorderLayout.NORTH);
		pnl_center.add(scrollPaneGraph, BorderLayout.CENTER);

		JPanel pnl_bottom = new JPanel();
		pnl_bottom.setLayout(new BorderLayout(0, 10));
		pnl_bottom.add(labl_creatorinfo, BorderLayout.NORTH);
		pnl_bottom.add(scrollPaneCreator, BorderLayout.CENTER);

		JPanel top_upload = new JPanel();
		top_upload.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 10));
		top_upload.add(pnl_center);
		top_upload.add(pnl_bottom);

		JPanel botpanel1 = new JPanel();
		botpanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		botpanel1.add(btnclear);
		botpanel1.add(btnupload);
		// The bottom padding depends on the platform, matched by substring of the lowercased
		// os.name, so "Windows 10" takes the first branch and "Mac OS X" the second.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("win") >= 0){
			botpanel1.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 2));
		}else if(os.indexOf("mac") >= 0){
			botpanel1.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		}else{
			botpanel1.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
		}

		add(pnl_top, BorderLayout.NORTH);
		add(top_upload, BorderLayout.CENTER);
		add(botpanel1, BorderLayout.SOUTH);

	}

	private void initEvents() {

	}

	protected void clear() {
		labl_modelfilename.setText("no file selected!");
		labl_modelfilename.setToolTipText("");
		// Private is selected again so the access choice matches the state the pane starts in.
		radprivate.setSelected(true);
		creatorspanel.clearComponents();
		graphspanel.clearComponents();
		uploadFile = null;
	}

	/**
	 * Each check returns early with a red warning and an error dialog, so a failed check leaves
	 * the form editable; only when all checks pass does it disable the root pane and post.
	 */
	protected void uploaddatas() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		String sAccessControl = getAccessControl();
		if (sAccessControl == null) {
			return;
		}
		// The label of the selected button is uppercased to find the enum constant, so "Private"
		// becomes PRIVATE; valueOf throws IllegalArgumentException if no constant has that name.
		PostMyModelApi.Dto.AccessControl accessControl = PostMyModelApi.Dto.AccessControl.valueOf(sAccessControl.toUpperCase());
		PostMyModelApi.Dto dto;
		if(upload){
			// The file is checked again here because it may have been deleted or moved after it
			// was chosen.
			if (uploadFile == null || !uploadFile.exists()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				labl_warnmessage.setForeground(Color.RED);
				labl_warnmessage.setText("Please choose the your model file.");
				showErrorMessage("Please choose the your model file.", "Validation Error");

				return;
			}
			dto = new PostMyModelApi.Dto(uploadFile, accessControl);
		}else{
			if (uploadFile == null || !uploadFile.exists()) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				labl_warnmessage.setForeground(Color.RED);
				labl_warnmessage.setText("Please choose the your model file.");
				showErrorMessage("Please choose the your model file.", "Validation Error");

				return;
			}
			// Update mode also needs the target model's id and version, and a null or empty value
			// for either stops the upload.
			if(mid == null || mid.isEmpty() || version == null || version.isEmpty()){
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				labl_warnmessage.setForeground(Color.RED);
				labl_warnmessage.setText("Please choose the your model file.");
				showErrorMessage("Please choose the your model file.", "Validation Error");

				return;
			}
			dto = new PostMyModelApi.Dto(uploadFile, mid, version, accessControl);
		}
		// Creator and figure data are taken from the widgets in both modes.
		dto.setCreatorInformations(creatorspanel.getCreatorDatas());
		dto.setFigureInformations(graphspanel.getFigureDatas());
		ModelDb modelDbApi = ModelDb.getInstance();
		// Disabling every component under the root pane keeps the user from sending a second
		// request while this one is open; this method does not enable them again.
		Utility.setJComponentEnabled(this.getRootPane(), false);
		modelDbApi.postMyModel(dto);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	protected void selectfile() {
		File file = openfile();
		setSelectedUploadFile(file);
	}

	private File openfile() {
		File file = null;
		JFileChooser filechooser = new JFileChooser();
		filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// The previous file is preselected in the chooser and stays chosen if the chooser is
		// cancelled.
		filechooser.setSelectedFile(getSelectedUploadFile());

		List<String[]> extensionInfo = new ArrayList<String[]>();
		String[] ext1 = { "phz file(*.phz)", "phz" };
		extensionInfo.add(ext1);
		String[] ext2 = { "phml files (*.phml, *.isml)", "phml,isml" };
		extensionInfo.add(ext2);

		filechooser.setDialogTitle("Select\u00a0Model File");
		for (String[] extInfo : extensionInfo) {
			// The second column is split on commas, so "phml,isml" gives one filter with the two
			// extensions phml and isml, while "phz" gives one extension.
			FileNameExtensionFilter filter = new FileNameExtensionFilter(extInfo[0], extInfo[1].split(","));
			filechooser.addChoosableFileFilter(filter);
		}

		// showOpenDialog blocks until the dialog is closed; any result other than APPROVE_OPTION,
		// such as cancel or an error, leaves file null.
		int flag = filechooser.showOpenDialog(this);
		if (flag == JFileChooser.APPROVE_OPTION) {
			file = filechooser.getSelectedFile();
		}

		return file;
	}

	/**
	 * Returns the text of the first selected button in the group, "Private" or "Public", or null
	 * when none is selected.
	 */
	private String getAccessControl() {
		String retval = null;
		Enumeration<AbstractButton> elmts = radiogroup.getElements();
		while (elmts.hasMoreElements()) {
			AbstractButton elmt = elmts.nextElement();
			if (elmt.isSelected()) {
				retval = elmt.getText();
				break;
			}
		}
		return retval;
	}

	private File flushSelectedUploadFile() {
		File retval = uploadFile;
		uploadFile = null;
		return retval;
	}

	private void showErrorMessage(String msg, String title) {
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	public File getSelectedUploadFile() {
		return uploadFile;
	}

	public void setSelectedUploadFile(File uploadFile) {

		// Null, missing or unreadable files are ignored without any message, leaving the current
		// selection and labels as they were.
		if (uploadFile == null || uploadFile.exists() == false || uploadFile.canRead() == false) {
			return;
		}

		this.uploadFile = uploadFile;

		// A valid selection clears any warning left by an earlier failed upload attempt.
		if (labl_warnmessage.getText().length() > 0){
			labl_warnmessage.setText("");
		}

		String fileName = this.uploadFile.getName();
		String filePath = this.uploadFile.getPath();
		labl_modelfilename.setText(fileName);
		labl_modelfilename.setToolTipText(filePath);


	}

}
