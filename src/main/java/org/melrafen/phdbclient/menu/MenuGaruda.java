/*
 * Builds the Garuda menu. Its two submenus list the gadgets that can take a PHML or XML file, and
 * clicking a gadget downloads the selected model and hands it to that gadget. The editor's
 * Communicator is shared with a GotCompatibleGadgetHandler, which listens for the gadget-list
 * property and calls updateSendPhmlTo or updateSendXmlTo according to the file type. updateMenu
 * clears both submenus and enables them only when Garuda is available and a table row is selected.
 * setupCompatibleGadgets puts a placeholder in each submenu and asks for the gadget list, which
 * the handler fills in later. A gadget click registers a one-shot listener on ModelDb, starts the
 * download, and forwards the saved file once the request reaches DONE.
 */
package org.melrafen.phdbclient.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.phdbclient.form.PHDBClient;
import org.melrafen.phdbclient.garuda.Communicator;
import org.melrafen.phdbclient.modeldb.GetModelFileApi;
import org.melrafen.phdbclient.modeldb.ModelDb;
import org.melrafen.phdbclient.modeldb.ModelDbConstants;
import org.melrafen.phdbclient.modeldb.Response;
import org.melrafen.phdbclient.preferences.SystemProperty;

public class MenuGaruda extends JMenu implements ModelDbConstants {

    // file types requested from Garuda
    private static String[] mRequestFileTypes = { "phml", "xml" };

    // menu's component
    private JMenuItem btn_GarudaItemRegistration;
    private JMenuItem btn_GarudaDeregistration;
    private JMenu menu_SendPhmlTo;
    private JMenu menu_SendXmlTo;

    private final List<JMenuItem> mReceiveSbmlList;
    private final List<JMenuItem> mReceiveXmlList;
    private final PHDBClient mModelEditor;

    private final Communicator mCommunicator;
    private final GotCompatibleGadgetHandler mGotCompatibleGadgetHandler;

    public MenuGaruda(PHDBClient modelEditor) {
        this.setName("menugaruda"); // NOI18N

        mModelEditor = modelEditor;

        mCommunicator = modelEditor.getCommunicator();
        // The handler turns gadget-list events into calls on this menu. A "phml" result refills
        // the PHML submenu, an "xml" result refills the XML one, and any other type is ignored.
        mGotCompatibleGadgetHandler = new GotCompatibleGadgetHandler(mCommunicator, mRequestFileTypes) {

            @Override
            protected void onReceivedCompatibleGadgets(String fileType, List<Gadget> gadgets) {
                if ("phml".equals(fileType)) {
                    updateSendPhmlTo(gadgets);
                } else if ("xml".equals(fileType)) {
                    updateSendXmlTo(gadgets);
                }
            }

        };
        // The callbacks use menu_SendPhmlTo and menu_SendXmlTo, which exist only once
        // initComponents below has run.
        mCommunicator.addPropertyChangeListener("jp.sbi.garuda.client.backend.gotSoftwares", mGotCompatibleGadgetHandler);

        mReceiveXmlList = new Vector<JMenuItem>();
        mReceiveSbmlList = new Vector<JMenuItem>();

        initComponents();
    }

