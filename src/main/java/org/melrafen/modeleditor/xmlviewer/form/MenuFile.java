/*
 * Builds the File menu and turns clicks on Open, the recent entries, Close Tab and Save as into
 * MenuEvents with fixed names for the MenuHandler given at construction. The "Open Recent File"
 * submenu is rebuilt from the RecentFileModel returned by ModelLoader.load(0). That happens at
 * construction, whenever that model reports a change, after a recent entry is handled and after
 * Clear history. Close Tab and Save as start disabled, and the frame switches them on and off
 * through the public setters.
 */
package org.melrafen.modeleditor.xmlviewer.form;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.melrafen.modeleditor.garuda.Communicator;
import org.melrafen.modeleditor.preferences.SystemProperty;
import org.melrafen.modeleditor.xmlviewer.menu.MenuEvent;
import org.melrafen.modeleditor.xmlviewer.menu.MenuHandler;
import org.melrafen.modeleditor.xmlviewer.model.ModelLoader;
import org.melrafen.modeleditor.xmlviewer.model.RecentFileModel;

/**
 * File Menu
 *
 */
public class MenuFile extends JMenu {

    /****************************************************************
     * STATIC FIELDS
     ****************************************************************/

	/**
	 * Menu Title
	 */
	private static final String MENU_TITLE = "File";

	/**
	 * Menu events fired when an item is clicked.
	 */
	public static final String MENU_EVENT_OPEN = "menu.file.open";
	/**
	 * XmlViewerMenuHandler picks its action by comparing these strings with equals, so a change
	 * here must be made there as well.
	 */
	public static final String MENU_EVENT_OPEN_RECENT_FILE = "menu.file.open_recent";
	public static final String MENU_EVENT_CLOSE_TAB = "menu.file.close_tab";
	public static final String MENU_EVENT_SAVE_AS = "menu.file.save_as";

    /**
     * Name of the node that stores the recent-file list.
     */
    private static final String NODE_NAME = "XV_OPEN_RECENT";
	/**
	 * Maximum count of recent-files to be saved.
	 */
	private static final int RECENT_BUFFER_SIZE = 5;

	/****************************************************************
	 * PRIVATE FIELDS
	 ****************************************************************/

	/**
	 * Menu Items
	 */
	private JMenuItem itemOpen = null;
	private JMenuItem itemSaveAs = null;
	private JMenuItem itemCloseTab = null;
	private JMenu itemOpenRecent = null;

	/**
	 * Menu Item Title
	 */
	private static final String MENU_ITEM_OPEN = "Open";
	private static final String MENU_ITEM_OPEN_RECENT = "Open Recent File";
	private static final String MENU_ITEM_SAVE_AS = "Save as ...";
	private static final String MENU_ITEM_CLOSE_TAB = "Close Tab";

    /**
     * MenuHandler : used to handle the menu events
     */
    private final MenuHandler handler;

    /**
     * for communication with GARUDA
     */
    private final Communicator communicator;

	/****************************************************************
	 * CONSTRUCTOR
	 ****************************************************************/

	/**
	 * Constructor with {@link MenuHandler}
	 *
	 * @param handler
	 *            A menu handler
	 * @param communicator
	 *            Connector instance
	 */
	public MenuFile(final MenuHandler handler,
			final Communicator communicator) {
		// The menu title must be set through super first.
		super(MENU_TITLE);
		this.handler = handler;
		this.communicator = communicator;
		// initComponents has to run before initEvents and refreshRecentFiles, since both
		// dereference the item fields and would throw a NullPointerException while those are still
		// null.
		initComponents();
		initEvents();
		refreshRecentFiles();
	}

	/****************************************************************
	 * PRIVATE METHODS
	 ****************************************************************/

	/**
	 * component setting
	 */
	private void initComponents() {

		itemOpen = new JMenuItem(MENU_ITEM_OPEN);
		itemOpenRecent = new JMenu(MENU_ITEM_OPEN_RECENT);
		itemSaveAs = new JMenuItem(MENU_ITEM_SAVE_AS);
		// Stays off until setSaveAsEnabled or setMenuEnabled turns it on.
		itemSaveAs.setEnabled(false);

		itemCloseTab = new JMenuItem(MENU_ITEM_CLOSE_TAB);
		itemCloseTab.setEnabled(false);
		// The items are inserted in this order, so the menu reads Open, Open Recent File,
		// separator, Close Tab, separator, Save as.
		insert(itemOpen, 1);
		insert(itemOpenRecent, 2);
		insertSeparator(3);
		insert(itemCloseTab, 4);
		insertSeparator(5);
		insert(itemSaveAs, 6);
	}

