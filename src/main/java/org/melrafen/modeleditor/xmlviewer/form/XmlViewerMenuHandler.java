package org.melrafen.modeleditor.xmlviewer.form;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;

import jp.sbi.garuda.client.backend.BackendAlreadyInitializedException;
import jp.sbi.garuda.platform.commons.FileFormat;
import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

import org.melrafen.modeleditor.garuda.Communicator;
import org.melrafen.modeleditor.logger.Log;
import org.melrafen.modeleditor.xmlviewer.menu.MenuEvent;
import org.melrafen.modeleditor.xmlviewer.menu.MenuHandler;
import org.melrafen.modeleditor.xmlviewer.model.FileChooser;
import org.melrafen.modeleditor.xmlviewer.model.ModelLoader;
import org.melrafen.modeleditor.xmlviewer.model.RecentFileModel;

/**
 * This class handles XMLViewer specific menu events.
 */
public class XmlViewerMenuHandler extends MenuHandler {

	/**
	 * XmlViewerFrame as parent
	 */
	private final XmlViewerFrame parent;

	/** Debug tag */
	private static final String D_TAG = "XmlViewerMenuHandler";

	/** Used to store the pointer of the connector instance with GARUDA */
	private final Communicator communicator;

	/**
	 * Constructor with Frame and Connector
	 *
	 * @param parentFrame
	 *            - Frame instance
	 * @param communicator
	 *            - Connector instance
	 */
	public XmlViewerMenuHandler(final XmlViewerFrame parentFrame,
			final Communicator communicator) {
		parent = parentFrame;
		this.communicator = communicator;
	}

	/**
	 * Handles the menu specific events from the XMLViewerFrame
	 */
	public void handle(final MenuEvent event) {
		String eventName = event.getName();
		if (MenuFile.MENU_EVENT_OPEN.equals(eventName)) {
			handleOpenFile(event);
		} else if (MenuFile.MENU_EVENT_OPEN_RECENT_FILE.equals(eventName)) {
            handleOpenRecentFile(event);
		} else if (MenuFile.MENU_EVENT_CLOSE_TAB.equals(eventName)) {
			handleCloseTab(event);
		} else if (MenuFile.MENU_EVENT_SAVE_AS.equals(eventName)) {
			handleSaveAs(event);
		}
		// This is a separate chain, not an else branch, but File and Garuda event names differ, so
		// at most one handler runs. Unknown names are ignored.
		if (MenuGaruda.MENU_EVENT_CONNECT.equals(eventName)) {
			handleConnect(event);
		} else if (MenuGaruda.MENU_EVENT_DISCONNECT.equals(eventName)) {
			handleDisconnect(event);
		} else if (MenuGaruda.MENU_EVENT_SENDTO.equals(eventName)) {
			handleSendTo(event);
		}
    }

	/**
	 * Handler method: to open a file chosen in a file dialog.
	 *
	 * @param event menu event
	 */
	public void handleOpenFile(final MenuEvent event) {

		FileChooser fc = new FileChooser();

		Iterator<FileFormat> itr = Communicator.INPUT_FILEFORMAT.iterator();
		List<String> extensions = new ArrayList<String>();
		while (itr.hasNext()) {
			extensions.add(itr.next().getFileExtension());
		}

		// For Open, MenuFile passes itself as the source, and it becomes the parent of the file
		// dialog.
		Component source = (Component) event.getSource();
		File selectedFile = fc.showOpenDialog(source, "xml file", extensions);
		// A cancelled dialog returns null, so nothing is opened and the history is left as it is.
		if (selectedFile != null) {
			parent.openFile(selectedFile);
			RecentFileModel recentModel = (RecentFileModel) ModelLoader
					.load(0);
			recentModel.push(selectedFile.getAbsolutePath());
		}

    }

	/**
	 * handler method for closing selected tab
	 *
	 * @param event
	 *            menu event
	 */
	private void handleCloseTab(final MenuEvent event) {
		parent.closeSelectedTab();
	}

    /**
     * Handler method: To open a recent file from the history.
     *
     * @param event -the menu event
     */
    public void handleOpenRecentFile(final MenuEvent event) {
		RecentFileModel recentModel = (RecentFileModel) ModelLoader
				.load(0);
		// The source must be a recent-file menu item whose label is the file path, as MenuFile
		// builds them.
		JMenuItem menuItem = (JMenuItem) event.getSource();
		String filePath = menuItem.getText();
		// Pushing the path again updates the history even though the file is already listed.
		recentModel.push(filePath);
		File f = new File(filePath);
		parent.openFile(f);
    }

    /**
     * handler method for save file as
     *
     * @param event
     *            menu event
     */
	public void handleSaveAs(final MenuEvent event) {

		/* save content to file */
		parent.saveFile();

    }

    /**
     * Connect to GARUDA.
     *
     * @param event -The current menu event
     */
    public void handleConnect(final MenuEvent event) {

		try {

			// Registration runs only if initialize succeeds. If the backend is already
			// initialized, the error is logged, registration is skipped and the frame state is
			// untouched.
			communicator.initialize();
			communicator.registerSoftwareToGaruda();
		} catch (GarudaConnectionNotInitializedException ex) {
			Log.e(getClass().getName(),
					"Could not established connection to garuda.", ex);
			parent.setGarudaEnabled(false);
		} catch (BackendAlreadyInitializedException ex) {
			Log.e(getClass().getName(), "Connection is already established.",
					ex);
		}
    }

    /**
     * Disconnect from backend
     */
    public void handleDisconnect(final MenuEvent event) {
		Log.d(getClass().getName(), "diconnect");
		communicator.disconnect();
    }

    /**
     * Sends the currently selected file to the selected gadget.
     */
    public void handleSendTo(final MenuEvent event) {
		// The path comes from the selected tab, and the gadget comes from the event data set by
		// MenuGaruda's Send To items.
		String filePath = parent.getSelectedFilePath();
		Gadget gadget = (Gadget) event.getData();
		communicator.sendFile(gadget, filePath);
    }
}