    private void initComponents() {

        setMnemonic('G');
        setText("Garuda"); // NOI18N

        // Garudaをレジストレーション
        btn_GarudaItemRegistration = new JMenuItem();
        btn_GarudaItemRegistration.setText("Connect"); // NOI18N
        btn_GarudaItemRegistration.setName("btn_GarudaItemRegistration"); // NOI18N

        btn_GarudaItemRegistration.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {

                // Registration comes first so that updateMenu, which checks isGarudaAvailable,
                // sees the new connection state.
                mCommunicator.registerSoftwareToGaruda();
                updateMenu();
            }
        });

        // アンレジストレーション
        btn_GarudaDeregistration = new JMenuItem();
        btn_GarudaDeregistration.setText("Disconnect"); // NOI18N
        btn_GarudaDeregistration.setName("btn_GarudaDeregistration"); // NOI18N
        btn_GarudaDeregistration.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateMenu();
            }
        });

        menu_SendPhmlTo = new JMenu();
        menu_SendPhmlTo.setText("Send PHML to ..."); // NOI18N
        menu_SendPhmlTo.setName("menu_SendPhmlTo"); // NOI18N

        menu_SendXmlTo = new JMenu();
        menu_SendXmlTo.setText("Send XML to ..."); // NOI18N
        menu_SendXmlTo.setName("menu_SendXmlTo"); // NOI18N

        this.add(menu_SendPhmlTo);
        this.add(menu_SendXmlTo);

        // Runs once here so both submenus start enabled or disabled to match the current Garuda
        // and selection state.
        updateMenu();
    }

    /**
     * Stores SystemProperty.getPropertyPath() under the key "path" in the user-level preference
     * node "melrafen", overwriting any earlier value.
     */
    public static void setPreference() {
        Preferences prefs = Preferences.userRoot()
                .node("melrafen");
        String path = "path";
        prefs.put(path, SystemProperty.getPropertyPath());
    }

    /**
     * Returns the stored path. When the key is missing or holds an empty string, the current
     * property path is written first, so later calls read the stored value.
     */
    public static String getPreference() {
        Preferences prefs = Preferences.userRoot()
                .node("melrafen");
        String path = "path";
        if (prefs.get(path, "").equals("")) {
            setPreference();
        }

        return prefs.get(path, "");
    }

    /**
     * Changes only the enabled state; the submenu contents are left as they are.
     */
    public void setEnabledGarudaMenu(boolean garudaEnable) {
        menu_SendPhmlTo.setEnabled(garudaEnable);
        menu_SendXmlTo.setEnabled(garudaEnable);
    }

    public void addSendPhmlMenuItem(String s) {
        menu_SendPhmlTo.add(new JMenuItem(s));
    }

    public void addSendPhmlMenuItem(JMenuItem menuItem) {
        menu_SendPhmlTo.add(menuItem);
    }

    public void addSendXmlMenuItem(String s) {
        menu_SendXmlTo.add(new JMenuItem(s));
    }

    public void addSendXmlMenuItem(JMenuItem menuItem) {
        menu_SendXmlTo.add(menuItem);
    }

    /**
     * Clearing here drops gadget items built for an earlier row, so the submenus stay empty until
     * updateSendPhmlTo or updateSendXmlTo refills them. Enabling needs both a Communicator that
     * reports Garuda available and a selected row; a null Communicator counts as unavailable.
     */
    public void updateMenu() {
        menu_SendPhmlTo.removeAll();
        menu_SendXmlTo.removeAll();

        if (mCommunicator != null
                && mCommunicator.isGarudaAvailable()) {
            HashMap<String, String> selectedRow = mModelEditor.getSelectedRow();
            if (selectedRow == null) {
                setEnabledGarudaMenu(false);
            } else {
                setEnabledGarudaMenu(true);
            }
        } else {
            setEnabledGarudaMenu(false);
        }
    }

    /**
     * Rebuilds the PHML submenu for the given gadgets and then enables it whenever Garuda is
     * available. This happens even when updateSendTo left the submenu empty because no row was
     * selected.
     */
    public void updateSendPhmlTo(List<Gadget> gg) {
        updateSendTo(menu_SendPhmlTo, gg, "phml");

        if (mCommunicator.isGarudaAvailable()) {
            menu_SendPhmlTo.setEnabled(true);
        }

    }

    /**
     * Same as updateSendPhmlTo, for the XML submenu and the "xml" file type.
     */
    public void updateSendXmlTo(List<Gadget> gg) {
        updateSendTo(menu_SendXmlTo, gg, "xml");

        if (mCommunicator.isGarudaAvailable()) {
            menu_SendXmlTo.setEnabled(true);
        }
    }

    /**
     * Replaces the menu's items with one entry per gadget, and each entry's listener captures
     * fileType to pass on to sendFile. With no selected row the menu is left empty. With a null or
     * empty gadget list it holds a single disabled "Nothing..." item.
     */
    private void updateSendTo(JMenu menu, List<Gadget> gg, final String fileType) {
        menu.removeAll();

        // if the selected rowData is null  (when click on the download menu)
        HashMap<String, String> row = mModelEditor.getSelectedRow();
        if (row == null) {
            System.err.println("MenuGaruda.resetSendTo: Does not choose file");
            return;
        }

        //
        // gadget menu...
        //
        if ((gg == null) || gg.isEmpty()) {
            JMenuItem nothingItem = new JMenuItem("Nothing...");
            nothingItem.setEnabled(false);
            menu.add(nothingItem);
            return;
        }

        final ModelDb modelApi = ModelDb.getInstance();
        for (final Gadget gadget : gg) {

            JMenuItem item = new JMenuItem(gadget.getName());
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ae) {

                    //
                    // info
                    //
                    mModelEditor.setEnabled(false);
                    // The row is read again at click time, so the model sent is the one selected
                    // now, not the one selected when the menu was built.
                    HashMap<String, String> selectedRow = mModelEditor.getSelectedRow();
                    mModelEditor.setEnabled(true);

                    final String dbid = selectedRow.get("DBID");
                    final String name = selectedRow.get("NAME");
                    final String version = selectedRow.get("VERSION");
                    final String fileExt = selectedRow.get("FORMAT").toLowerCase();

                    // Built by plain concatenation, so the working directory string must end with
                    // a separator. For DBID "12*", NAME "heart" and FORMAT "PHML", the file name
                    // part becomes "12_heart.phml".
                    final String saveFilePath = new StringBuilder(SystemProperty.getSystemWorkingDir()).append(dbid.replace("*", ""))
                            .append("_").append(name).append(".").append(fileExt).toString();
                    final File saveFile = new File(saveFilePath);

                    //
                    // set GUI state
                    //
                    mModelEditor.setProgress(0);
                    mModelEditor.setProgressVisible(true);

                    //
                    // download the model file and send it to the gadget
                    //
                    PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            String propertyName = evt.getPropertyName();
                            Object nv = evt.getNewValue();
                            // Only the DONE state ends the request; other state changes fall
                            // through and are ignored.
                            if ("state".equals(propertyName) && (SwingWorker.StateValue.DONE.equals(nv))) {
                                final GetModelFileApi request = (GetModelFileApi) evt.getSource();
                                try {
                                    // get() rethrows the task's failure. An error Response is
                                    // turned into an exception, so both paths end in the same
                                    // error dialog.
                                    Response res = request.get();
                                    if (res.hasError()) {
                                        throw new Exception("Application Error : " + res.getMessage());
                                    }
                                    GetModelFileApi.Response response = (GetModelFileApi.Response) res;
                                    // When Garuda is no longer available, the downloaded file is
                                    // not sent to the gadget.
                                    if (mCommunicator.isGarudaAvailable()) {
                                        File downloadedFile = response.getModelFile();
                                        mModelEditor.setProgressVisible(false);
                                        mGotCompatibleGadgetHandler.sendFile(gadget, downloadedFile, fileType);
                                    }

                                } catch (CancellationException ex) {
                                    // Cancelled by btn_Cancel, which tells the user and resets the window.
                                } catch (Exception ex) {
                                    mModelEditor.setProgressVisible(false);
                                    showErrorMessage(ex.getMessage(), "Error on downloading model");
                                } finally {
                                    // remove this change listener
                                    modelApi.removeRequestPropertyChangeListener(REQUEST_MODEL_FILE, this);
                                }
                            } else if ("progress".equals(propertyName)) {
                                int progress = (Integer) evt.getNewValue();
                                mModelEditor.setProgress(progress);
                            }
                        }
                    };

                    // The listener is added before the request starts so that no state or progress
                    // event is missed.
                    modelApi.addRequestPropertyChangeListener(REQUEST_MODEL_FILE, propertyChangeListener);
                    modelApi.requestModelFile(saveFile, dbid, version);
                }
            });
            menu.add(item);
        }
    }

    /**
     * Puts a disabled "Loading..." item in each submenu and asks for the PHML gadget list. The
     * handler's callback later replaces the placeholder through updateSendPhmlTo. Nothing is
     * changed when Garuda is unavailable.
     */
    public void setupCompatibleGadgets() {
        if (!mCommunicator.isGarudaAvailable()) {
            return;
        }

        menu_SendXmlTo.removeAll();
        menu_SendPhmlTo.removeAll();

        JMenuItem menuItem = new JMenuItem("Loading...");
        menuItem.setEnabled(false);
        addSendPhmlMenuItem(menuItem);

        menuItem = new JMenuItem("Loading...");
        menuItem.setEnabled(false);
        addSendXmlMenuItem(menuItem);

        mGotCompatibleGadgetHandler.requestForLoadableSoftwares("phml");
    }

    // Show error message
    public void showErrorMessage(String msg, String title) {
        // Shows a modal error dialog positioned over the editor window.
        int opt = JOptionPane.ERROR_MESSAGE;
        JOptionPane.showMessageDialog(mModelEditor, msg, title, opt, null);
    }

}
