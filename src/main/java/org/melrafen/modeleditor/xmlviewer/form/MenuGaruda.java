/*
 * Builds the Garuda menu and keeps its "Send To ..." submenu in step with property-change events
 * from the Communicator. updateSendTo disables the submenu and asks the Communicator for software
 * that can load a given file type and extension. On a later gotSoftwares event, the submenu is
 * refilled with one item per compatible Gadget and enabled again. Connect, Disconnect and gadget
 * choices become MenuEvents for the MenuHandler, with the chosen Gadget carried as event data.
 * Connection and registration events are routed to setGarudaEnabled.
 */
package org.melrafen.modeleditor.xmlviewer.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import jp.sbi.garuda.platform.commons.Gadget;

import org.apache.log4j.Logger;
import org.melrafen.modeleditor.garuda.Communicator;
import org.melrafen.modeleditor.xmlviewer.menu.MenuEvent;
import org.melrafen.modeleditor.xmlviewer.menu.MenuHandler;

/**
 * Garuda Menu
 */
public class MenuGaruda extends JMenu {

    /****************************************************************
     * STATIC FIELDS
     ****************************************************************/

	/**
	 * Menu Title
	 */
	private static final String MENU_TITLE = "Garuda";

	/**
	 * Menu events fired when an item is clicked.
	 */
	public static final String MENU_EVENT_CONNECT = "menu.garuda.connect";
	/**
	 * XmlViewerMenuHandler selects handleConnect, handleDisconnect or handleSendTo by comparing
	 * against these strings with equals.
	 */
	public static final String MENU_EVENT_DISCONNECT =
	    "menu.garuda.disconnect";
	public static final String MENU_EVENT_SENDTO = "menu.garuda.sendto";

	/****************************************************************
	 * Private Fields
	 ****************************************************************/

	/**
	 * Menu Items
	 */
	private JMenuItem itemConn = null;
	private JMenuItem itemDisconn = null;
	private JMenu itemSendTo = null;

	/**
	 * Menu Item Title
	 */
	private static final String MENU_ITEM_CONNECT = "Connect";
	private static final String MENU_ITEM_DISCONNECT = "Disconnect";
	private static final String MENU_ITEM_SEND_TO = "Send To ...";

    /**
     * MenuHandler : used to handle the menu events
     */
    private final MenuHandler handler;

    /**
     * for communication with GARUDA
     */
    private final Communicator communicator;

    /**
     * Connect/disconnect item position inside menu
     */
    private static final int MENU_ITEM_CONNECT_AND_DISCONNECT_POSITION = 0;

    /**
     * Send-to item position inside menu
     */
    private static final int MENU_ITEM_SEND_TO_POSITION = 2;

	/****************************************************************
	 * CONSTRUCTOR
	 ****************************************************************/

	/**
	 * default constructor
	 */
	public MenuGaruda(final MenuHandler handler,
			final Communicator communicator) {
		// Fields are assigned before initComponents and initEvents, because the listeners
		// registered there capture handler and communicator.
		super(MENU_TITLE);
		this.handler = handler;
		this.communicator = communicator;
		initComponents();
		initEvents();
	}

	/****************************************************************
	 * PRIVATE METHODS
	 ****************************************************************/

	/**
	 * component setting
	 */
	private void initComponents() {
		itemConn = new JMenuItem(MENU_ITEM_CONNECT);
		itemDisconn = new JMenuItem(MENU_ITEM_DISCONNECT);
		itemSendTo = new JMenu(MENU_ITEM_SEND_TO);
		// Stays disabled until the first software list arrives.
		itemSendTo.setEnabled(false);

		insert(itemSendTo, MENU_ITEM_SEND_TO_POSITION);
	}

