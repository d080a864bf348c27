/*
 * Modal dialog that lets the user pick, for each conversion file type, the Garuda gadget to send
 * converted data to. showOpenDialog builds a fresh modal instance that shares this object's
 * selectedIndexes map, so choices carry over from one opening to the next. While it is being
 * built, a CompatibleGadgetRequester asks GarudaClient for the gadgets of one file type at a time
 * and fills that type's combo box when the reply arrives. OK copies each combo box's index into
 * the shared map, and getSelectedGadgets then turns those indexes back into Gadget objects.
 */
package org.melrafen.tsdata.converter.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.tsdata.converter.file.ConverterObject;
import org.melrafen.tsdata.converter.garuda.GarudaClient;

public class GarudaWayChooser extends JDialog {
	private ConverterObject.FileType[] conversionFileTypes;

	/**
	 * One combo box per file type, filled by createRow. The requester callback and the OK handler
	 * find their combo box through this map.
	 */
	private HashMap<ConverterObject.FileType, JComboBox> cmbCompatibleGadgetsList = new HashMap<ConverterObject.FileType, JComboBox>();

	/**
	 * Combo box index chosen for each file type. showOpenDialog passes this same map into the
	 * modal instance, so a selection stored there is still here once the dialog closes.
	 */
	private HashMap<ConverterObject.FileType, Integer> selectedIndexes = new HashMap<ConverterObject.FileType, Integer>();

	private JPanel mainPane;

	/**
	 * Stores the file types only and builds no components. It is meant to be used through
	 * showOpenDialog, which creates the visible dialog.
	 */
	public GarudaWayChooser(ConverterObject.FileType[] conversionFileTypes) {
		this.conversionFileTypes = conversionFileTypes;
	}

	protected GarudaWayChooser(Frame parent,
			ConverterObject.FileType[] conversionFileTypes,
			HashMap<ConverterObject.FileType, Integer> selectedIndexes) {
		// Modal, so setVisible(true) in showOpenDialog blocks until OK or Cancel disposes the
		// dialog.
		super(parent, true);
		this.setLocationRelativeTo(parent);
		this.conversionFileTypes = conversionFileTypes;
		this.selectedIndexes = selectedIndexes;

		initComponents();
	}

