/*
 * Shows XML documents in tabs as text in which a '+' or '-' two characters before an element's '<'
 * marks that element folded or unfolded, beside a navigator whose scroll pane swaps between four
 * filterable trees. Per-tab state sits in three lists kept index-aligned with the tabs: XmlViewer
 * models, sets of folded XPaths and namespace popup menus. Clicks and arrow keys highlight an
 * element, derive its XPath by scanning the text backwards and select it in each tree; tree
 * double-clicks and typed XPaths walk the text forwards instead. Files from the menu, drops and
 * Garuda events all reach open on the Swing thread.
 */
package org.melrafen.modeleditor.xmlviewer.form;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import jp.sbi.garuda.client.backend.BackendAlreadyInitializedException;
import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

import org.apache.batik.util.gui.xmleditor.XMLEditorKit;
import org.apache.commons.io.FilenameUtils;
import org.melrafen.modeleditor.components.FileChooser;
import org.melrafen.modeleditor.garuda.Communicator;
import org.melrafen.modeleditor.logger.Log;
import org.melrafen.modeleditor.preferences.SystemProperty;
import org.melrafen.modeleditor.xmlviewer.model.ModelLoader;
import org.melrafen.modeleditor.xmlviewer.model.RecentFileModel;
import org.melrafen.modeleditor.xmlviewer.utilitiy.FileUtility;

public class XmlViewerFrame extends JFrame {

	/**
	 * Shared with the menu handler and both menus; initEvents registers the Garuda listeners on it
	 * and connects it.
	 */
	private final Communicator communicator;
	private File lastOpenedFile = null;
	private String GarudaBackendClient;

	/**
	 * Builds the frame in a fixed order: window icon, communicator, components, menu bar, then
	 * event wiring. initEvents must come last, because a failed Garuda connection calls
	 * setGarudaEnabled, which uses menuGaruda.
	 */
	public XmlViewerFrame() {
		super("XML Viewer");

		// icon image
		ImageIcon windowIcon = new ImageIcon();
		try {
			// The icon is read, re-encoded as PNG bytes and wrapped in an ImageIcon; if the read
			// or write throws IOException, the empty ImageIcon created above is kept.
			final String src = "/resources/image/icon32x32.png";
			BufferedImage bitmap = ImageIO.read(this.getClass().getResource(
					src));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(bitmap, "PNG", bytes);
			windowIcon = new ImageIcon(bytes.toByteArray());
		} catch (IOException ex) {
			// no operation
		}

		communicator = new Communicator();

		this.setIconImage(windowIcon.getImage());
		this.setMinimumSize(new Dimension(640, 480));
		this.setResizable(true);
		this.initComponents();

		// Menu Bar
		final XmlViewerMenuHandler handler = new XmlViewerMenuHandler(this, communicator);
		// Installing this bar replaces jMenuBar1, which initComponents set earlier, so the visible
		// menus come from MenuFile and MenuGaruda.
		JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);

		menuFile = new MenuFile(handler, communicator);
		menuBar.add(menuFile);
		menuGaruda = new MenuGaruda(handler, communicator);
		menuBar.add(menuGaruda);