	/**
	 * component settings
	 */
	private void initEvents() {

		/* Create dynamic menu */
		communicator.addPropertyChangeListener(
				"jp.sbi.garuda.client.backend.gotSoftwares",
				new PropertyChangeListener() {
					// Runs on every gotSoftwares event, each time rebuilding the submenu from the
					// Communicator's current compatible list.
					public void propertyChange(final PropertyChangeEvent pce) {
						Logger logger = Logger.getRootLogger();
						logger.info("MenuGaruda: receivce file.");
						List<Gadget> gadgets = communicator
								.getCompatibleSoftwareList();
						// Clearing first makes repeated events replace the entries rather than
						// append to them. An empty list leaves the submenu empty but enabled.
						itemSendTo.removeAll();
						for (final Gadget gadget : gadgets) {
							// gadget is final per iteration, so each item sends its own Gadget as
							// the event data for handleSendTo.
							JMenuItem mi = new JMenuItem(gadget.getName());
							mi.addActionListener(new ActionListener() {
								public void actionPerformed(final ActionEvent e) {
									MenuEvent event = new MenuEvent(
											MenuGaruda.this, MENU_EVENT_SENDTO,
											gadget);
									handler.handle(event);
								}
							});
							itemSendTo.add(mi);
						}
						itemSendTo.setEnabled(true);
					}
				});

		// One listener instance serves both the connection-established and registration events.
		PropertyChangeListener garudaEnabledListener = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				setGarudaEnabled(true);
			}
		};
		communicator.addPropertyChangeListener(
				"jp.sbi.garuda.client.backend.gadgetConnectionEstablished",
				garudaEnabledListener);
		communicator.addPropertyChangeListener(
				"jp.sbi.garuda.client.backend.gadgetRegistration",
				garudaEnabledListener);

		// Shared by the not-initialized and terminated events.
		PropertyChangeListener garudaDisabledListener = new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				setGarudaEnabled(false);
			}
		};
		communicator.addPropertyChangeListener(
				"jp.sbi.garuda.client.backend.connectionNotInitialized",
				garudaDisabledListener);
		communicator.addPropertyChangeListener("jp.sbi.garuda.client.backend.connectionTerminated",
				garudaDisabledListener);

		communicator.addPropertyChangeListener(
				"jp.sbi.garuda.client.backend.gadgetRegistrationError",
				new PropertyChangeListener() {
					public void propertyChange(final PropertyChangeEvent evt) {
						// A String value ending in "GadgetAlreadyRegistered" returns early and
						// leaves the state unchanged. Any other value, including null or a
						// non-String, falls through to setGarudaEnabled(false), as does an
						// exception in the check.
						Object newValue = evt.getNewValue();
						try {
							if (newValue instanceof String) {
								String msg = newValue.toString();
								if (msg.endsWith("GadgetAlreadyRegistered")) {
									return;

								}
							}
							setGarudaEnabled(false);
						} catch (final Exception ex) {
							setGarudaEnabled(false);
						}
					}
				});

		itemConn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				MenuEvent event = new MenuEvent(MenuGaruda.this,
						MENU_EVENT_CONNECT);
				// With no handler the click is ignored.
				if (handler != null)
					handler.handle(event); }
		});
		itemDisconn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				MenuEvent event = new MenuEvent(MenuGaruda.this,
						MENU_EVENT_DISCONNECT);
				if (handler != null) {
					handler.handle(event);
				}
			}
		});
	}

	/****************************************************************
	 * PUBLIC METHODS
	 ****************************************************************/

	/**
	 * Called when the GARUDA connection state changes; currently does
	 * nothing.
	 *
	 * @param enabled
	 *            true/false
	 */
	public void setGarudaEnabled(final boolean enabled) {
	}

	/**
	 * compiles interoperable applications
	 *
	 * @param fileType
	 *            file-type
	 * @param fileExt
	 *            file extension
	 */
	public void updateSendTo(final String fileType, final String fileExt) {

		// The submenu is disabled before the request, so stale entries cannot be picked while a
		// new list for this file type is pending; the gotSoftwares listener enables it again.
		itemSendTo.setEnabled(false);
		/* requests for compiled interoperable application list */
		communicator.requestForLoadableSoftwares(fileType, fileExt);
	}
}