	private void initComponents() {
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setMinimumSize(new Dimension(510, 300));
		this.setPreferredSize(new Dimension(510, 300));
		this.setSize(new Dimension(510, 300));
		this.setLayout(new BorderLayout());

		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Puts back the indexes remembered from an earlier opening each time the dialog
				// appears. A type is skipped if it has no stored index or no combo box.
				for (ConverterObject.FileType fileType : conversionFileTypes) {
					if (cmbCompatibleGadgetsList.containsKey(fileType)
							&& selectedIndexes.containsKey(fileType)) {
						int selectedIndex = selectedIndexes.get(fileType);
						JComboBox combobox = cmbCompatibleGadgetsList
								.get(fileType);
						combobox.setSelectedIndex(selectedIndex);
					}
				}
			}
		});

		mainPane = createMainPane();
		JScrollPane scrollPane = new JScrollPane(this.mainPane);
		this.add(scrollPane, BorderLayout.CENTER);

		JPanel bottomPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Only OK writes indexes back, so Cancel keeps the earlier choices. The requester
				// callback may still have put a default of 0 for types that had no entry.
				for (ConverterObject.FileType fileType : cmbCompatibleGadgetsList
						.keySet()) {
					JComboBox combobox = cmbCompatibleGadgetsList.get(fileType);
					selectedIndexes.put(fileType, combobox.getSelectedIndex());
				}

				dispose();
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		bottomPane.add(btnOk);
		bottomPane.add(btnCancel);
		this.add(bottomPane, BorderLayout.SOUTH);

		// Rows are added in array order. Each one registers its combo box before the requester
		// starts, because the callback looks combo boxes up by file type.
		for (ConverterObject.FileType fileType : conversionFileTypes) {
			mainPane.add(createRow(fileType));
		}

		CompatibleGadgetRequester requester = new CompatibleGadgetRequester(
				conversionFileTypes);
		requester.doRequest();

		this.pack();
	}

	private JPanel createMainPane() {
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		return contentPane;
	}

	private JPanel createRow(ConverterObject.FileType fileType) {
		// Maximum width Short.MAX_VALUE with a fixed height of 30 lets the page-axis BoxLayout
		// stretch each row sideways without letting it grow taller.
		int rowHeight = 30;
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
		row.setMaximumSize(new Dimension(Short.MAX_VALUE, rowHeight));
		row.setMinimumSize(new Dimension(0, rowHeight));
		row.setPreferredSize(new Dimension(500, rowHeight));
		row.setSize(new Dimension(500, rowHeight));

		JPanel leftPane = new JPanel();
		leftPane.setOpaque(false);
		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 5, 0);
		flowLayout.setAlignOnBaseline(true);
		leftPane.setLayout(flowLayout);

		JLabel label1 = new JLabel("Send To : ");
		label1.setHorizontalAlignment(SwingConstants.LEFT);
		label1.setMaximumSize(new Dimension(70, rowHeight));
		label1.setMinimumSize(new Dimension(70, rowHeight));
		label1.setPreferredSize(new Dimension(70, rowHeight));
		label1.setSize(new Dimension(70, rowHeight));
		leftPane.add(label1);

		JComboBox cmbCompatibleGadgets = new JComboBox();

		label1.setLabelFor(cmbCompatibleGadgets);
		cmbCompatibleGadgets.setEditable(false);
		cmbCompatibleGadgets.setMaximumSize(new Dimension(Short.MAX_VALUE,
				rowHeight));
		cmbCompatibleGadgets.setMinimumSize(new Dimension(200, rowHeight));
		cmbCompatibleGadgets.setPreferredSize(new Dimension(200, rowHeight));
		cmbCompatibleGadgets.setSize(new Dimension(0, rowHeight));
		// Stays disabled until onReceivedCompatibleGadgets has filled it, so the user cannot pick
		// from an empty list.
		cmbCompatibleGadgets.setEnabled(false);
		cmbCompatibleGadgets.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel c = (JLabel) super.getListCellRendererComponent(list,
						value, index, isSelected, cellHasFocus);
				// Null entries keep the default rendering. A Gadget shows its name instead of its
				// toString, and anything else shows its toString.
				if (value == null) {
					return c;
				}
				String msg = value.toString();
				if (value instanceof Gadget) {
					msg = ((Gadget) value).getName();
				}
				c.setText(msg);
				return c;
			}
		});

		this.cmbCompatibleGadgetsList.put(fileType, cmbCompatibleGadgets);

		leftPane.add(cmbCompatibleGadgets);

		row.add(leftPane);

		JPanel rightPane = new JPanel();
		rightPane.setOpaque(false);
		flowLayout = new FlowLayout(FlowLayout.RIGHT, 5, 0);
		flowLayout.setAlignOnBaseline(true);
		rightPane.setLayout(flowLayout);

		JLabel label2 = new JLabel("ConversionType: " + fileType.name());
		label2.setHorizontalAlignment(SwingConstants.RIGHT);
		label2.setMaximumSize(new Dimension(Short.MAX_VALUE, rowHeight));
		label2.setMinimumSize(new Dimension(0, rowHeight));
		label2.setPreferredSize(new Dimension(150, rowHeight));
		rightPane.add(label2);

		row.add(rightPane);

		return row;
	}

	/**
	 * Reads from selectedIndexes, not from the combo box's current selection, so it reflects the
	 * index last confirmed with OK or set by the requester.
	 */
	public Gadget getSelectedGadget(ConverterObject.FileType fileType) {
		JComboBox combobox = this.cmbCompatibleGadgetsList.get(fileType);
		Integer selectedIndex = this.selectedIndexes.get(fileType);
		return (Gadget) combobox.getItemAt(selectedIndex);
	}

	public HashMap<ConverterObject.FileType, Gadget> getSelectedGadgets() {
		HashMap<ConverterObject.FileType, Gadget> selectedGadgets = new HashMap<ConverterObject.FileType, Gadget>();
		for (ConverterObject.FileType fileType : conversionFileTypes) {
			selectedGadgets.put(fileType, getSelectedGadget(fileType));
		}
		return selectedGadgets;
	}

	/**
	 * setVisible returns only after the modal chooser is disposed, so the map returned here is
	 * built from indexes that are already final.
	 */
	public HashMap<ConverterObject.FileType, Gadget> showOpenDialog(Frame parent) {
		GarudaWayChooser chooser = new GarudaWayChooser(parent,
				this.conversionFileTypes, this.selectedIndexes);

		chooser.setVisible(true);

		return chooser.getSelectedGadgets();
	}

	/**
	 * Requests compatible gadgets for one file type at a time. Each reply handler starts the next
	 * request, so currentFileType always names the type whose reply is awaited.
	 */
	public class CompatibleGadgetRequester extends GarudaClient.Adapter {
		private Stack<ConverterObject.FileType> stackRequest = new Stack<ConverterObject.FileType>();
		private ConverterObject.FileType currentFileType = null;

		public CompatibleGadgetRequester(
				ConverterObject.FileType[] conversionFileTypes) {
			for (ConverterObject.FileType fileType : conversionFileTypes) {
				// Stack order means requests run in reverse array order: for types [A, B, C], C is
				// requested first, then B, then A.
				this.stackRequest.push(fileType);
			}
		}

		public void doRequest() {
			// Ends the chain once every type has been requested.
			if (this.stackRequest.empty()) {
				return;
			}

			this.currentFileType = stackRequest.pop();
			// 互換性のあるガジェットの取得
			GarudaClient client = GarudaClient.getInstance();
			client.requestForGadgets(this.currentFileType, this);
		}

		@Override
		public void onReceivedCompatibleGadgets(List<Gadget> compatibleGadgets) {
			// Uses currentFileType, which holds only while requests are not overlapped. doRequest
			// issues the next one only after this reply has been handled.
			JComboBox combobox = cmbCompatibleGadgetsList
					.get(this.currentFileType);
			for (Gadget gadget : compatibleGadgets) {
				combobox.addItem(gadget);
			}

			// Shows the first gadget whenever the list is not empty. The stored index is left
			// alone if it already exists.
			if (combobox.getItemCount() > 0) {
				combobox.setSelectedIndex(0);
			}

			// Records a default of 0 only for types with no earlier choice, so a selection made in
			// an earlier opening is not reset.
			if (selectedIndexes.containsKey(currentFileType) == false) {
				selectedIndexes.put(currentFileType, 0);
			}

			combobox.setEnabled(true);

			// 次のリクエスト
			doRequest();
		}
	}

}