	/**
	 * component settings
	 */
	private void initEvents() {

		/* menu open */
		itemOpen.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				MenuEvent event = new MenuEvent(MenuFile.this, MENU_EVENT_OPEN);
				// With no handler the click is ignored.
				if (handler != null) {
					handler.handle(event);
				}
			}
		});

		/* hot-key setting */
		itemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		// Any change this model reports rebuilds the submenu, so entries pushed elsewhere appear
		// without an explicit refresh call.
		final RecentFileModel recentModel = (RecentFileModel) ModelLoader
				.load(0);
		recentModel.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent event) {
				refreshRecentFiles();
			}
		});

		// The Save as accelerator below adds SHIFT_MASK to the platform shortcut mask, which acts
		// as a bitwise OR because the two bits differ, giving Shift plus the shortcut key plus S.
		itemSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				MenuEvent event = new MenuEvent(MenuFile.this,
						MENU_EVENT_SAVE_AS);
				if (handler != null) {
					handler.handle(event);
				}
			}
		});

		/* hot-key setting */
		itemSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.SHIFT_MASK
				+ Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		/* close tab */
		itemCloseTab.addActionListener(new ActionListener() {
			// Unlike Open and Save as, this accelerator takes its modifier from
			// SystemProperty.getShortcutBaseKey rather than from the toolkit.
			public void actionPerformed(final ActionEvent ae) {
				MenuEvent event = new MenuEvent(MenuFile.this, MENU_EVENT_CLOSE_TAB);
				if (handler != null)
					handler.handle(event);
			}
		});
		/* hotkey setting */
		itemCloseTab.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, SystemProperty.getShortcutBaseKey()));
	}

	/****************************************************************
	 * PUBLIC METHODS
	 ****************************************************************/

	public void setCloseTabEnabled(final boolean b) {
		// Kept separate from setMenuEnabled, which never touches Close Tab.
		itemCloseTab.setEnabled(b);
	}

	/**
	 * component enabled set if {@link XmlViewerFrame} is enabled
	 *
	 * @param b
	 *            enable
	 */
	public void setMenuEnabled(final boolean b) {
		// Close Tab is left as it is, so it follows only setCloseTabEnabled.
		itemOpen.setEnabled(b);
		itemOpenRecent.setEnabled(b);
		itemSaveAs.setEnabled(b);
	}

	/**
	 * component enabled set if Model is enabled
	 *
	 * @param b
	 *            enable
	 */
	public void setSaveAsEnabled(final boolean b) {
		itemSaveAs.setEnabled(b);
	}

	/**
	 * component setting for recent-file list
	 */
	private void refreshRecentFiles() {

		/* remove all recent-file list */
		itemOpenRecent.removeAll();

		/* get recent-file */
		final RecentFileModel recentModel = (RecentFileModel) ModelLoader
				.load(0);
		// Each path becomes an item whose text is the path itself; handleOpenRecentFile reads the
		// file back from getText, so the text must stay the full path. With an empty list the
		// submenu holds only the separator and Clear history.
		for (final String filename : recentModel.getRecents()) {
			JMenuItem mi = new JMenuItem(filename);
			/* open the file by click */
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					// The source is the clicked recent item rather than MenuFile, which is what
					// lets the handler read the path from it.
					JMenuItem source = (JMenuItem) event.getSource();
					if (handler != null) {
						handler.handle(new MenuEvent(source,
								MENU_EVENT_OPEN_RECENT_FILE));
						// Rebuilds after the handler pushes the path, so the list shows the new
						// order; this is skipped when there is no handler.
						refreshRecentFiles();
					}
				}
			});
			itemOpenRecent.add(mi);
		}
		// The separator and Clear history are appended on every rebuild, whatever the list holds.
		itemOpenRecent.addSeparator();
		JMenuItem menuItem = new JMenuItem("Clear history");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				RecentFileModel recentModel = (RecentFileModel) ModelLoader
						.load(0);
				// Clearing the model and then rebuilding leaves the submenu with only the
				// separator and Clear history.
				recentModel.clear();
				refreshRecentFiles();
			}
		});
		itemOpenRecent.add(menuItem);
	}

}