		// Runs after menuGaruda exists, because a failed Garuda connection inside initEvents
		// disables that menu.
		this.initEvents();

	}

	/**
	 * Each call loads on the Swing thread, one after another.
	 */
	public void openFile(final File file) {
		// Deferring through invokeLater lets Garuda listeners and the drop target call this from
		// other threads, while the tab lists are only changed on the event thread.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run(){
				open(file, null);
			}
		});
	}

	/**
	 * Passing a null file sends open down its string branch; the duplicate-tab check only compares
	 * file paths, so each call adds a new tab.
	 */
	public void openXml(final String xml) {
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run(){
				open(null, xml);
			}
		});
	}

	/**
	 * get selected tab's file path.
	 * @return FilePath in XmlViewer or {@code empty String} if no file is open
	 */
	public String getSelectedFilePath() {
		// The tab index doubles as the index into xmlViewerList, which holds because open and
		// closeTab change the lists and the tabs together.
		if( this.xmlViewerList.isEmpty() )
			return "";
		return this.xmlViewerList.get( jtpXmlShow.getSelectedIndex() ).getFilePath();
	}

	/**
	 * set garuda component state
	 * @param isEnable - enabled or not
	 */
	public void setGarudaEnabled(boolean isEnable) {
		this.menuGaruda.setGarudaEnabled(isEnable);
	}

	/**
	 * set save-as menu item state
	 * @param isEnable - enabled or not
	 */
	public void setSaveAsEnabled(boolean isEnable) {
		this.menuFile.setSaveAsEnabled(isEnable);
	}

	/**
	 * close selected tab
	 */
	public void closeSelectedTab() {
		// With no tabs the selected index is -1, and closeTab ignores it.
		int selectedIndex = this.jtpXmlShow.getSelectedIndex();
		closeTab(selectedIndex);
	}

	/**
	 * @return count of tab children
	 */
	public int getTabCount() {
		return this.jtpXmlShow.getTabCount();
	}

	/**
	 * @return selected tab index
	 */
	public int getSelectedTabIndex() {
		return this.jtpXmlShow.getSelectedIndex();
	}

	/**
	 * close tab at index.
	 * @param index
	 */
	public void closeTab(int index) {
		// A negative index, from an empty tab pane or from indexOfTabComponent not finding the
		// component, returns without touching anything. The three lists must shrink at the same
		// index so they stay aligned with the remaining tabs.
		if(index < 0) return;
		// drop the per-tab entries first so the tab change handlers see consistent lists
		this.xmlViewerList.remove(index);
		this.xmlPaneSetList.remove(index);
		this.NSMenuList.remove(index);
		this.jtpXmlShow.removeTabAt(index);
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents() {

		// Generated layout code: it creates every component, wires each button to its handler and
		// arranges panels with GroupLayout; behaviour lives in the handlers further down.
		jPanelTop = new javax.swing.JPanel();
		lal1 = new javax.swing.JLabel();
		btnPin = new javax.swing.JButton();
		// An editable combo that holds typed XPath history; Enter in its editor and the goto
		// button both run xmlPaneGotoHandler.
		cboPath = new javax.swing.JComboBox<String>();
		btnGoto = new javax.swing.JButton();
		btnMainCol = new javax.swing.JButton();
		btnMainExp = new javax.swing.JButton();

		jSplitPane = new javax.swing.JSplitPane();
		jtpXmlShow = new javax.swing.JTabbedPane();

		jPanelLeft = new javax.swing.JPanel();
		jPanelLeftTop = new javax.swing.JPanel();
		btnSet = new javax.swing.JButton();
		btnFilter = new javax.swing.JButton();
		btnTreeExp = new javax.swing.JButton();
		btnTreeCol = new javax.swing.JButton();
		btnNS = new javax.swing.JButton();
		btnNSDrop = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		leftNSTree = new javax.swing.JTree();

		XPathPanel = new javax.swing.JPanel();
		jPanel2 = new javax.swing.JPanel();
		lal2 = new javax.swing.JLabel();
		XPathText = new javax.swing.JTextField();
		btnXPathGoto = new javax.swing.JButton();
		jScrollPane2 = new javax.swing.JScrollPane();
		leftXPathTree = new javax.swing.JTree();

		jMenuBar1 = new javax.swing.JMenuBar();
		jMenu1 = new javax.swing.JMenu();
		jMenuItem1 = new javax.swing.JMenuItem();
		jMenuItem2 = new javax.swing.JMenuItem();
		jSeparator1 = new javax.swing.JPopupMenu.Separator();
		jMenuItem3 = new javax.swing.JMenuItem();

		stringFilterPanel = new javax.swing.JPanel();
		stringFilterScrollPane = new javax.swing.JScrollPane();
		leftStringFilterTree = new javax.swing.JTree();

		stringFilterHeadPanel = new javax.swing.JPanel();

		stringFilterLabel = new javax.swing.JLabel();
		stringFilterText = new javax.swing.JTextField();
		btnStringFilterGoto = new javax.swing.JButton();

		moduleIdFilterPanel = new javax.swing.JPanel();
		moduleIdFilterScrollPane = new javax.swing.JScrollPane();
		leftModuleIdFilterTree = new javax.swing.JTree();

		moduleIdFilterHeadPanel = new javax.swing.JPanel();

		moduleIdFilterLabel = new javax.swing.JLabel();
		moduleIdFilterText = new javax.swing.JTextField();
		btnModuleIdFilterGoto = new javax.swing.JButton();

		// Closing the window ends the JVM; the Exit menu item calls dispose instead.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		jPanelTop.setName("jPanelTop"); // NOI18N

		lal1.setText("XPath:");
		lal1.setName("lbl1"); // NOI18N

		btnPin.setName("btnPin"); // NOI18N
		// Each toolbar button is fixed at 20×20 px and receives a 17×17 icon below, leaving a
		// small margin.
		btnPin.setPreferredSize(new Dimension(20, 20));
		btnPin.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnPinClickedHandler(evt);
			}
		});

		cboPath.setEditable(true);
		cboPath.setName("cboPath"); // NOI18N

		btnGoto.setName("btnGoto"); // NOI18N
		btnGoto.setPreferredSize(new Dimension(20, 20));
		btnGoto.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnGotoMouseClickedHandler(evt);
			}
		});

		btnMainCol.setName("btnMainCol"); // NOI18N
		btnMainCol.setPreferredSize(new Dimension(20, 20));
		btnMainCol.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnMainColClickedHandler(evt);
			}
		});

		btnMainExp.setName("btnMainExp"); // NOI18N
		btnMainExp.setPreferredSize(new Dimension(20, 20));
		btnMainExp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnMainExpClickedHandler(evt);
			}
		});

		javax.swing.GroupLayout jPanelTopLayout = new javax.swing.GroupLayout(jPanelTop);
		jPanelTop.setLayout(jPanelTopLayout);
		jPanelTopLayout.setHorizontalGroup(
				jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelTopLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(lal1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnPin, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cboPath, 0, 590, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnGoto, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(btnMainCol, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnMainExp, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		jPanelTopLayout.setVerticalGroup(
				jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelTopLayout.createSequentialGroup()
						.addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
										.addComponent(lal1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(btnPin, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
										.addComponent(btnMainCol, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(btnMainExp, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(btnGoto, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(cboPath, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));

		// Icons are loaded from the classpath and scaled to 17 px with SCALE_SMOOTH; the same
		// pattern repeats for every toolbar button.
		ImageIcon icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/Pin-open.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnPin.setIcon(icon);

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/goto.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnGoto.setIcon(icon);

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/Collapse.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnMainCol.setIcon(icon);

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/Expand.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnMainExp.setIcon(icon);

		jSplitPane.setName("jSplitPane"); // NOI18N

		jtpXmlShow.setTabPlacement(javax.swing.JTabbedPane.BOTTOM);
		jtpXmlShow.setName("jtpXmlShow"); // NOI18N
		// Routes to event_jtpXmlShowDoubleClickedHandler, whose body is empty, so clicking on a
		// tab does nothing beyond selecting it.
		jtpXmlShow.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				event_jtpXmlShowDoubleClickedHandler(evt);
			}
		});
		// Both callbacks recompute enabled state from the tab count after the change: one or more
		// tabs enables Save As, Close Tab and every navigator control, zero tabs disables them
		// all.
		jtpXmlShow.addContainerListener(new ContainerListener() {
			@Override
			public void componentAdded(ContainerEvent e) {
				final JTabbedPane me = (JTabbedPane) e.getSource();
				// Read after the change, so removing the last tab gives 0 and disables the
				// controls.
				final boolean enabled = 0 < me.getTabCount();
				setSaveAsEnabled(enabled);
				menuFile.setCloseTabEnabled(enabled);
				if (enabled) {
					enabledAll();
				} else {
					disEnabledAll();
				}
			}

			@Override
			public void componentRemoved(ContainerEvent e) {
				final JTabbedPane me = (JTabbedPane) e.getSource();
				final boolean enabled = 0 < me.getTabCount();
				setSaveAsEnabled(enabled);
				menuFile.setCloseTabEnabled(enabled);
				if (enabled) {
					enabledAll();
				} else {
					disEnabledAll();
				}
			}
		});
		// The tabbed pane holding one scroll pane per document forms the right side of the split.
		jSplitPane.setRightComponent(jtpXmlShow);

		// The left panel stacks the navigator toolbar, the three filter fields and jScrollPane1,
		// whose view switches between the trees.
		jPanelLeft.setBackground(new java.awt.Color(255, 255, 255));
		jPanelLeft.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		jPanelLeft.setName("jPanelLeft"); // NOI18N

		jPanelLeftTop.setBackground(new java.awt.Color(255, 255, 255));

		btnSet.setName("btnSet"); // NOI18N
		btnSet.setPreferredSize(new Dimension(20, 20));
		btnSet.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnSetClickedHandler(evt);
			}
		});

		btnFilter.setName("btnFilter"); // NOI18N
		btnFilter.setPreferredSize(new Dimension(20, 20));
		btnFilter.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnFilterClickedHandler(evt);
			}
		});

		btnTreeExp.setName("btnTreeExp"); // NOI18N
		btnTreeExp.setPreferredSize(new Dimension(20, 20));
		btnTreeExp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnTreeExpClickedHandler(evt);
			}
		});

		btnTreeCol.setName("btnTreeCol"); // NOI18N
		btnTreeCol.setPreferredSize(new Dimension(20, 20));
		btnTreeCol.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnTreeColClickedHandler(evt);
			}
		});

		btnNS.setName("btnNS"); // NOI18N
		btnNS.setPreferredSize(new Dimension(20, 20));
		btnNS.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnNSClickedHandler(evt);
			}
		});

		btnNSDrop.setName("btnNSDrop"); // NOI18N
		btnNSDrop.setPreferredSize(new Dimension(20, 20));
		btnNSDrop.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnNSDropClickedHandler(evt);
			}
		});

		javax.swing.GroupLayout jPanelLeftTopLayout = new javax.swing.GroupLayout(jPanelLeftTop);
		jPanelLeftTop.setLayout(jPanelLeftTopLayout);
		jPanelLeftTopLayout.setHorizontalGroup(
				jPanelLeftTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelLeftTopLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(btnTreeCol, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnTreeExp, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(29, 29, 29)
						.addComponent(btnNS, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(2, 2, 2)
						.addComponent(btnNSDrop, javax.swing.GroupLayout.PREFERRED_SIZE, 11, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 53, Short.MAX_VALUE)
						.addComponent(btnSet, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		jPanelLeftTopLayout.setVerticalGroup(
				jPanelLeftTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelLeftTopLayout.createSequentialGroup()
						.addGroup(jPanelLeftTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(btnNS, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(btnNSDrop, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(btnSet, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(btnTreeCol, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(btnTreeExp, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addContainerGap(-1, Short.MAX_VALUE)));

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/Setting.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnSet.setIcon(icon);

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/xPath.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnFilter.setIcon(icon);

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/Expand.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnTreeExp.setIcon(icon);

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/Collapse.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnTreeCol.setIcon(icon);

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/namespaceall.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnNS.setIcon(icon);

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/down.png"));
		icon.setImage(icon.getImage().getScaledInstance(6, 17, java.awt.Image.SCALE_SMOOTH));
		btnNSDrop.setIcon(icon);

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		// The name "leftNSTree" matters: the expand, collapse and double-click handlers compare
		// the scroll pane's current view name to this string to pick the tree to act on.
		leftNSTree.setName("leftNSTree"); // NOI18N
		leftNSTree.setShowsRootHandles(true);
		leftNSTree.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				event_leftTreeMouseClickHandler(evt);
			}
		});
		// jScrollPane1 starts out showing the namespace tree; the filter handlers later replace
		// its view with one of the filter panels.
		jScrollPane1.setViewportView(leftNSTree);

		XPathPanel.setBackground(new java.awt.Color(255, 255, 255));
		// Compared by name in the toolbar and double-click handlers; the panel wraps jScrollPane2,
		// which holds leftXPathTree.
		XPathPanel.setName("XPathPanel"); // NOI18N

		jPanel2.setBackground(new java.awt.Color(255, 255, 255));
		jPanel2.setName("jPanel2");

		jScrollPane2.setName("jScrollPane2"); // NOI18N

		leftXPathTree.setName("leftXPathTree"); // NOI18N
		leftXPathTree.setShowsRootHandles(true);
		leftXPathTree.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				event_leftTreeMouseClickHandler(evt);
			}
		});
		jScrollPane2.setViewportView(leftXPathTree);

		javax.swing.GroupLayout XPathPanelLayout = new javax.swing.GroupLayout(XPathPanel);
		XPathPanel.setLayout(XPathPanelLayout);
		XPathPanelLayout.setHorizontalGroup(
				XPathPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE));
		XPathPanelLayout.setVerticalGroup(
				XPathPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(XPathPanelLayout.createSequentialGroup()
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 446, Short.MAX_VALUE)));

		// BEGIN StringFilterTree

		{
			stringFilterScrollPane.setName("stringFilterScrollPane"); // NOI18N
			stringFilterScrollPane.setViewportView(leftStringFilterTree);

			stringFilterPanel.setBackground(new java.awt.Color(255, 255, 255));
			// Compared by name in the handlers, exactly as "StringFilterPanel".
			stringFilterPanel.setName("StringFilterPanel"); // NOI18N


			javax.swing.GroupLayout stringFilterPanelLayout = new javax.swing.GroupLayout(stringFilterPanel);
			stringFilterPanel.setLayout(stringFilterPanelLayout);
			stringFilterPanelLayout.setHorizontalGroup(
					stringFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(stringFilterScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE));
			stringFilterPanelLayout.setVerticalGroup(
					stringFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(stringFilterPanelLayout.createSequentialGroup()
							.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(stringFilterScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 446, Short.MAX_VALUE)));

			leftStringFilterTree.setName("leftStringFilterTree"); // NOI18N
			leftStringFilterTree.setShowsRootHandles(true);
			leftStringFilterTree.addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent evt) {
					event_leftTreeMouseClickHandler(evt);
				}
			});
		}

		// END StringFilterTree

		// BEGIN ModuleIdTree

		{
			moduleIdFilterScrollPane.setName("moduleIdFilterScrollPane"); // NOI18N
			moduleIdFilterScrollPane.setViewportView(leftModuleIdFilterTree);


			moduleIdFilterPanel.setBackground(new java.awt.Color(255, 255, 255));
			// This name is never compared anywhere; handlers reach the module-id tree through
			// their final else branch, which is taken whenever the view is none of the other three
			// names.
			moduleIdFilterPanel.setName("ModuleIdFilterPanel"); // NOI18N


			javax.swing.GroupLayout moduleIdFilterPanelLayout = new javax.swing.GroupLayout(moduleIdFilterPanel);
			moduleIdFilterPanel.setLayout(moduleIdFilterPanelLayout);
			moduleIdFilterPanelLayout.setHorizontalGroup(
					moduleIdFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(moduleIdFilterScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE));
			moduleIdFilterPanelLayout.setVerticalGroup(
					moduleIdFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(moduleIdFilterPanelLayout.createSequentialGroup()
							.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(moduleIdFilterScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 446, Short.MAX_VALUE)));

			leftModuleIdFilterTree.setName("leftModuleIdFilterTree"); // NOI18N
			leftModuleIdFilterTree.setShowsRootHandles(true);
			leftModuleIdFilterTree.addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent evt) {
					event_leftTreeMouseClickHandler(evt);
				}
			});
		}

		// END ModuleIdFilterTree

		lal2.setText("XPath");
		lal2.setName("lal2"); // NOI18N


		XPathText.setName("XPathText"); // NOI18N
		// The filter fields get a shared text popup menu so the user can paste an XPath or search
		// term.
		XPathText.setComponentPopupMenu(new org.melrafen.modeleditor.components.TextPopMenu(XPathText));
		XPathText.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				event_XPathTextKeyPressedHandler(evt);
			}
		});

		btnXPathGoto.setName("btnXPathGoto"); // NOI18N
		btnXPathGoto.setPreferredSize(new Dimension(20, 20));
		btnXPathGoto.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				event_btnXPathGotoClickedHandler(evt);
			}
		});

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/goto.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnXPathGoto.setIcon(icon);

		stringFilterLabel.setText("String");
		stringFilterLabel.setName("stringFilterLabel"); // NOI18N

		stringFilterText.setName("stringFilterText");
		stringFilterText.setComponentPopupMenu(new org.melrafen.modeleditor.components.TextPopMenu(stringFilterText));
		stringFilterText.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				StringTextKeyPressedHandler(evt);
			}
		});

		btnStringFilterGoto.setName("btnstringFilterGoto");
		btnStringFilterGoto.setPreferredSize(new Dimension(20, 20));
		btnStringFilterGoto.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnStringFilterGotoClickedHandler();
			}
		});

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/goto.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnStringFilterGoto.setIcon(icon);

		moduleIdFilterLabel.setText("PHML Module ID");
		moduleIdFilterLabel.setName("moduleIdFilterLabel"); // NOI18N

		moduleIdFilterText.setName("moduleIdFilterText");
		moduleIdFilterText.setComponentPopupMenu(new org.melrafen.modeleditor.components.TextPopMenu(moduleIdFilterText));
		moduleIdFilterText.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				moduleIdTextKeyPressedHandler(evt);
			}
		});

		btnModuleIdFilterGoto.setName("btnModuleIdFilterGoto");
		btnModuleIdFilterGoto.setPreferredSize(new Dimension(20, 20));
		btnModuleIdFilterGoto.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				btnModuleIdFilterGotoClickedHandler();
			}
		});

		icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/goto.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17, java.awt.Image.SCALE_SMOOTH));
		btnModuleIdFilterGoto.setIcon(icon);


		javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
				jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, true)
								.addGroup(jPanel2Layout.createSequentialGroup()
										.addComponent(moduleIdFilterLabel)
										.addGap(5, 5, 5)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(moduleIdFilterText, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addGroup(jPanel2Layout.createSequentialGroup()
												.addComponent(stringFilterLabel, 40, 40, 40)
												.addGap(5, 5, 5)
												.addComponent(stringFilterText, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
												.addGroup(jPanel2Layout.createSequentialGroup()
														.addComponent(lal2, 40, 40, 40)
														.addGap(5, 5, 5)
														.addComponent(XPathText, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
														.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 0, 0)
														.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
																.addComponent(btnModuleIdFilterGoto, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
																.addComponent(btnStringFilterGoto, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
																.addComponent(btnXPathGoto, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
																.addContainerGap()));
		jPanel2Layout.setVerticalGroup(
				jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanel2Layout.createSequentialGroup()
						.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(btnModuleIdFilterGoto, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(moduleIdFilterText, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(moduleIdFilterLabel))
								.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(stringFilterText, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(stringFilterLabel)
										.addComponent(btnStringFilterGoto, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
												.addComponent(XPathText, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(lal2)
												.addComponent(btnXPathGoto, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE))));

		// The navigator has the toolbar at 22 px high, the filter fields at 85 px, and
		// jScrollPane1 taking the remaining height.
		javax.swing.GroupLayout jPanelLeftLayout = new javax.swing.GroupLayout(jPanelLeft);
		jPanelLeft.setLayout(jPanelLeftLayout);
		jPanelLeftLayout.setHorizontalGroup(
				jPanelLeftLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelLeftLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jScrollPane1, 250, 250, Short.MAX_VALUE)
						.addContainerGap())
						.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelLeftLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jPanel2, 250, 250, Short.MAX_VALUE)
								.addContainerGap())
								.addComponent(jPanelLeftTop, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		jPanelLeftLayout.setVerticalGroup(
				jPanelLeftLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelLeftLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanelLeftTop, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, 85, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE)));

		jSplitPane.setLeftComponent(jPanelLeft);

		jMenuBar1.setName("jMenuBar1"); // NOI18N

		jMenu1.setMnemonic('f');
		jMenu1.setText("File");
		jMenu1.setName("jMenu1"); // NOI18N

		jMenuItem1.setText("Open");
		jMenuItem1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				event_menuOpenHandler();
			}
		});
		jMenu1.add(jMenuItem1);

		jMenuItem2.setText("Save As");
		jMenuItem2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				event_menuSaveHandler();
			}
		});
		jMenu1.add(jMenuItem2);

		jSeparator1.setName("jSeparator1"); // NOI18N
		jMenu1.add(jSeparator1);

		jMenuItem3.setText("Exit");
		jMenuItem3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				event_menuExitHandler();
			}
		});
		jMenu1.add(jMenuItem3);

		jMenuBar1.add(jMenu1);

		setJMenuBar(jMenuBar1);

		// The top XPath bar sits above the split pane, which grows to fill the rest of the window.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanelTop, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap())
						.addComponent(jSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE));
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanelTop, javax.swing.GroupLayout.PREFERRED_SIZE, 22, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 541, Short.MAX_VALUE)));

		// pack sizes the frame from the preferred sizes; the constructor has already set the
		// 640×480 minimum.
		pack();
	}

	/**
	 * Shows the XPath panel and fully expands whatever tree it last held. The check on hasFile
	 * runs before the view swap, so with no document the view stays as it is.
	 */
	private void event_btnFilterClickedHandler(java.awt.event.ActionEvent evt) {

		if( !hasFile ) return; //No File Open
		jScrollPane1.setViewportView(XPathPanel);
		if (leftXPathTree.getModel() == null)
			return; // No File Open

		TreePath rootPath = new TreePath(((TreeNode) leftXPathTree.getModel()
				.getRoot()));
		treeExpandAll(leftXPathTree, rootPath, true);

	}

	private void event_btnNSClickedHandler(java.awt.event.ActionEvent evt) {

		// If the navigator shows the namespace tree or the module-id panel, the namespace filter
		// runs again for the last chosen namespace. From the XPath or string panel, the button
		// only switches back to the namespace tree and keeps its current contents.
		if(!jScrollPane1.getViewport().getView().getName().equals("XPathPanel")&&!jScrollPane1.getViewport().getView().getName().equals("StringFilterPanel")) {
			jScrollPane1.setViewportView(leftNSTree);
			if(leftNSTree.getModel()==null) return;
			nameSpaceFilterHandler(this.nameSpace);
		}else {
			jScrollPane1.setViewportView(leftNSTree);
		}
	}



	/**
	 * Asks the selected tab's XmlViewer for a tree limited to one namespace, keeps the returned
	 * tree in leftNSTree and shows it.
	 */
	private void nameSpaceFilterHandler(String nameSpaceUri) {
		tmpXmlViewer = xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		this.leftNSTree = tmpXmlViewer.getTreeByNameSpace(this.leftNSTree,nameSpaceUri);
		this.jScrollPane1.setViewportView(this.leftNSTree);
		if (leftNSTree.getModel() == null)
			return; // No File Open

		// When only element names are shown, the labels need no rebuilding, so the tree is just
		// expanded. Unlike the other filters, this test ignores showAttributeNamesFlag; with the
		// default flags it therefore expands without relabelling.
		if(!showAttributesFlag && !showElementContentFlag && showElementNamesFlag) {
			TreePath rootPath = new TreePath(((TreeNode) leftNSTree.getModel().getRoot()));
			treeExpandAll(leftNSTree, rootPath, true);
			return;
		}
		refreshLeftNSTreeTxt();
	}

	private void XPathFilterHanlder(String XPath) {
		tmpXmlViewer = xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		String strS = " | //*[fn:contains(fn:name(), '" + XPath+ "')]";
		XPath = XPath+strS;
		this.leftXPathTree = tmpXmlViewer.getTreeByXPath(this.leftXPathTree,XPath);
		jScrollPane1.setViewportView(XPathPanel);
		if (leftXPathTree.getModel() == null)
			return; // No File Open


		// The shortcut applies only when labels would be names alone; otherwise
		// refreshLeftXPathTreeTxt rebuilds every label from the current flags and expands the
		// tree.
		if(!showAttributesFlag && !showAttributeNamesFlag && !showElementContentFlag && showElementNamesFlag) {
			TreePath rootPath = new TreePath(((TreeNode) leftXPathTree.getModel().getRoot()));
			treeExpandAll(this.leftXPathTree, rootPath, true);
			return;
		}
		refreshLeftXPathTreeTxt();
	}

	/**
	 * The icon is chosen from the state before the toggle: when pinFlag is true the closed-pin
	 * icon is set and the flag becomes false. While pinFlag is true, navigation copies the current
	 * XPath into cboPath.
	 */
	private void event_btnPinClickedHandler(java.awt.event.ActionEvent evt) {

		if( !hasFile ) return;
		if (pinFlag) {
			ImageIcon icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/Pin-close.png"));
			icon.setImage(icon.getImage().getScaledInstance(17, 17,
					java.awt.Image.SCALE_SMOOTH));
			btnPin.setIcon(icon);
		} else {
			ImageIcon icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/Pin-open.png"));
			icon.setImage(icon.getImage().getScaledInstance(17, 17,
					java.awt.Image.SCALE_SMOOTH));
			btnPin.setIcon(icon);
		}
		pinFlag = !pinFlag;
	}

	private void event_btnSetClickedHandler(java.awt.event.ActionEvent evt) {

		if( !hasFile ) return;
		// btnSet is a child of jPanelLeftTop, so its location is in that panel's coordinates;
		// adding the height opens the popup just below the button.
		propertiesMenu.show(jPanelLeftTop, (int) btnSet.getLocation().getX(),
				(int) btnSet.getLocation().getY() + btnSet.getHeight());
	}

	private void event_btnTreeColClickedHandler(java.awt.event.ActionEvent evt) {

		// The tree to collapse is chosen from the view's name; an empty model means no document,
		// so nothing happens.
		if (jScrollPane1.getViewport().getView().getName().equals("leftNSTree")) {
			if (leftNSTree.getModel() == null)
				return; // No File Open

			TreePath rootPath = new TreePath(((TreeNode) leftNSTree.getModel().getRoot()));
			treeExpandAll(leftNSTree, rootPath, false);
		} else if (jScrollPane1.getViewport().getView().getName().equals("XPathPanel")) {
			if (leftXPathTree.getModel() == null)
				return; // No File Open

			TreePath rootPath = new TreePath(((TreeNode) leftXPathTree.getModel().getRoot()));
			treeExpandAll(leftXPathTree, rootPath, false);
		} else if (jScrollPane1.getViewport().getView().getName().equals("StringFilterPanel")) {
			if (leftStringFilterTree.getModel() == null)
				return; // No File Open

			TreePath rootPath = new TreePath(((TreeNode) leftStringFilterTree.getModel().getRoot()));
			treeExpandAll(leftStringFilterTree, rootPath, false);
		}  else {
			if (leftModuleIdFilterTree.getModel() == null)
				return; // No File Open

			TreePath rootPath = new TreePath(((TreeNode) leftModuleIdFilterTree.getModel().getRoot()));
			treeExpandAll(leftModuleIdFilterTree, rootPath, false);

		}
	}

	/**
	 * Mirrors the collapse handler with expand set to true, using the same name dispatch and the
	 * same fallback to the module-id tree.
	 */
	private void event_btnTreeExpClickedHandler(java.awt.event.ActionEvent evt) {

		if (jScrollPane1.getViewport().getView().getName().equals("leftNSTree")) {
			if (leftNSTree.getModel() == null)
				return; // No File Open

			TreePath rootPath = new TreePath(((TreeNode) leftNSTree.getModel()
					.getRoot()));
			treeExpandAll(leftNSTree, rootPath, true);
		} else if (jScrollPane1.getViewport().getView().getName().equals("XPathPanel")) {
			if (leftXPathTree.getModel() == null)
				return; // No File Open

			TreePath rootPath = new TreePath(((TreeNode) leftXPathTree.getModel()
					.getRoot()));
			treeExpandAll(leftXPathTree, rootPath, true);
		} else  if (jScrollPane1.getViewport().getView().getName().equals("StringFilterPanel")) {
			if (leftStringFilterTree.getModel() == null)
				return; // No File Open

			TreePath rootPath = new TreePath(((TreeNode) leftStringFilterTree.getModel()
					.getRoot()));
			treeExpandAll(leftStringFilterTree, rootPath, true);
		} else {
			if (leftModuleIdFilterTree.getModel() == null)
				return; // No File Open

			TreePath rootPath = new TreePath(((TreeNode) leftModuleIdFilterTree.getModel()
					.getRoot()));
			treeExpandAll(leftModuleIdFilterTree, rootPath, true);

		}

	}

	private void event_btnNSDropClickedHandler(java.awt.event.ActionEvent evt) {

		if( !hasFile ) return;
		// NSMenu always refers to the selected tab's menu, because jtpXmlShowChangedHandler
		// reassigns it on every tab change.
		NSMenu.show(jPanelLeftTop, (int) btnNS.getLocation().getX(),
				(int) btnNS.getLocation().getY() + btnNS.getHeight());
		NSMenu.setEnabled(true);
	}

	private void event_jtpXmlShowDoubleClickedHandler(
			java.awt.event.MouseEvent evt) {
	}

	private void event_btnXPathGotoClickedHandler(java.awt.event.ActionEvent evt) {
		String XPathStr = this.XPathText.getText();
		// An empty expression restores the full document tree in the XPath panel.
		if (XPathStr.equals("")) {
			initTree(this.leftXPathTree);
			return;
		}
		XPathFilterHanlder(XPathStr);
	}

	private void event_btnGotoMouseClickedHandler(
			final java.awt.event.ActionEvent evt) {
		if( !hasFile ) return;
		xmlPaneGotoHandler();
	}

	private void event_XPathTextKeyPressedHandler(java.awt.event.KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			String XPathStr = this.XPathText.getText();
			if (XPathStr.equals("")) {
				initTree(this.leftXPathTree);
				return;
			}
			XPathFilterHanlder(XPathStr);
		}
	}

	private void event_leftTreeMouseClickHandler(java.awt.event.MouseEvent evt) {

		// Only double-clicks navigate; single clicks just select the row in the tree.
		if (evt.getClickCount() != 2)
			return;
		TreeNodeCustomize selectNode = null;
		// The selection is read from whichever tree is on screen, found by the view's name as in
		// the expand and collapse handlers.
		if (jScrollPane1.getViewport().getView().getName().equals("leftNSTree")) {
			if (leftNSTree.getSelectionPath() == null)
				return;
			selectNode = (TreeNodeCustomize) leftNSTree.getSelectionPath()
					.getLastPathComponent();
		} else if (jScrollPane1.getViewport().getView().getName().equals("XPathPanel")) {
			if (leftXPathTree.getSelectionPath() == null)
				return;
			selectNode = (TreeNodeCustomize) leftXPathTree.getSelectionPath()
					.getLastPathComponent();
		} else if (jScrollPane1.getViewport().getView().getName().equals("StringFilterPanel")) {
			if (leftStringFilterTree.getSelectionPath() == null)
				return;
			selectNode = (TreeNodeCustomize) leftStringFilterTree.getSelectionPath().getLastPathComponent();
		} else {

			if (leftModuleIdFilterTree.getSelectionPath() == null)
				return;
			selectNode = (TreeNodeCustomize) leftModuleIdFilterTree.getSelectionPath().getLastPathComponent();

		}
		JScrollPane tmpScrollPane = (JScrollPane) jtpXmlShow.getSelectedComponent();
		this.tmpTextPane = (JEditorPane) tmpScrollPane.getViewport().getView();
		// Finds the element by walking the text along the XPath, unfolding collapsed ancestors on
		// the way, and highlights it; 0 means no match.
		int pos = selectXmlPaneByXPath(tmpTextPane, selectNode.getXPath());
		// Positional predicates are stripped for display: "/a/b[2]/c" is shown as "/a/b/c".
		String XPathShow = selectNode.getXPath().replaceAll("\\[\\d+\\]", "");
		if (pinFlag) {
			cboPath.getEditor().setItem(XPathShow);
		}
		if (pos != 0) {
			// Before mapping through modelToView, the offset is reduced by the number of pieces
			// that splitting the preceding text on "\n" yields. For example, preceding text
			// "ab\ncd\nef" gives 3 pieces, so offset 8 becomes 5.
			pos = pos
					- this.tmpTextPane
					.getText()
					.substring(0, pos)
					.split("\n")
					.length;

			try {
				// BadLocationException is swallowed, so an unmappable offset just leaves the view
				// where it was.
				this.tmpTextPane.scrollRectToVisible(this.tmpTextPane.modelToView(pos));
			} catch (BadLocationException ex) {
			}
		}
	}

	private void event_menuExitHandler() {
		this.dispose();
	}

	private void event_menuSaveHandler() {
		if( !hasFile ) return;
		saveFile();
	}

	private void event_menuOpenHandler() {
		FileChooser filechooser = new FileChooser(FileChooser.XML_OPEN);
		List<String[]> extensionInfo = new ArrayList<>();
		// One filter entry that pairs the label with the extension list "isml,xml".
		String[] ext = {"model files (*.isml *.xml)", "isml,xml"};
		extensionInfo.add(ext);

		File file = filechooser.showOpenDialogWithAllType(null, "Open", extensionInfo);
		// A null result means the dialog closed without a choice.
		if( null == file ) {
			return;
		}
		this.openFile(file);
	}

	private void event_btnMainColClickedHandler(java.awt.event.ActionEvent evt) {
		if( !hasFile ) return;
		JScrollPane tmpScrollPane = (JScrollPane) jtpXmlShow.getSelectedComponent();
		this.tmpTextPane = (JEditorPane) tmpScrollPane.getViewport().getView();
		// A leading '-' means the root line is unfolded, so the root is folded in the text pane
		// first.
		if (this.tmpTextPane.getText().startsWith("-")) {
			colXmlPane(this.tmpTextPane, 0);
		}
		tmpXmlViewer = xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		// The viewer's colAll result replaces the tab's folded-XPath set, so later unfold steps
		// see every element as folded.
		tmpSet = tmpXmlViewer.colAll();
		xmlPaneSetList.set(jtpXmlShow.getSelectedIndex(), tmpSet);

	}

	private void event_btnMainExpClickedHandler(java.awt.event.ActionEvent evt) {
		if( !hasFile ) return;
		expAllNode();

	}

	/**
	 * Unfolds everything by clearing the tab's folded set and reloading the viewer's full text.
	 * Since the offsets change, the highlighted element is remembered by XPath before the reload
	 * and selected again afterwards.
	 */
	private void expAllNode() {
		tmpXmlViewer = xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		xmlPaneSetList.set(jtpXmlShow.getSelectedIndex(), new HashSet<String>());
		JScrollPane tmpScrollPane = (JScrollPane) jtpXmlShow.getSelectedComponent();
		this.tmpTextPane = (JEditorPane) tmpScrollPane.getViewport().getView();

		boolean selectFlag = false;
		String XPath = null;
		DefaultHighlighter h = (DefaultHighlighter) this.tmpTextPane.getHighlighter();
		Highlighter.Highlight[] hs = h.getHighlights();
		if (hs.length != 0) {
			// Re-highlighting at the old start offset is done to get that element's XPath before
			// the text is replaced.
			XPath = highLightXmlPane(this.tmpTextPane, hs[hs.length - 1].getStartOffset());
			selectFlag = true;
		}
		this.tmpTextPane.setText(this.tmpXmlViewer.getText());
		if (selectFlag) {
			selectXmlPaneByXPath(this.tmpTextPane, XPath);
			if (pinFlag) {
				cboPath.getEditor().setItem(XPath);
			}
		} else {
			// With no highlight, the caret returns to the top of the reloaded text.
			this.tmpTextPane.setCaretPosition(0);
		}
	}

	private void xmlPaneGotoHandler() {
		String XPath = (String) cboPath.getEditor().getItem();
		boolean addFlag = true;
		// Adds the typed path to the combo history only once; an identical item already present
		// suppresses the add.
		for (int i = 0; i < this.cboPath.getItemCount(); i++) {
			String item = (String) this.cboPath.getItemAt(i);
			if (item.equals(XPath))
				addFlag = false;
		}

		if (addFlag) {
			this.cboPath.addItem(XPath);
		}
		this.cboPath.getEditor().setItem(XPath);

		tmpXmlViewer = xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		// The viewer turns the typed path into the positional form used by the text walk; an empty
		// result means no element matched, and nothing else happens.
		XPath = tmpXmlViewer.getNormalXPath(XPath);
		if (XPath.equals(""))
			return;


		String XPathShow = XPath.replaceAll("\\[\\d+\\]", "");
		if (pinFlag) {
			cboPath.getEditor().setItem(XPathShow);
		}
		JScrollPane tmpScrollPane = (JScrollPane) jtpXmlShow.getSelectedComponent();
		this.tmpTextPane = (JEditorPane) tmpScrollPane.getViewport().getView();
		int pos = selectXmlPaneByXPath(this.tmpTextPane, XPath);
		// As in the tree double-click, 0 means not found, and the offset is reduced by the number
		// of newline-split pieces before scrolling.
		if (pos != 0) {
			pos = pos
					- this.tmpTextPane
					.getText()
					.substring(0, pos)
					.split("\n")
					.length;

			try {
				this.tmpTextPane.scrollRectToVisible(this.tmpTextPane
						.modelToView(pos));
			} catch (BadLocationException ex) {
			}
		}

		// Every tree that has a model selects the matching node, or clears its selection when the
		// node is absent.
		selectTreeByXPath(this.leftNSTree, XPath);
		selectTreeByXPath(this.leftXPathTree, XPath);

		selectTreeByXPath(this.leftStringFilterTree,XPath);
		selectTreeByXPath(this.leftModuleIdFilterTree,XPath);
	}

	private int selectXmlPaneByXPath(final JEditorPane tmpTextPane,
			String XPath) {
		// Splitting "/a/b[2]" gives ["", "a", "b[2]"]; the walk starts at index 1 to skip the
		// empty piece before the leading slash.
		List<String> elementNamelist = Arrays.asList(XPath.split("/"));
		// tmpTxt is the text that getPosByXPath scans, and it refreshes it whenever it unfolds an
		// ancestor along the way.
		this.tmpTxt = tmpTextPane.getText();
		int pos = getPosByXPath(0, elementNamelist, 1);
		if (pos == 0)
			return 0;

		highLightXmlPane(tmpTextPane, pos);
		return pos;
	}

	/**
	 * Resolves one XPath step per call. It scans sibling elements forward from pos, counting down
	 * the position predicate, then recurses into the match for the next step, returning the final
	 * '<' offset or 0. For "b[2]", num starts at 2, so the first b is skipped and the second is
	 * entered.
	 */
	private int getPosByXPath(int pos, final List<String> namelist,
			int listIndex) {
		String elementName = namelist.get(listIndex);
		int num = 1;

		if (elementName.endsWith("]")) {
			// The number between the last '[' and the closing ']' is the 1-based position among
			// same-named siblings; the predicate is then cut from the name.
			num = Integer.parseInt(elementName.substring(
					elementName.lastIndexOf("[") + 1, elementName.length() - 1));
			elementName = elementName.substring(0, elementName.lastIndexOf("["));
		}

		JScrollPane tmpScrollPane = (JScrollPane) jtpXmlShow
				.getSelectedComponent();
		this.tmpTextPane = (JEditorPane) tmpScrollPane.getViewport().getView();
		do {
			int startCharPos = getNextElementStartPos(this.tmpTxt, pos);
			String xmlElementName = getElementNameFromLineStart(this.tmpTxt,
					startCharPos);

			if (elementName.equals(xmlElementName)) {
				if (num == 1) {
					if (listIndex >= (namelist.size() - 1)) {
						return startCharPos;
					}

					// A folded ancestor has no child text to scan, so it is unfolded in the pane
					// and tmpTxt is refreshed. Unfolding inserts text after this start tag, so
					// startCharPos stays valid.
					if (this.tmpTxt.charAt(startCharPos - 2) == '+') {
						expXmlPane(this.tmpTextPane, startCharPos - 2);
						this.tmpTxt = this.tmpTextPane.getText();
					}
					// Starting one past the '<' keeps this element's own tag from being read
					// again, so the next '<' found is its first child.
					return getPosByXPath(startCharPos + 1, namelist,
							listIndex + 1);
				}
				num--;
			}

			// A non-matching element, or one skipped by the count, is jumped over as a whole so
			// that its descendants are not mistaken for siblings.
			int endCharPos = getElementEndPosByName(this.tmpTxt, startCharPos,
					xmlElementName);
			pos = endCharPos;
		} while (pos < (this.tmpTxt.length() - 1));
		return 0;
	}

	/**
	 * Returns the offset where an element ends, starting from its '<'. A folded element ends at
	 * its own tag name, because its content is absent from the text. Otherwise nesting depth is
	 * tracked in flag, and the '>' of "</name" at depth 0 is returned, clamped to the last index.
	 */
	private int getElementEndPosByName(String txt, int pos, String elementName) {
		if (pos >= (txt.length() - 1)) {
			return txt.length() - 1;
		}

		if (txt.charAt(pos - 2) == '+') {
			int endPos = pos;
			do {
				endPos++;
			} while ((txt.charAt(endPos) != '>') && (txt.charAt(endPos) != ' '));
			return endPos;
		}

		int flag = 0;
		do {
			pos++;
			if (txt.charAt(pos) == '<') {
				int endPos = pos;
				do {
					endPos++;
				} while ((txt.charAt(endPos) != '>')
						&& (txt.charAt(endPos) != ' '));
				String xmlElementName = txt.substring(pos + 1, endPos);

				// The check runs before the decrement. In "<a><b>x</b></a>", scanned from the '<'
				// of a, "<b" raises flag to 1, "</b" lowers it to 0, and "</a" then matches at
				// depth 0.
				if (xmlElementName.equals("/" + elementName) && flag == 0)
					return endPos;

				if (xmlElementName.startsWith("/")) {
					flag--;
				} else {
					// Folded children have no closing tag in the text, so they do not raise the
					// depth.
					if (txt.charAt(pos - 2) != '+') {
						flag++;
					}
				}

				pos = endPos;
				if (pos >= (txt.length() - 1)) {
					return txt.length() - 1;
				}
			}
		} while (true);
	}

	/**
	 * Returns the first '<' at or after pos, or the last index when none remains; it recurses once
	 * for each character it skips.
	 */
	private int getNextElementStartPos(final String txt, int pos) {
		if (pos > (txt.length() - 1)) {
			return txt.length() - 1;
		}
		if (txt.charAt(pos) == '<') {
			return pos;
		} else {
			return getNextElementStartPos(txt, pos + 1);
		}
	}

	/**
	 * Copies the selected tab's source file byte for byte to a path the user picks; the text shown
	 * in the pane is not what gets written.
	 */
	public void saveFile() {
		this.tmpXmlViewer = this.xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		File file = new File(this.tmpXmlViewer.getFilePath());
		JFileChooser filechooser = new JFileChooser();
		filechooser.setSelectedFile(file);
		if (this.lastOpenedFile != null) {
			filechooser.setCurrentDirectory(this.lastOpenedFile.getParentFile());
			filechooser.setSelectedFile(this.lastOpenedFile);
		}
		filechooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

			@Override
			public boolean accept(final File file) {
				// Only the listing is filtered to .xml files; any typed name is accepted and is
				// checked for an extension below.
				return (file.getName().endsWith(".xml") || file.isDirectory());
			}

			@Override
			public String getDescription() {
				return "model files (*.xml)";
			}
		});

		int answer = filechooser.showSaveDialog(this);
		if (JFileChooser.APPROVE_OPTION != answer) {
			return;
		}

		File outputFile = filechooser.getSelectedFile();
		if( null == outputFile ) {
			return;
		}

		String outputFileName = outputFile.getName();
		String ext = FilenameUtils.getExtension(outputFileName);

		// A name with no extension gets ".xml" appended: "model" becomes "model.xml", while
		// "model.isml" keeps its extension.
		if(null == ext || ext.isEmpty()) {
			outputFile = new File(outputFile.getAbsolutePath() + ".xml");
			outputFileName = outputFile.getName();
		}

		if( outputFile.exists() ) {
			// confirm overwrite
			String msg = String.format("`%s` is already exists. Do you want to overwrite ?", outputFileName);
			answer = JOptionPane.showConfirmDialog(this,
					msg,
					"",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if( JOptionPane.YES_OPTION != answer ) {
				return;
			}

			// check write-protect
			if( !outputFile.canWrite() ) {
				// this file is write-protected, cannot overwrite
				msg = String.format("`%s` cannot be saved. because it is write-protected.", outputFileName);
				JOptionPane.showMessageDialog(this,
						msg,
						"ERROR",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		try {
			FileUtility.copy(file, outputFile);
		} catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its specific message.
			JOptionPane.showMessageDialog(null, "Could not find the file.", "File Save Faild", JOptionPane.ERROR_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), "File Save Faild", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Adds a tab for a file or for an XML string, whichever is non-null. A file already open in a
	 * tab, matched by absolute path, is only selected. The frame stays disabled while the viewer
	 * loads; a load failure shows a dialog, re-enables the frame and adds no tab.
	 */
	public void open( File file, String xmlStr ) {
		for (int i = 0; i < this.xmlViewerList.size(); i++) {
			XmlViewer c = this.xmlViewerList.get(i);

			if (file != null && c.getFilePath().equals(file.getAbsolutePath())) {
				jtpXmlShow.setSelectedIndex(i);
				return;
			}
		}

		this.hasFile = false;
		setEnabled( false );

		this.tmpXmlViewer = new XmlViewer();

		// The overrides keep long lines from wrapping: any width narrower than the parent is
		// widened to the parent width plus 1000, so a requested 600 px in an 800 px viewport
		// becomes 1800. The pane tracks the viewport width only when it is more than 1000 px
		// narrower than the viewport.
		this.tmpTextPane = new JEditorPane() {
			@Override
			public boolean getScrollableTracksViewportWidth() {
				return this.getSize().width < getParent().getSize().width - 1000;
			}

			@Override
			public void setSize(Dimension d) {
				if (d.width < this.getParent().getSize().width) {
					d.width = this.getParent().getSize().width;
					d.width += 1000;
				}
				super.setSize(d);
			}
		};

		this.tmpTextPane.setEditable(false);
		XMLEditorKit kit = new XMLEditorKit();
		// Batik's XMLEditorKit supplies syntax colouring for the "text/xml" content type set on
		// the next line.
		this.tmpTextPane.setEditorKitForContentType("text/xml", kit);
		this.tmpTextPane.setContentType("text/xml");

		if( file != null ) {
			try {
				this.tmpXmlViewer.open(file);
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(null, "File Open Failed : " + file.getName());
				this.hasFile = true;
				this.setEnabled( true );
				return;
			}
		} else {
			try {
				this.tmpXmlViewer.open(xmlStr);
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(null, "File Open Failed");
				this.hasFile = true;
				this.setEnabled( true );
				return;
			}
		}

		this.tmpTextPane.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				textPanePressedHandler(evt);

				// A double-click on a line toggles its fold according to the marker two characters
				// before the caret. Caret offset 1 would test index -1, so that case returns
				// early.
				if (evt.getClickCount() >= 2) {
					tmpTextPane = (JEditorPane) evt.getSource();
					if ((tmpTextPane.getCaretPosition() - 2) == -1)
						return;

					if (tmpTextPane.getText().charAt(
							tmpTextPane.getCaretPosition() - 2) == '+') {
						textPaneRightHandler(tmpTextPane);
					} else if (tmpTextPane.getText().charAt(
							tmpTextPane.getCaretPosition() - 2) == '-'){
						textPaneLeftHandler(tmpTextPane);

					}
				}
			}

			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				// Clicks, releases and drags all collapse any selection to the caret, so the
				// highlight painted by highLightXmlPane is the only visible selection.
				textPaneDraggedHandler(evt);
			}

			@Override
			public void mouseReleased(java.awt.event.MouseEvent evt) {
				textPaneDraggedHandler(evt);
			}
		});

		this.tmpTextPane.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(java.awt.event.MouseEvent evt) {
				textPaneDraggedHandler(evt);
			}
		});

		this.tmpTextPane.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				textPaneKeyPressedHandler(evt);
			}
		});

		KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A, SystemProperty.getShortcutBaseKey());
		KeyStroke up = KeyStroke.getKeyStroke("UP");
		KeyStroke down = KeyStroke.getKeyStroke("DOWN");
		KeyStroke left = KeyStroke.getKeyStroke("LEFT");
		KeyStroke right = KeyStroke.getKeyStroke("RIGHT");

		AbstractAction doNothing = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// no operation
			}
		};

		// Select-all and the four arrow keys are bound to a no-op so the default caret movement
		// does not run; the key listener above gives the arrows their element-wise meaning.
		tmpTextPane.getInputMap().put(ctrlA, "DO_NOTHING");
		tmpTextPane.getInputMap().put(up, "DO_NOTHING");
		tmpTextPane.getInputMap().put(down, "DO_NOTHING");
		tmpTextPane.getInputMap().put(left, "DO_NOTHING");
		tmpTextPane.getInputMap().put(right, "DO_NOTHING");
		tmpTextPane.getActionMap().put("DO_NOTHING",doNothing);

		KeyStroke ctrlC = KeyStroke.getKeyStroke(KeyEvent.VK_C, SystemProperty.getShortcutBaseKey());

		AbstractAction copy = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				copyHighlighterElementName(e);
			}
		};
		// Ctrl or Cmd+C copies only the highlighted element's name, replacing the pane's default
		// copy.
		tmpTextPane.getInputMap().put(ctrlC, "COPY");
		tmpTextPane.getActionMap().put("COPY", copy);

		// 20 and 30 are the ScrollPaneConstants values for vertical and horizontal scroll bars
		// shown as needed.
		JScrollPane tmpJScrollPane = new JScrollPane(20, 30);
		tmpJScrollPane.setViewportView(this.tmpTextPane);

		this.tmpTextPane.setText(this.tmpXmlViewer.getText());
		this.tmpTextPane.setCaretPosition(0);
		JPopupMenu tmpNSMenu = createJPopupMenu(this.tmpXmlViewer.getNameSpaceUriList());

		this.NSMenu = tmpNSMenu;
		tmpSet = new HashSet<>();
		// All three lists are appended before addTab, because adding and selecting the tab fires
		// listeners that read them at the new index.
		this.xmlPaneSetList.add(tmpSet);
		this.xmlViewerList.add(this.tmpXmlViewer);
		this.NSMenuList.add(tmpNSMenu);

		// The tab count taken before the add is the index the new tab will get.
		final int lastIndex = jtpXmlShow.getTabCount();
		jtpXmlShow.addTab(this.tmpXmlViewer.getFileName(), tmpJScrollPane);
		jtpXmlShow.setTabComponentAt(lastIndex, createTabComponent( this.tmpXmlViewer.getFileName() ));
		// Selecting the new tab fires jtpXmlShowChangedHandler, which loads the namespace tree and
		// menu for this document.
		jtpXmlShow.setSelectedIndex(lastIndex);

		if( !hasFile ) {
			this.enabledAll();
		}

		this.hasFile = true;
		this.setEnabled( true );
	}

	/**
	 * Only the four arrow keys are handled; each reads the pane from the event, since every tab
	 * has its own pane.
	 */
	private void textPaneKeyPressedHandler(java.awt.event.KeyEvent e) {
		this.tmpTextPane = (JEditorPane) e.getSource();
		if (e.getKeyCode() == KeyEvent.VK_UP) {
			textPaneUpHandler(tmpTextPane);
			return;
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			textPaneDownHandler(tmpTextPane);
			return;
		} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
			textPaneLeftHandler(tmpTextPane);
			return;
		} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
			textPaneRightHandler(tmpTextPane);
			return;
		}
	}

	/**
	 * Starts from the highlighted element, steps back past the previous newline and one character
	 * more into the line above, and highlights the element containing that point. On the first
	 * line no newline is found, so it returns without a change.
	 */
	private void textPaneUpHandler(final JEditorPane tmpTextPane) {

		DefaultHighlighter h = (DefaultHighlighter) tmpTextPane.getHighlighter();
		Highlighter.Highlight[] hs = h.getHighlights();
		if (hs.length != 0) {
			tmpTextPane.setCaretPosition(hs[hs.length - 1].getStartOffset());
		}
		{
			int pos = tmpTextPane.getCaretPosition();
			do {
				pos--;
				// Reaching -1 means the caret was on the first line.
				if(pos<0) return;
			} while (tmpTextPane.getText().charAt(pos) != '\n');

			pos--;
			String XPath = highLightXmlPane(tmpTextPane, pos);

			if (pinFlag) {
				String XPathShow = XPath.replaceAll("\\[\\d+\\]", "");
				cboPath.getEditor().setItem(XPathShow);
			}
			selectTreeByXPath(leftNSTree, XPath);
			selectTreeByXPath(leftXPathTree, XPath);

			selectTreeByXPath(leftStringFilterTree, XPath);
			selectTreeByXPath(leftModuleIdFilterTree, XPath);
		}

	}

	/**
	 * Moves from the highlight to the first '<' after the next newline and highlights that
	 * element. It returns at the end of the text.
	 */
	private void textPaneDownHandler(final JEditorPane tmpTextPane) {
		DefaultHighlighter h = (DefaultHighlighter) tmpTextPane.getHighlighter();
		Highlighter.Highlight[] hs = h.getHighlights();
		if (hs.length != 0) {
			tmpTextPane.setCaretPosition(hs[hs.length - 1].getStartOffset());
		}
		{
			int pos = tmpTextPane.getCaretPosition();
			do {
				pos++;
				if(pos>tmpTextPane.getText().length()) return;
			} while (tmpTextPane.getText().charAt(pos) != '\n');

			do {
				pos++;
				if(pos>tmpTextPane.getText().length()-1) return;
			} while (tmpTextPane.getText().charAt(pos) != '<');

			String XPath = highLightXmlPane(tmpTextPane, pos);
			if (pinFlag) {
				String XPathShow = XPath.replaceAll("\\[\\d+\\]", "");
				cboPath.getEditor().setItem(XPathShow);
			}
			selectTreeByXPath(leftNSTree, XPath);
			selectTreeByXPath(leftXPathTree, XPath);

			selectTreeByXPath(leftStringFilterTree, XPath);
			selectTreeByXPath(leftModuleIdFilterTree, XPath);
		}
	}

	/**
	 * If the highlighted element is unfolded ('-' marker), Left folds it. Otherwise it walks
	 * backwards, using getFlag to track nesting, until the depth first reaches 1, which is the
	 * enclosing parent's start tag, and highlights the parent.
	 */
	private void textPaneLeftHandler(final JEditorPane tmpTextPane) {
		DefaultHighlighter h = (DefaultHighlighter) tmpTextPane.getHighlighter();
		Highlighter.Highlight[] hs = h.getHighlights();
		if (hs.length != 0) {
			tmpTextPane.setCaretPosition(hs[hs.length - 1].getStartOffset());
		}
		int pos = tmpTextPane.getCaretPosition();
		if (tmpTextPane.getText().charAt(pos - 2) == '-') {
			String XPath = colXmlPane(tmpTextPane, pos - 2);
			if (pinFlag) {
				String XPathShow = XPath.replaceAll("\\[\\d+\\]", "");
				cboPath.getEditor().setItem(XPathShow);
			}
			selectTreeByXPath(leftNSTree, XPath);
			selectTreeByXPath(leftXPathTree, XPath);

			selectTreeByXPath(leftStringFilterTree, XPath);
			selectTreeByXPath(leftModuleIdFilterTree, XPath);
		} else {
			int flag = 0;
			do {
				pos--;

				if(pos<0) return;

				if (tmpTextPane.getText().charAt(pos) != '<') {
					continue;
				}
				// Working back from "<b" in "<p>\n <a>..</a>\n <b>": "</a" gives -1, "<a" gives 0
				// and "<p" gives 1, which stops the loop on p.
				flag = getFlag(tmpTextPane.getText(), pos, flag);
			} while (flag != 1);

			String XPath = highLightXmlPane(tmpTextPane, pos);
			if (pinFlag) {
				String XPathShow = XPath.replaceAll("\\[\\d+\\]", "");
				cboPath.getEditor().setItem(XPathShow);
			}
			selectTreeByXPath(leftNSTree, XPath);
			selectTreeByXPath(leftXPathTree, XPath);

			selectTreeByXPath(leftStringFilterTree, XPath);
			selectTreeByXPath(leftModuleIdFilterTree, XPath);
		}
	}

	/**
	 * Depth step for a backward scan: folded start tags leave the depth unchanged, since they have
	 * no closing tag in the text; closing tags subtract one and other start tags add one.
	 */
	private int getFlag(final String txt, int pos, int flag) {
		if (txt.charAt(pos - 2) == '+') {
			return flag;
		}

		if (txt.charAt(pos + 1) == '/') {
			return flag - 1;
		} else {
			return flag + 1;
		}
	}

	/**
	 * Unfolds the highlighted element when it has a '+' marker; otherwise it moves down one
	 * element, as Down does.
	 */
	private void textPaneRightHandler(final JEditorPane tmpTextPane) {
		DefaultHighlighter h = (DefaultHighlighter) tmpTextPane
				.getHighlighter();
		Highlighter.Highlight[] hs = h.getHighlights();
		if (hs.length != 0) {
			tmpTextPane.setCaretPosition(hs[hs.length - 1].getStartOffset());
		}
		int pos = tmpTextPane.getCaretPosition();
		if (tmpTextPane.getText().charAt(pos - 2) == '+') {
			String XPath = expXmlPane(tmpTextPane, pos - 2);
			if (pinFlag) {
				String XPathShow = XPath.replaceAll("\\[\\d+\\]", "");
				cboPath.getEditor().setItem(XPathShow);
			}
			selectTreeByXPath(leftNSTree, XPath);
			selectTreeByXPath(leftXPathTree, XPath);

			selectTreeByXPath(leftStringFilterTree, XPath);
			selectTreeByXPath(leftModuleIdFilterTree, XPath);
		} else {
			textPaneDownHandler(tmpTextPane);
		}
	}

	private void copyHighlighterElementName(java.awt.event.ActionEvent e) {

		this.tmpTextPane = (JEditorPane) e.getSource();
		DefaultHighlighter h = (DefaultHighlighter) this.tmpTextPane.getHighlighter();
		Highlighter.Highlight[] hs = h.getHighlights();
		if (hs.length == 0)
			return;

		Highlighter.Highlight hi = hs[hs.length - 1];
		String line = this.tmpTextPane.getText().substring(hi.getStartOffset(),
				hi.getEndOffset());
		// Index 0 is the '<'; a following '/' means the highlight begins at a closing tag, so the
		// name starts at 2.
		int i = 1;
		if (line.charAt(i) == '/')
			i = 2;

		StringBuffer name = new StringBuffer();
		// The name ends at the first space or '>': "<is:module id=..." copies "is:module".
		for (; ((i < line.length()) && (line.charAt(i) != ' ') && (line
				.charAt(i) != '>')); i++) {
			name.append((line.charAt(i)));
		}

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(new StringSelection(name.toString()), null);
	}

	private void jtpXmlShowChangedHandler() {

		// With no tabs left, every tree is emptied and every field is cleared; the remaining code
		// needs a selected index.
		if( 0 == jtpXmlShow.getTabCount() ) {
			leftModuleIdFilterTree.setModel(null);
			leftStringFilterTree.setModel(null);
			leftXPathTree.setModel(null);
			leftNSTree.setModel(null);

			this.XPathText.setText("");
			this.stringFilterText.setText("");
			this.moduleIdFilterText.setText("");
			this.cboPath.getEditor().setItem("");
			return;
		}

		tmpXmlViewer = this.xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		NSMenu = this.NSMenuList.get(jtpXmlShow.getSelectedIndex());
		// The namespace tree gets the document's full model on each tab switch, and the three
		// filter trees are emptied, so a filter does not carry over between tabs.
		leftNSTree.setModel(tmpXmlViewer.getTreeModel());

		TreePath rootPath = new TreePath(((TreeNode) leftNSTree.getModel().getRoot()));
		treeExpandAll(this.leftNSTree, rootPath, true);

		leftXPathTree.setModel(null);
		leftStringFilterTree.setModel(null);
		leftModuleIdFilterTree.setModel(null);

		jScrollPane1.setViewportView(this.leftNSTree);
		leftNSTree.setRootVisible(true);

		// The namespace button goes back to the all-namespaces icon to match the unfiltered tree.
		ImageIcon icon = new ImageIcon(getClass().getResource("/resources/xmlviewer/namespaceall.png"));
		icon.setImage(icon.getImage().getScaledInstance(17, 17,
				java.awt.Image.SCALE_SMOOTH));
		btnNS.setIcon(icon);

		this.XPathText.setText("");
		this.stringFilterText.setText("");
		this.moduleIdFilterText.setText("");
		this.cboPath.getEditor().setItem("");
		refreshLeftNSTreeTxt();

		JScrollPane tmpScrollPane = (JScrollPane) jtpXmlShow.getSelectedComponent();
		this.tmpTextPane = (JEditorPane) tmpScrollPane.getViewport().getView();

		// Highlights are cleared because they belong to the previous navigation state.
		DefaultHighlighter h = (DefaultHighlighter) this.tmpTextPane.getHighlighter();
		h.removeAllHighlights();
	}

	private JPopupMenu createJPopupMenu(final List<String> nameSpaceUriList) {

		JPopupMenu tmpNSMenu = new JPopupMenu();
		// The first two entries are fixed, and each namespace URI follows in list order.
		tmpNSMenu.add(createJMenuItem("All NameSpaces", "/resources/xmlviewer/namespaceall.png"));
		tmpNSMenu.add(createJMenuItem("Without NameSpaces", "/resources/xmlviewer/namespacenone.png"));
		for (int i = 0; i < nameSpaceUriList.size(); i++) {
			String iconPath = "";
			// The six icons repeat in a cycle: the URI at index 7 gives 7 % 6 = 1 and uses
			// namespace2.png.
			switch (i % 6) {
			case 0: {
				iconPath = "/resources/xmlviewer/namespace1.png";
				break;
			}
			case 1: {
				iconPath = "/resources/xmlviewer/namespace2.png";
				break;
			}
			case 2: {
				iconPath = "/resources/xmlviewer/namespace3.png";
				break;
			}
			case 3: {
				iconPath = "/resources/xmlviewer/namespace4.png";
				break;
			}
			case 4: {
				iconPath = "/resources/xmlviewer/namespace5.png";
				break;
			}
			case 5: {
				iconPath = "/resources/xmlviewer/namespace6.png";
				break;
			}
			default:
				iconPath = "/resources/xmlviewer/namespace1.png";
			}
			tmpNSMenu.add(createJMenuItem(nameSpaceUriList.get(i), iconPath));
		}
		return tmpNSMenu;
	}

	private JMenuItem createJMenuItem(final String text, String iconPath) {

		JMenuItem jMenuItem = new JMenuItem();
		ImageIcon icon = new ImageIcon(getClass().getResource(iconPath));
		icon.setImage(icon.getImage().getScaledInstance(17, 17,
				java.awt.Image.SCALE_SMOOTH));
		jMenuItem.setText(text);
		jMenuItem.setIcon(icon);
		// Each item passes its text and icon to NSMenuItemReleasedHandler, which filters the
		// namespace tree by that text.
		jMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				NSMenuItemReleasedHandler(evt);
			}
		});
		return jMenuItem;
	}

	private void textPaneDraggedHandler(MouseEvent evt) {

		this.tmpTextPane = (JEditorPane) evt.getSource();
		this.tmpTextPane.select(this.tmpTextPane.getCaretPosition(),this.tmpTextPane.getCaretPosition());
	}

	/**
	 * Acts on a press at the caret. Presses past the end, on a newline, or on indentation at the
	 * start of a line do nothing. A '+' or '-' at the head of a line toggles the fold. Anywhere
	 * else, the element containing the point is highlighted and synchronised to the trees.
	 */
	private void textPanePressedHandler(MouseEvent evt) {
		this.tmpTextPane = (JEditorPane) evt.getSource();
		int pos = this.tmpTextPane.getCaretPosition();
		if (pos > this.tmpTextPane.getText().length() - 1)
			return;
		char posChar = this.tmpTextPane.getText().charAt(pos);
		if ((posChar == ' ' && isLineHead(this.tmpTextPane.getText(), pos - 1))
				|| (posChar == '\n'))
			return;

		if ((posChar == '+' || posChar == '-')
				&& isLineHead(this.tmpTextPane.getText(), pos - 1)) {
			if (posChar == '+') {
				expXmlPane(this.tmpTextPane, pos);
			} else {
				colXmlPane(this.tmpTextPane, pos);
			}
		} else {
			String XPath = highLightXmlPane(this.tmpTextPane, pos);

			String XPathShow = XPath.replaceAll("\\[\\d+\\]", "");
			if (pinFlag) {
				cboPath.getEditor().setItem(XPathShow);
			}
			selectTreeByXPath(leftNSTree, XPath);
			selectTreeByXPath(leftXPathTree, XPath);

			selectTreeByXPath(leftStringFilterTree, XPath);
			selectTreeByXPath(leftModuleIdFilterTree, XPath);
		}
	}

	/**
	 * Folds the element whose '-' marker is at pos. It removes everything from just after the
	 * start tag's '>' to just after the closing tag's '>', turns the marker into '+' and records
	 * the element's XPath in the tab's folded set.
	 */
	private String colXmlPane(final JEditorPane tmpTextPane, final int pos) {
		DefaultHighlighter h = (DefaultHighlighter) tmpTextPane.getHighlighter();

		boolean hFlag = false;
		int hStart = 0;
		int hEnd = 0;
		Highlighter.Highlight[] hs = h.getHighlights();
		if (hs.length != 0) {
			hStart = hs[hs.length - 1].getStartOffset();
			hEnd = hs[hs.length - 1].getEndOffset();

			tmpTextPane.setCaretPosition(hs[hs.length - 1].getStartOffset());
		}

		this.tmpTxt = tmpTextPane.getText();
		String elementName = getElementNameFromLineStart(this.tmpTxt, pos + 2);
		String XPath = getXPathOfElement(this.tmpTxt, pos + 2, elementName);

		tmpXmlViewer = this.xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		tmpSet = this.xmlPaneSetList.get(jtpXmlShow.getSelectedIndex());
		// startCharPos is one past the start tag's '>', and endCharPos is one past the closing
		// tag's '>'; the text between them is what gets removed.
		int startCharPos = getElementEndPos(this.tmpTxt, pos) + 1;
		int endCharPos = getElementEndPosByName(this.tmpTxt, pos + 3,
				elementName) + 1;

		tmpSet.add(XPath);
		// The old highlight lies inside the removed text, so it moves to the now-folded start tag,
		// from pos + 2 to startCharPos.
		if ((hs.length != 0)
				&& (hs[hs.length - 1].getStartOffset() >= startCharPos)
				&& (endCharPos >= hs[hs.length - 1].getEndOffset())) {
			hFlag = true;
			hStart = pos + 2;
			hEnd = startCharPos;
		}

		StringBuffer newStr = new StringBuffer();
		// At pos 0 there is nothing before the marker to copy.
		if (pos > 1)
			newStr.append(this.tmpTxt.substring(0, pos));
		newStr.append("+");
		newStr.append(this.tmpTxt.substring(pos + 1, startCharPos));
		newStr.append(this.tmpTxt.substring(endCharPos));

		tmpTextPane.setText(newStr.toString());

		if (hs.length != 0) {
			if (hFlag) {
				try {
					h.removeAllHighlights();
					h.addHighlight(hStart, hEnd, this.p);
					tmpTextPane.setCaretPosition(hStart);
					String XPathShow = XPath.replaceAll("\\[\\d+\\]", "");

					if (pinFlag) {
						cboPath.getEditor().setItem(XPathShow);
					}
					selectTreeByXPath(leftNSTree, XPath);
					selectTreeByXPath(leftXPathTree, XPath);

					selectTreeByXPath(leftStringFilterTree, XPath);
					selectTreeByXPath(leftModuleIdFilterTree, XPath);
				} catch (BadLocationException e1) {
				}
			} else {
				// A highlight after the removed span shifts left by its length: with 40 characters
				// removed, a highlight starting at 300 moves to 260.
				if (hStart > startCharPos) {
					hStart -= (endCharPos - startCharPos);
					hEnd -= (endCharPos - startCharPos);
				}
				try {
					h.addHighlight(hStart, hEnd, this.p);
				} catch (BadLocationException e1) {
				}
			}
		}
		tmpTextPane.setCaretPosition(pos + 2);
		return XPath;
	}

	/**
	 * Unfolds the element whose '+' marker is at pos. The XPath is removed from the tab's folded
	 * set, and the XmlViewer rebuilds that element's content into the text while keeping the other
	 * folded XPaths folded.
	 */
	private String expXmlPane(final JEditorPane tmpTextPane, int pos) {
		this.tmpTxt = tmpTextPane.getText();
		DefaultHighlighter h = (DefaultHighlighter) tmpTextPane.getHighlighter();
		Highlighter.Highlight[] hs = h.getHighlights();
		if (hs.length != 0) {
			tmpTextPane.setCaretPosition(hs[hs.length - 1].getStartOffset());
		}
		String elementName = getElementNameFromLineStart(this.tmpTxt, pos + 2);
		String XPath = getXPathOfElement(this.tmpTxt, pos + 2, elementName);

		tmpXmlViewer = this.xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		tmpSet = this.xmlPaneSetList.get(jtpXmlShow.getSelectedIndex());

		int startCharPos = getElementEndPos(this.tmpTxt, pos) + 1;
		tmpSet.remove(XPath);

		boolean hFlag = false;
		int hStart = 0;
		int hEnd = 0;
		if (hs.length != 0) {
			Highlighter.Highlight hi = hs[hs.length - 1];
			if (hi.getStartOffset() == pos + 2) {
				hFlag = true;
			}
			hStart = hi.getStartOffset();
			hEnd = hi.getEndOffset();
		}

		// The indentation before the marker sets the depth passed on, half the width: 4 spaces
		// gives 2.
		int spaceNum = getSpaceNum(this.tmpTxt, pos);

		// Arguments: the offset of the line start, the element's XPath, the folded set, the depth,
		// the text with a span cut out from the marker, and the length of that span.
		this.tmpXmlViewer.addElementContent(pos - spaceNum, XPath, tmpSet, spaceNum / 2,
				this.tmpTxt.substring(0, pos)
				+ this.tmpTxt.substring((startCharPos + spaceNum + 1)),
				(startCharPos - pos + spaceNum + 1));

		tmpTextPane.setText(this.tmpXmlViewer.getTmpText());
		// addNum is how many characters the text grew by, used to shift a highlight that lies
		// after the unfolded element.
		int addNum = this.tmpXmlViewer.getTmpXmlStrAddNum();

		if (hFlag) {
			try {
				h.removeAllHighlights();
				h.addHighlight(hStart, hEnd, this.p);
			} catch (BadLocationException e1) {
			}
		}

		if (hs.length != 0) {
			if (hFlag) {
				tmpTextPane.setCaretPosition(hStart);
			} else {
				if (hStart > startCharPos) {
					hStart += addNum;
					hEnd += addNum;
				}
				try {
					h.addHighlight(hStart, hEnd, this.p);
				} catch (BadLocationException e1) {
				}
				tmpTextPane.setCaretPosition(pos + 2);
			}
		} else {
			tmpTextPane.setCaretPosition(pos + 2);
		}
		return XPath;
	}

	/**
	 * Counts the spaces directly before pos, which is the indentation of a line whose marker is at
	 * pos.
	 */
	private int getSpaceNum(final String txt, int pos) {
		if (pos == 0)
			return 0;
		pos--;
		int num = 0;

		while ((txt.charAt(pos) == ' ') && (pos >= 0)) {
			num++;
			pos--;
		}

		return num;
	}

	/**
	 * Highlights the element around pos and returns its XPath. If the nearest '<' before pos is a
	 * closing tag, the start moves back to the preceding tag of the same name. A start tag with no
	 * fold marker is extended to a matching closing tag that directly follows, so "<b>x</b>" is
	 * highlighted whole.
	 */
	private String highLightXmlPane(final JEditorPane tmpTextPane, int pos) {
		this.tmpTxt = tmpTextPane.getText();
		boolean isEndElement = false;

		int startCharPos = getLastElementStartPos(this.tmpTxt, pos);
		String elementName = getElementNameFromLineStart(this.tmpTxt,
				startCharPos);

		if (this.tmpTxt.charAt(startCharPos + 1) == '/') {
			isEndElement = true;
			elementName = elementName.substring(1);
			startCharPos = getElementStartPos(this.tmpTxt, startCharPos,
					elementName);
		}

		int endCharPos = getElementEndPos(this.tmpTxt, pos);

		if (!isEndElement
				&& (this.tmpTxt.charAt(startCharPos - 2) != '-')
				&& (this.tmpTxt.charAt(startCharPos - 2) != '+')) {
			endCharPos = getElementEndPos(this.tmpTxt, pos, elementName);
		}

		DefaultHighlighter h = (DefaultHighlighter) tmpTextPane
				.getHighlighter();
		try {
			h.removeAllHighlights();
			// The end offset is exclusive, so adding 1 includes the final '>'.
			h.addHighlight(startCharPos, endCharPos + 1, this.p);
			tmpTextPane.setCaretPosition(startCharPos);
		} catch (BadLocationException e1) {
		}

		String XPath = getXPathOfElement(this.tmpTxt, startCharPos, elementName);
		return XPath;
	}

	/**
	 * A tree without a model is skipped; an XPath with no node clears the selection rather than
	 * leaving a stale one.
	 */
	private void selectTreeByXPath(final JTree tree, final String XPath) {
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();

		if (treeModel == null)
			return; // No File Open

		TreeNodeCustomize rootNode = (TreeNodeCustomize) treeModel.getRoot();
		TreeNodeCustomize node = getNodeByXPath(rootNode, XPath);
		if (node == null) {
			tree.clearSelection();
			return;
		}

		TreePath treePath = new TreePath(treeModel.getPathToRoot(node));
		tree.setSelectionPath(treePath);
		tree.scrollPathToVisible(treePath);
	}

	/**
	 * Pre-order depth-first search that stops at the first node whose XPath equals the argument
	 * exactly, predicates included.
	 */
	private TreeNodeCustomize getNodeByXPath(TreeNodeCustomize node,
			final String XPath) {
		if (XPath.equals(node.getXPath()))
			return node;

		TreeNodeCustomize result = null;
		if (node.getChildCount() > 0) {
			Enumeration e = node.children();
			do {
				TreeNodeCustomize n = (TreeNodeCustomize) e.nextElement();
				result = getNodeByXPath(n, XPath);
			} while (!(!e.hasMoreElements() || (result != null)));
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Seeds the list with the element's own name, collects ancestor names innermost first and
	 * joins them in reverse: ["c", "b[2]", "a"] becomes "/a/b[2]/c". At a closing tag, the seed is
	 * dropped.
	 */
	private String getXPathOfElement(final String txt, final int pos,
			final String oldElementName) {
		StringBuffer XPath = new StringBuffer();
		List<String> elementNames = new ArrayList<>();
		elementNames.add(oldElementName);
		elementNames = getElementNames(txt, pos, elementNames);
		if (txt.charAt(pos + 1) == '/')
			elementNames.remove(0);

		for (int i = elementNames.size() - 1; i >= 0; i--) {
			XPath.append("/");
			XPath.append((String) elementNames.get(i));
		}

		return XPath.toString();
	}

	/**
	 * Walks back from pos to the parent's start tag, counting earlier same-named siblings at depth
	 * 0 to build the [n] predicate, then adds the parent's name and recurses from there until the
	 * start of the text.
	 */
	private List<String> getElementNames(final String txt, int pos,
			List<String> elementNames) {

		int flag = 0;
		int index = 1;
		String elementName = "";

		do {
			pos--;
			if ((pos < 0) || txt.charAt(pos) == '<') {
				elementName = getElementNameFromBracket(txt, pos);

				if (elementName.startsWith("/")) {
					flag--;
				} else {
					if ((pos > 2) && (txt.charAt(pos - 2) == '+')) {
						// pass
					} else {
						flag++;
					}

					// For "<a>\n <b>..</b>\n <b>", scanned from the second b: "</b" gives depth
					// -1, "<b" returns to 0 and matches, so index becomes 2; "<a" reaches 1 and
					// ends the scan, giving "b[2]" and then "a".
					if ((flag == 0)
							&& (elementNames.get(elementNames.size() - 1)
									.equals(elementName))) {
						index++;
					}
				}

				// The scan continues while depth is below 1 and the text has not run out; the
				// first tag that reaches 1 is the parent.
				if ((flag < 1) && (pos >= 0))
					continue;
				else
					break;

			}
		} while (true);

		// The first same-named sibling keeps a bare name; any later one gets its 1-based position.
		if (index != 1) {
			String oldName = (String) elementNames
					.get(elementNames.size() - 1);
			oldName = oldName + "[" + index + "]";
			elementNames.remove(elementNames.size() - 1);
			elementNames.add(oldName);
		}

		if (pos < 0)
			return elementNames;
		elementNames.add(elementName);
		return getElementNames(txt, pos, elementNames);
	}

	/**
	 * Reads a tag name from the '<' at startCharPos up to the next space or '>': "</b>" gives
	 * "/b".
	 */
	private String getElementNameFromBracket(final String txt,
			final int startCharPos) {

		int i = startCharPos;
		do {
			i++;
		} while (((txt.charAt(i) != '>') && (txt.charAt(i) != ' ')));
		return txt.substring(startCharPos + 1, i);
	}

	/**
	 * For a closing tag: if the previous '<' opens an element of the same name, its offset is
	 * returned; otherwise the closing tag's own offset is kept. Offsets of 1 or less give 0.
	 */
	private int getElementStartPos(final String txt, final int startCharPos,
			final String elementName) {
		if (startCharPos <= 1)
			return 0;

		int startPos = startCharPos;
		do {
			startPos--;
		} while (txt.charAt(startPos) != '<');
		int endPos = startPos;
		do {
			endPos++;
		} while ((txt.charAt(endPos) != '>') && (txt.charAt(endPos) != ' '));
		if (txt.substring(startPos + 1, endPos).equals(elementName))
			return startPos;
		return startCharPos;
	}

	/**
	 * Returns the '>' of the next tag when that tag is "</name", and otherwise returns the offset
	 * it was given; this is how a short element is extended to include its closing tag.
	 */
	private int getElementEndPos(final String txt, final int endCharPos,
			final String elementName) {
		if (endCharPos >= (txt.length() - 1))
			return txt.length() - 1;

		int startPos = endCharPos;
		do {
			startPos++;
		} while (txt.charAt(startPos) != '<');
		int endPos = startPos;
		do {
			endPos++;
		} while (txt.charAt(endPos) != '>');
		if (txt.substring(startPos + 1, endPos).equals("/" + elementName))
			return endPos;
		return endCharPos;
	}

	private String getElementNameFromLineStart(final String txt,
			final int startCharPos) {
		int i = startCharPos;
		do {
			i++;
		} while ((txt.charAt(i) != '>') && (txt.charAt(i) != ' '));
		return txt.substring(startCharPos + 1, i);
	}

	/**
	 * Returns the nearest '<' at or before pos by stepping back one character per call; offsets of
	 * 1 or less give 0.
	 */
	private int getLastElementStartPos(final String txt, int pos) {
		if (pos <= 1)
			return 0;
		if (txt.charAt(pos) == '<') {
			return pos;
		} else {
			pos--;
			return getLastElementStartPos(txt, pos);
		}
	}

	/**
	 * Returns the first '>' at or after pos, clamped to the last index.
	 */
	private int getElementEndPos(final String txt, int pos) {
		if (pos >= (txt.length() - 1))
			return txt.length() - 1;
		if (txt.charAt(pos) == '>') {
			return pos;
		} else {
			pos++;
			return getElementEndPos(txt, pos);
		}
	}

	/**
	 * True when only spaces and fold markers lie between the newline (or carriage return) and this
	 * point, or when the scan reaches offset 1 or less.
	 */
	private boolean isLineHead(final String txt, int posMinus) {
		if (posMinus <= 1)
			return true;
		if ((txt.charAt(posMinus) != ' ') && (txt.charAt(posMinus) != '+')
				&& (txt.charAt(posMinus) != '-')) {
			if ((txt.charAt(posMinus) == '\n') || (txt.charAt(posMinus) == '\r')) {
				return true;
			} else {
				return false;
			}
		} else {
			posMinus--;
			return isLineHead(txt, posMinus);
		}
	}

	private void NSMenuItemReleasedHandler(java.awt.event.ActionEvent evt) {
		JMenuItem NSMenuItem = (JMenuItem) evt.getSource();
		// The chosen item's icon is shown on the toolbar button so it reflects the active
		// namespace.
		ImageIcon icon = (ImageIcon) NSMenuItem.getIcon();
		icon.setImage(icon.getImage().getScaledInstance(17, 17,
				java.awt.Image.SCALE_SMOOTH));
		btnNS.setIcon(icon);
		// The item text, either a namespace URI or one of the two fixed labels, is stored for
		// later re-filtering and passed to the viewer.
		this.nameSpace = NSMenuItem.getText();
		btnNS.setToolTipText("Select NameSpace [" + this.nameSpace + "]");
		nameSpaceFilterHandler(this.nameSpace);
	}

	private void propertiesMenuItemReleasedHandler(
			java.awt.event.ActionEvent evt) {

		JCheckBoxMenuItem propertiesMenuItem = (JCheckBoxMenuItem) evt.getSource();
		String itemText = propertiesMenuItem.getText();
		// Flags are matched by the exact item text, so these strings must equal the labels set in
		// initEvents.
		if (itemText.equals("Show Attributes")) {
			showAttributesFlag = propertiesMenuItem.getState();
		} else if (itemText.equals("Show Attribute Names")) {
			showAttributeNamesFlag = propertiesMenuItem.getState();
		} else if (itemText.equals("Show Element Content")) {
			showElementContentFlag = propertiesMenuItem.getState();
		} else if (itemText.equals("Show Element Names")) {
			showElementNamesFlag = propertiesMenuItem.getState();
		}
		// All four trees are relabelled so every view follows the new display settings.
		refreshLeftTreeTxt();
	}

	/**
	 * Registers the Garuda listeners and connects, installs the drop target and tab listeners,
	 * builds the display-settings popup, and finishes with the controls disabled until a tab
	 * exists.
	 */
	private void initEvents() {
		this.communicator.addPropertyChangeListener("jp.sbi.garuda.client.backend.loadFile", new PropertyChangeListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void propertyChange(PropertyChangeEvent evt) {
				Map<String, Object> param = (Map) evt.getNewValue();
				final String filePath = (String) param.get("filepath");
				File file = new File(filePath);
				openFile(file);

				// push the file to the Recent File list
				RecentFileModel recentModel = (RecentFileModel)ModelLoader.load(0);
				recentModel.push(file.getAbsolutePath());
			}
		});
		this.communicator.addPropertyChangeListener("jp.sbi.garuda.client.backend.loadStream", new PropertyChangeListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void propertyChange(PropertyChangeEvent evt) {
				Map<String, Object> param = (Map<String, Object>) evt.getNewValue();
				final InputStream stream = (InputStream) param.get("stream");
				// The stream is read on its own thread so the event thread does not block; the
				// content is then handed back through invokeLater.
				new Thread(){
					@Override
					public void run(){
						try {
							final String content = FileUtility.readStream(stream);
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run() {
									openXml( content );
								}});
						} catch (IOException ex) {
							JOptionPane.showMessageDialog(XmlViewerFrame.this, ex.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
							Log.e(this.getClass().getName(), ex.getMessage());
						}
					}
				}.start();
			}
		});
		this.communicator.addPropertyChangeListener("jp.sbi.garuda.client.backend.sentDataReceivedResponseError", new PropertyChangeListener() {
			@Override
			public void propertyChange(java.beans.PropertyChangeEvent evt) {
				GarudaBackendPropertyChangeEvent garudaBackendEvt = (GarudaBackendPropertyChangeEvent) evt.getNewValue();
				final String cause = (String) garudaBackendEvt.getFirstProperty();
				String msg = "Internal Error has occurred.";
				final String FileTypeNotSupported = "Protocol Error: FileTypeNotSupported";
				// Only this exact cause gets the unsupported-file message; any other cause shows
				// the generic one.
				if( FileTypeNotSupported.equals(cause) ) {
					msg = String.format("This file NOT supported.");
				}
				JOptionPane.showMessageDialog(XmlViewerFrame.this, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
			}
		});
		try {
			this.communicator.initialize();
			this.communicator.registerSoftwareToGaruda();
		}
		catch (GarudaConnectionNotInitializedException ex) {
			Log.e(this.getClass().getName(), "Cannot established connection to Garuda", ex);
			// A failed connection leaves the viewer usable with the Garuda menu disabled.
			this.setGarudaEnabled( false );
		}
		catch (BackendAlreadyInitializedException ex) {
			Log.e(this.getClass().getName(), ex.getMessage(), ex);
		}
		this.setDropTarget(new DropTarget() {
			@Override
			public synchronized void drop(DropTargetDropEvent evt) {
				try {
					// The drop is accepted as a copy before the file list is read.
					evt.acceptDrop(DnDConstants.ACTION_COPY);
					List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					// Each dropped file opens in turn through openFile.
					for (File f : droppedFiles) {
						openFile(f);
					}
					evt.dropComplete(true);
				}
				catch (UnsupportedFlavorException ex) {
					Log.e(this.getClass().getName(), ex.getMessage(), ex);
				}
				catch (IOException ex) {
					Log.e(this.getClass().getName(), ex.getMessage(), ex);
				}
			}
		});


		this.btnGoto.setToolTipText("RunXPath");
		this.btnMainCol.setToolTipText("Collapses All Nodes");
		this.btnMainExp.setToolTipText("Expand All Nodes");
		this.btnTreeCol.setToolTipText("Collapses All Nodes");
		this.btnTreeExp.setToolTipText("Expand All Nodes");
		this.btnNS.setToolTipText("Select NameSpace [All NameSpaces]");
		this.btnFilter.setToolTipText("XPath Filter");
		this.btnSet.setToolTipText("Select Navigator Properties");

		this.jtpXmlShow.addChangeListener( new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				// When Garuda is available, the Send To entries follow the selected tab's file
				// type, falling back to the extension when the type is empty.
				if( communicator.isGarudaAvailable() ) {
					int selectedIndex = jtpXmlShow.getSelectedIndex();
					if( selectedIndex == -1 ) {
						return;
					}
					XmlViewer tmpXmlViewer = xmlViewerList.get( selectedIndex );
					File file = new File(tmpXmlViewer.getFilePath());
					String fileType = FileUtility.getFileType(file);
					String fileExt = FileUtility.getFileExtension(file);
					if( fileType.isEmpty() ) {
						fileType = fileExt;
					}
					menuGaruda.updateSendTo(fileType, fileExt);
				}
			}
		});



		this.cboPath.requestFocus();
		Component[] components = cboPath.getComponents();
		// The combo's editor is one of its child components; keys there reach these listeners, so
		// Enter runs the goto and focus selects the whole typed path.
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof javax.swing.JComponent) {
				components[i].addKeyListener(new java.awt.event.KeyAdapter() {
					@Override
					public void keyPressed(java.awt.event.KeyEvent evt) {
						if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
							xmlPaneGotoHandler();
						}
					}
				});
				components[i].addFocusListener(new FocusAdapter() {
					@Override
					public void focusGained(FocusEvent e) {
						cboPath.getEditor().selectAll();
					}
				});
			}
		}


		// One icon-free renderer is shared by all four trees, so rows show only their text labels.
		DefaultTreeCellRenderer treeRenderer = new DefaultTreeCellRenderer();
		treeRenderer.setLeafIcon(null);
		treeRenderer.setClosedIcon(null);
		treeRenderer.setOpenIcon(null);
		this.leftNSTree.setCellRenderer(treeRenderer);
		this.leftXPathTree.setCellRenderer(treeRenderer);

		this.leftStringFilterTree.setCellRenderer(treeRenderer);
		this.leftModuleIdFilterTree.setCellRenderer(treeRenderer);

		this.propertiesMenu = new JPopupMenu();

		JCheckBoxMenuItem propertiesMenuItem1 = new JCheckBoxMenuItem();
		propertiesMenuItem1.setText("Show Attributes");
		// Each item's initial state must match its flag field (attributes false, attribute names
		// true, content false, names true), because the handler only copies the state on change.
		propertiesMenuItem1.setState(false);
		propertiesMenuItem1
		.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				propertiesMenuItemReleasedHandler(evt);
			}
		});
		propertiesMenu.add(propertiesMenuItem1);


		JCheckBoxMenuItem propertiesMenuItem2 = new JCheckBoxMenuItem();
		propertiesMenuItem2.setText("Show Attribute Names");
		propertiesMenuItem2.setState(true);
		propertiesMenuItem2
		.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				propertiesMenuItemReleasedHandler(evt);
			}
		});
		propertiesMenu.add(propertiesMenuItem2);

		JPopupMenu.Separator jSeparator2 = new JPopupMenu.Separator();
		propertiesMenu.add(jSeparator2);

		JCheckBoxMenuItem propertiesMenuItem3 = new JCheckBoxMenuItem();
		propertiesMenuItem3.setText("Show Element Content");
		propertiesMenuItem3.setState(false);
		propertiesMenuItem3
		.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				propertiesMenuItemReleasedHandler(evt);
			}
		});
		propertiesMenu.add(propertiesMenuItem3);

		JCheckBoxMenuItem propertiesMenuItem4 = new JCheckBoxMenuItem();
		propertiesMenuItem4.setText("Show Element Names");
		propertiesMenuItem4.setState(true);
		propertiesMenuItem4
		.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(
					java.awt.event.ActionEvent evt) {
				propertiesMenuItemReleasedHandler(evt);
			}
		});
		propertiesMenu.add(propertiesMenuItem4);

		// On each tab switch, the trees, the namespace menu and the fields are reloaded for the
		// selected document.
		jtpXmlShow.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				jtpXmlShowChangedHandler();
			}
		});

		// The trees start without models; the model-null checks throughout treat that as no
		// document loaded.
		this.leftNSTree.setModel(null);
		this.leftXPathTree.setModel(null);

		this.leftStringFilterTree.setModel(null);
		this.leftModuleIdFilterTree.setModel(null);

		this.toFront();
		this.disEnabledAll();
	}

	/**
	 * Enables every control that needs a document and sets hasFile, which the button handlers
	 * check first.
	 */
	private void enabledAll() {
		btnFilter.setEnabled(true);
		btnGoto.setEnabled(true);
		btnMainCol.setEnabled(true);
		btnMainExp.setEnabled(true);
		btnNS.setEnabled(true);
		btnNSDrop.setEnabled(true);
		btnPin.setEnabled(true);
		btnSet.setEnabled(true);
		btnTreeCol.setEnabled(true);
		btnTreeExp.setEnabled(true);
		btnXPathGoto.setEnabled(true);
		this.btnStringFilterGoto.setEnabled(true);
		this.btnModuleIdFilterGoto.setEnabled(true);
		XPathText.setEnabled(true);
		this.stringFilterText.setEnabled(true);
		this.moduleIdFilterText.setEnabled(true);
		cboPath.setEnabled(true);
		lal1.setEnabled(true);
		lal2.setEnabled(true);
		this.stringFilterLabel.setEnabled(true);
		this.moduleIdFilterLabel.setEnabled(true);
		jtpXmlShow.setEnabled(true);
		leftNSTree.setEnabled(true);
		leftXPathTree.setEnabled(true);
		this.leftStringFilterTree.setEnabled(true);
		this.leftModuleIdFilterTree.setEnabled(true);
		jMenuItem2.setEnabled(true);
		this.hasFile = true;
	}

	/**
	 * Also puts the namespace tree back in the navigator, so the next document opens in that view.
	 */
	private void disEnabledAll() {
		btnFilter.setEnabled(false);
		btnGoto.setEnabled(false);
		btnMainCol.setEnabled(false);
		btnMainExp.setEnabled(false);
		btnNS.setEnabled(false);
		btnNSDrop.setEnabled(false);
		btnPin.setEnabled(false);
		btnSet.setEnabled(false);
		btnTreeCol.setEnabled(false);
		btnTreeExp.setEnabled(false);
		btnXPathGoto.setEnabled(false);
		this.btnStringFilterGoto.setEnabled(false);
		this.btnModuleIdFilterGoto.setEnabled(false);
		XPathText.setEnabled(false);
		this.stringFilterText.setEnabled(false);
		this.moduleIdFilterText.setEnabled(false);
		cboPath.setEnabled(false);
		lal1.setEnabled(false);
		lal2.setEnabled(false);
		this.stringFilterLabel.setEnabled(false);
		this.moduleIdFilterLabel.setEnabled(false);
		jtpXmlShow.setEnabled(false);
		leftNSTree.setEnabled(false);
		leftXPathTree.setEnabled(false);
		this.leftStringFilterTree.setEnabled(false);
		this.leftModuleIdFilterTree.setEnabled(false);
		jMenuItem2.setEnabled(false);
		this.hasFile = false;

		jScrollPane1.setViewportView(this.leftNSTree);
	}

	private void treeExpandAll(final JTree tree, final TreePath parent,
			final boolean expand) {
		// Traverse children
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() > 0) {
			Enumeration e = node.children();
			while (e.hasMoreElements()) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				treeExpandAll(tree, path, expand);
			}
		}
		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}

	/**
	 * Applies the current display flags to all four trees.
	 */
	private void refreshLeftTreeTxt() {
		refreshLeftNSTreeTxt();
		refreshLeftXPathTreeTxt();

		refreshLeftStringFilterTreeTxt();
		refreshLeftModuleIdFilterTreeTxt();
	}

	/**
	 * Labels are rewritten in place on the existing nodes, then the root is wrapped in a new
	 * DefaultTreeModel so the tree measures the new text again. The tree is expanded afterwards
	 * because replacing the model collapses it.
	 */
	private void refreshLeftNSTreeTxt() {
		if (this.leftNSTree.getModel() == null)
			return;

		TreeNodeCustomize rootNode = (TreeNodeCustomize) this.leftNSTree.getModel().getRoot();
		refreshTreeTxt(rootNode);
		DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

		this.leftNSTree.setModel(treeModel);
		treeExpandAll(this.leftNSTree, new TreePath(rootNode), true);
	}

	private void refreshLeftXPathTreeTxt() {
		if (leftXPathTree.getModel() == null)
			return;

		TreeNodeCustomize rootNode = (TreeNodeCustomize) leftXPathTree.getModel().getRoot();
		refreshTreeTxt(rootNode);
		DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

		leftXPathTree.setModel(treeModel);
		treeExpandAll(leftXPathTree, new TreePath(rootNode), true);
	}

	/**
	 * Builds each node's label as the name, then the attribute part, then the content, following
	 * the flags. Attributes with names on uses getAttributesWithName, attributes without names
	 * uses getAttributes, and names alone uses getAttributesName. An empty label is replaced by a
	 * single space. The method recurses into every child.
	 */
	private void refreshTreeTxt(TreeNodeCustomize node) {
		StringBuffer sb = new StringBuffer();
		if (showElementNamesFlag) {
			sb.append(node.getName());
		}
		if (showAttributesFlag) {
			if(showAttributeNamesFlag) {
				if(showAttributeNameAndValueFlag) {
					sb.append(node.getAttributesWithName());
				}
			}else {
				sb.append(node.getAttributes());
			}
		}else if(showAttributeNamesFlag){
			sb.append(node.getAttributesName());
		}
		if (showElementContentFlag) {
			sb.append(node.getContent());
		}

		if (sb.length() == 0) {
			sb.append(" ");
		}
		node.setUserObject(sb.toString());

		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNodeCustomize n = (TreeNodeCustomize) e.nextElement();
				refreshTreeTxt(n);
			}
		}
	}

	private void StringTextKeyPressedHandler(java.awt.event.KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			String searchStr = this.stringFilterText.getText();
			// An empty term restores the full tree in the string panel rather than running an
			// empty search.
			if (searchStr.equals("")) {
				initTree(this.leftStringFilterTree);
				return;
			}
			StringFilterSearchHanlder(searchStr);
		}
	}

	private void btnStringFilterGotoClickedHandler() {
		String searchStr = this.stringFilterText.getText();
		if (searchStr.equals("")) {
			initTree(this.leftStringFilterTree);
			return;
		}
		StringFilterSearchHanlder(searchStr);
	}

	/**
	 * Fills the tree with the selected document's unfiltered tree, shows the tree's panel and
	 * expands it; used when a filter field is empty.
	 */
	private void initTree(JTree tree) {
		XmlViewer xmlViewer = this.xmlViewerList.get(jtpXmlShow
				.getSelectedIndex());
		// getAncestorOfClass finds the panel that holds the tree's scroll pane, for example
		// XPathPanel for leftXPathTree, and shows it in the navigator.
		jScrollPane1.setViewportView(SwingUtilities.getAncestorOfClass(JPanel.class, tree));

		tree.setModel(xmlViewer.getTreeModel());
		tree.setRootVisible(true);
		TreePath rootPath = new TreePath(((TreeNode) tree.getModel().getRoot()));
		treeExpandAll(tree, rootPath, true);
	}

	private void StringFilterSearchHanlder(String searchStr) {
		String XPathStr = "//*[fn:contains(text(),'" + searchStr + "')]";
		tmpXmlViewer = xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		this.leftStringFilterTree = tmpXmlViewer.getTreeByXPath(this.leftStringFilterTree, XPathStr);
		jScrollPane1.setViewportView(this.stringFilterPanel);
		if (leftStringFilterTree.getModel() == null)
			return; // No File Open

		if (!showAttributesFlag && !showAttributeNamesFlag && !showElementContentFlag && showElementNamesFlag) {
			TreePath rootPath = new TreePath(((TreeNode) leftStringFilterTree.getModel().getRoot()));
			treeExpandAll(this.leftStringFilterTree, rootPath, true);
			return;
		}
		refreshLeftStringFilterTreeTxt();
	}

	private void refreshLeftStringFilterTreeTxt() {
		if (leftStringFilterTree.getModel() == null)
			return;
		TreeNodeCustomize rootNode = (TreeNodeCustomize) leftStringFilterTree.getModel().getRoot();

		refreshTreeTxt(rootNode);
		DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
		leftStringFilterTree.setModel(treeModel);
		treeExpandAll(leftStringFilterTree, new TreePath(rootNode), true);
	}

	private void moduleIdTextKeyPressedHandler(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			String searchStr = this.moduleIdFilterText.getText();
			if (searchStr.equals("")) {
				initTree(this.leftModuleIdFilterTree);
				return;
			}
			moduleIdFilterSearchHandler(searchStr);
		}
	}

	private void btnModuleIdFilterGotoClickedHandler() {
		String searchStr = this.moduleIdFilterText.getText();
		// The button strips a ['...'] wrapper, so "['m1']" searches for "m1"; the Enter key path
		// passes the text unchanged.
		if (searchStr.startsWith("['") && searchStr.endsWith("']")) {
			searchStr = searchStr.substring(2, searchStr.length() - 2);
		}
		if (searchStr.equals("")) {
			initTree(this.leftModuleIdFilterTree);
			return;
		}
		moduleIdFilterSearchHandler(searchStr);
	}

	public void btnCloseTabHandler(java.awt.event.ActionEvent evt) {
		// The close button's parent is the tab panel from createTabComponent, and
		// indexOfTabComponent maps that panel to its tab index.
		this.closeTab(jtpXmlShow.indexOfTabComponent(((Component) evt.getSource()).getParent()));
	}

	private void moduleIdFilterSearchHandler(String searchStr) {
		// Matches both module definitions and instances whose module-id attribute contains the
		// term, joined with an XPath union.
		String XPathStr =
				"/is:insilico-model/is:module-set/is:module[fn:contains(@module-id,'" + searchStr + "')]"
						+ " | "
						+ "/is:insilico-model/is:instance-set/is:instance[fn:contains(@module-id,'" + searchStr + "')]";
		tmpXmlViewer = this.xmlViewerList.get(jtpXmlShow.getSelectedIndex());
		this.leftModuleIdFilterTree = tmpXmlViewer.getTreeByXPath(this.leftModuleIdFilterTree, XPathStr);
		this.jScrollPane1.setViewportView(this.moduleIdFilterPanel);
		if (this.leftModuleIdFilterTree.getModel() == null)
			return; // No File Open

		if (!showAttributesFlag && !showAttributeNamesFlag && !showElementContentFlag && showElementNamesFlag) {
			TreePath rootPath = new TreePath(((TreeNode) this.leftModuleIdFilterTree.getModel().getRoot()));
			treeExpandAll(this.leftModuleIdFilterTree, rootPath, true);
			return;
		}
		refreshLeftModuleIdFilterTreeTxt();
	}

	private void refreshLeftModuleIdFilterTreeTxt() {
		if (this.leftModuleIdFilterTree.getModel() == null)
			return;
		TreeNodeCustomize rootNode = (TreeNodeCustomize) this.leftModuleIdFilterTree.getModel().getRoot();

		refreshTreeTxt(rootNode);
		DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
		this.leftModuleIdFilterTree.setModel(treeModel);
		treeExpandAll(this.leftModuleIdFilterTree, new TreePath(rootNode), true);
	}

	/**
	 * create tab component
	 * @return tab component
	 */
	private Component createTabComponent( String fileName ) {
		// The tab header is a transparent panel with the file name in the centre and a 20×20 close
		// button at the east edge.
		BorderLayout layout = new BorderLayout();
		JPanel tab = new JPanel(layout);
		tab.setOpaque(false);
		JLabel label = new JLabel(fileName);
		JButton closeButton = new JButton() {
			@Override
			public void paintComponent (Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// draw x
				g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
				// With 7 px padding on a 20×20 button, the cross runs from (7,7) to (13,13) and
				// from (13,7) to (7,13).
				int padding = 7;
				int startX = padding;
				int startY = padding;
				int endX = getWidth() - padding;
				int endY = getHeight() - padding;
				g2.drawLine(startX, startY, endX, endY);

				g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
				startX = getWidth() - padding;
				startY = padding;
				endX = padding;
				endY = getHeight() - padding;
				g2.drawLine(startX, startY, endX, endY);
			}
		};
		closeButton.setPreferredSize(new Dimension(20,20));
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCloseTabHandler(evt);
			}
		});


		tab.add(label, BorderLayout.CENTER);
		tab.add(closeButton, BorderLayout.EAST);
		return tab;
	}

	private javax.swing.JMenu jMenu1;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JMenuItem jMenuItem1;
	private javax.swing.JMenuItem jMenuItem2;
	private javax.swing.JMenuItem jMenuItem3;
	private javax.swing.JPopupMenu.Separator jSeparator1;
	private javax.swing.JPanel jPanelTop;
	private javax.swing.JComboBox<String> cboPath;
	private javax.swing.JPanel jPanelLeft;
	private javax.swing.JPanel jPanelLeftTop;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel XPathPanel;
	private javax.swing.JSplitPane jSplitPane;
	private javax.swing.JTabbedPane jtpXmlShow;
	private javax.swing.JTree leftXPathTree;
	private javax.swing.JTree leftNSTree;
	private javax.swing.JLabel lal1;
	private javax.swing.JLabel lal2;
	private javax.swing.JTextField XPathText;
	private javax.swing.JButton btnGoto;
	private javax.swing.JButton btnSet;
	private javax.swing.JButton btnTreeExp;
	private javax.swing.JButton btnTreeCol;
	private javax.swing.JButton btnFilter;
	private javax.swing.JButton btnPin;
	private javax.swing.JButton btnMainExp;
	private javax.swing.JButton btnMainCol;
	private javax.swing.JButton btnNS;
	private javax.swing.JButton btnXPathGoto;
	private javax.swing.JButton btnNSDrop;

	private javax.swing.JScrollPane jScrollPane1;

	private javax.swing.JScrollPane jScrollPane2;

	private javax.swing.JPanel stringFilterPanel;
	private javax.swing.JScrollPane stringFilterScrollPane;
	private javax.swing.JTree leftStringFilterTree;
	private javax.swing.JPanel stringFilterHeadPanel;
	private javax.swing.JLabel stringFilterLabel;
	private javax.swing.JTextField stringFilterText;
	private javax.swing.JButton btnStringFilterGoto;

	private javax.swing.JPanel moduleIdFilterPanel;
	private javax.swing.JScrollPane moduleIdFilterScrollPane;
	private javax.swing.JTree leftModuleIdFilterTree;
	private javax.swing.JPanel moduleIdFilterHeadPanel;
	private javax.swing.JLabel moduleIdFilterLabel;
	private javax.swing.JTextField moduleIdFilterText;
	private javax.swing.JButton btnModuleIdFilterGoto;

	// </editor-fold>
	private MenuFile menuFile;
	private MenuGaruda menuGaruda;

	private JPopupMenu propertiesMenu;
	/**
	 * The selected tab's namespace menu, taken from NSMenuList on each tab change.
	 */
	private JPopupMenu NSMenu;

	/**
	 * True at start, to match the open-pin icon set in initComponents.
	 */
	private boolean pinFlag = true;

	// xml viewer (left side of window) setting properties
	private boolean showAttributesFlag = false;
	/**
	 * Assigned only here; with attribute names shown, it decides whether attribute values appear
	 * with them.
	 */
	private boolean showAttributeNameAndValueFlag = true;
	private boolean showAttributeNamesFlag = true;
	private boolean showElementContentFlag = false;
	private boolean showElementNamesFlag = true;

	/**
	 * xmlViewerList, NSMenuList and xmlPaneSetList are indexed like the tabs; open appends to all
	 * three and closeTab removes from all three at the same index.
	 */
	private List<XmlViewer> xmlViewerList = new ArrayList<>();
	private List<JPopupMenu> NSMenuList = new ArrayList<>();

	/**
	 * The last namespace chosen from the menu; the namespace button re-applies it when it
	 * re-filters.
	 */
	private String nameSpace = "All NameSpaces";
	/**
	 * For each tab, the XPaths of folded elements; fold adds one, unfold removes one, expand-all
	 * empties the set and collapse-all replaces it.
	 */
	private List<Set> xmlPaneSetList = new ArrayList<>();

	/**
	 * Set while a document can be worked on; most toolbar handlers return at once when it is
	 * false.
	 */
	private boolean hasFile = false;

	/**
	 * Scratch fields shared between methods; many handlers overwrite them, so each value is only
	 * meaningful within the call that last set it.
	 */
	private XmlViewer tmpXmlViewer = null;
	private Set<String> tmpSet = null;
	private String tmpTxt = null;
	private JEditorPane tmpTextPane = null;

	/**
	 * The light steel-blue painter used for every element highlight, so the code finds the current
	 * element as the last highlight in the pane.
	 */
	private DefaultHighlighter.DefaultHighlightPainter p =
			new DefaultHighlighter.DefaultHighlightPainter(new Color(176, 196, 222));

}
