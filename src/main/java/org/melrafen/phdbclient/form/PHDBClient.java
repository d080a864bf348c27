/*
 * Builds and runs the main Swing window for browsing a remote model database. It has a Search tab
 * whose results table is filled by asynchronous model-list requests, a MyModels tab, and a footer
 * with download progress and action buttons. The constructor first lays out the widgets, then
 * wires the listeners and initialises the Garuda communicator. It then registers listeners on the
 * ModelDb singleton for list, login and file requests, tries an auto-login and sends a first list
 * request. Each list reply replaces all table rows and marks rows the user owns with a leading "*"
 * in the DBID column, which every reader of that column strips off again. Which buttons and menus
 * are enabled depends on the table selection, checked 250 ms after it changes on a helper thread,
 * and on the login state, which also controls Update and the MyModels tab.
 */
package org.melrafen.phdbclient.form;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import jp.sbi.garuda.client.backend.BackendAlreadyInitializedException;
import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

import org.melrafen.phdbclient.garuda.Communicator;
import org.melrafen.phdbclient.menu.MenuFile;
import org.melrafen.phdbclient.menu.MenuGaruda;
import org.melrafen.phdbclient.modeldb.GetModelFileApi;
import org.melrafen.phdbclient.modeldb.GetModelListApi;
import org.melrafen.phdbclient.modeldb.ModelDb;
import org.melrafen.phdbclient.modeldb.ModelDbConstants;
import org.melrafen.phdbclient.modeldb.Response;

/**
 *
 * Main User Interface Window of PHDB client
 *
 */
public class PHDBClient extends javax.swing.JFrame implements GetModelListApi.Dto.ISearchConfiguration, ModelDbConstants {

    /**
     * Action commands that mButtonActionListenerHandler dispatches on. Search, Download and Update
     * buttons get them from their button text, which by default is a button's action command. More
     * Info, Cancel and the search text field set them explicitly in initComponents.
     */
    public static final String SEARCH_ACTION_COMMAND = ("Search");
    public static final String MOREINFO_ACTION_COMMAND = ("MoreInfo");
    public static final String DOWNLOAD_ACTION_COMMAND = ("Download");
    public static final String CANCEL_ACTION_COMMAND = ("Cancel");
    public static final String UPDATE_ACTION_COMMAND = ("Update");
    /**
     * Shown in the results label when a list reply has no real model; it is also the label's
     * starting text.
     */
    public static final String EMPTYDATA = ("Nothing found");
    /**
     * Shown through subsevererror when a returned row has an "id" but no "owner" entry.
     */
    public static final String SEVERERROR = ("Sever Data Error.");

    /**
     * Garuda communicator created once in the constructor; initEvents attaches the file and stream
     * load listeners to it.
     */
    private final Communicator mCommunicator;
    /**
     * Search-target checkboxes in a fixed order. btn_SearchActionPerformed reads each checked
     * box's component name, which initComponents sets to a short key such as "mid".
     */
    private final List<JCheckBox> mCheckBoxGroup;
    /**
     * Download worker that is currently running. The REQUEST_MODEL_FILE listener sets it on
     * STARTED and clears it on DONE, so it is null whenever no download is in flight;
     * btn_CancelActionPerformed cancels it.
     */
    private GetModelFileApi mGetModelFileApi = null;

    /**
     * One listener shared by every button and the search field, dispatching on the action command
     * string; a command matching none of the five constants does nothing.
     */
    private final ActionListener mButtonActionListenerHandler = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            String actionCommand = evt.getActionCommand();

            if (SEARCH_ACTION_COMMAND.equals(actionCommand)) {
                btn_SearchActionPerformed(evt);
            } else if (MOREINFO_ACTION_COMMAND.equals(actionCommand)) {
                btn_MoreInfoActionPerformed(evt);
            } else if (DOWNLOAD_ACTION_COMMAND.equals(actionCommand)) {
                btn_DownloadActionPerformed(evt);
            } else if (UPDATE_ACTION_COMMAND.equals(actionCommand)) {
                btn_UpdateActionPerformed(evt);
            } else if (CANCEL_ACTION_COMMAND.equals(actionCommand)) {
                btn_CancelActionPerformed(evt);
            }
        }
    };

    /**
     * Helper thread that waits before refreshing buttons and menus after a selection change. A
     * newer change interrupts the older thread, so a burst of changes ends in a single refresh.
     */
    private Thread mRequestLoadableGadgetThread = null;

    /**
     * Creates the main window.
     */
    public PHDBClient() {

        // Starts as an empty icon so that setIconImage still gets a value when reading the
        // resource throws IOException.
        ImageIcon icon = new ImageIcon();
        try {
            String src = "/resources/image/icon32x32.png";
            // The PNG resource is decoded, written back to PNG bytes in memory, and the icon is
            // built from that byte array.
            BufferedImage bitmap = ImageIO.read(getClass().getResource(src));

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(bitmap, "PNG", bytes);
            icon = new ImageIcon(bytes.toByteArray());
        } catch (IOException ex) {
        }
        setIconImage(icon.getImage());

        // Must run before anything below, because the menus, the checkbox list and initEvents all
        // use the widgets it creates.
        initComponents();
        mCommunicator = new Communicator();

        // Both menus get this frame and are final fields, so they are assigned exactly once, here,
        // after the widgets exist.
        menu_File = new MenuFile(this);

        menu_Garuda = new MenuGaruda(this);

        JMenuBar menuBar = new JMenuBar();

        menuBar.add(menu_File);
        menuBar.add(menu_Garuda);

        setJMenuBar(menuBar);

        // Single selection keeps getSelectedRow meaningful, since More Info, Update and
        // getSelectedRow each act on one row.
        tbl_ModelDatabase.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The list order matches the checkbox order used when collecting search conditions.
        mCheckBoxGroup = new ArrayList<JCheckBox>();
        mCheckBoxGroup.add(chk_ModelId);
        mCheckBoxGroup.add(chk_ModelName);
        mCheckBoxGroup.add(chk_ModelCreator);
        mCheckBoxGroup.add(chk_ModelDescription);
        mCheckBoxGroup.add(chk_PaperTitle);
        mCheckBoxGroup.add(chk_PaperAuthor);

        // Runs after the communicator and menus exist because its listeners call both.
        initEvents();

        // Garuda failures are only printed to stderr; the window keeps working as a plain database
        // client without it.
        try {
            mCommunicator.initialize();
        } catch (GarudaConnectionNotInitializedException ex) {
            System.err.println("Garuda is not available.");
        } catch (BackendAlreadyInitializedException ex) {
            System.err.println("Garuda was already initialized.");
        }

        // ModelDb is a shared singleton. The listeners registered below stay attached for the
        // window's lifetime and fire for every request of their kind.
        ModelDb modelDbApi = ModelDb.getInstance();

        modelDbApi.addRequestPropertyChangeListener(REQUEST_MODEL_LIST,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        String propertyName = evt.getPropertyName();
                        Object nv = evt.getNewValue();

                        // Only the transition to DONE is handled. SwingWorker sends these events
                        // on the event thread, and get() then returns at once, or throws
                        // ExecutionException if the request failed.
                        if ("state".equals(propertyName) && SwingWorker.StateValue.DONE.equals(nv)) {
                            try {
                                GetModelListApi request = (GetModelListApi) evt.getSource();
                                Response res = request.get();

                                // A non-200 status or a message of "error" returns early, leaving
                                // the table and results label as they were.
                                if (res.getStatusCode() != 200) {
                                    return;
                                }
                                if ("error".equals(res.getMessage())) {
                                    return;
                                }
                                // Relies on model-list requests always producing a
                                // GetModelListApi.Response.
                                GetModelListApi.Response response = (GetModelListApi.Response) res;
                                DefaultTableModel tableModel = (DefaultTableModel) tbl_ModelDatabase.getModel();

                                // Old rows are cleared before the count is checked, so a reply
                                // with no real model leaves an empty table.
                                removeAllRows();

                                // A single entry whose "id" is null stands for an empty result:
                                // one such map shows "Nothing found" and adds no rows. Three maps
                                // show "3 matches", and an empty list reaches showresults(0)
                                // through the else branch.
                                List<Map> data = response.getModelList();
                                // if get no data from sever.
                                if (data.size() == 1) {
                                    // get one null data if sever send error.
                                    if (data.get(0).get("id") == null) {
                                        showresults(0);
                                        return;
                                    }
                                    // sever sended one data.
                                    showresults(1);
                                } // serever sended more than one data.
                                else {
                                    showresults(data.size());
                                }
                                for (Map row : data) {

                                    // A row that has an id but no owner stops the fill and shows
                                    // an error dialog; rows added before it stay in the table.
                                    if (row.get("id") != null && row.get("owner") == null) {
                                        subsevererror(SEVERERROR);
                                        return;
                                    }
                                    // Owned rows get a "*" prefix, so id 42 owned by the user
                                    // becomes "*42". The DBID comparator, More Info, Update,
                                    // setSelectedRowAt and setVersionAt all strip it. The same
                                    // phml_version value fills both Revision and Web Ver.
                                    if (row.get("owner").toString().equals("true")) {
                                        tableModel.addRow(new Object[]{"*" + row.get("id"), row.get("modelname"), row.get("phml_version"), row.get("phml_version"), row.get("formats"), row.get("owner")});
                                    } else {
                                        tableModel.addRow(new Object[]{row.get("id"), row.get("modelname"), row.get("phml_version"), row.get("phml_version"), row.get("formats"), row.get("owner")});
                                    }
                                }
                                tbl_ModelDatabase.getSelectionModel().setSelectionInterval(-1, -1);
                            } catch (InterruptedException ex) {
                            } catch (ExecutionException ex) {
                                // InterruptedException is swallowed silently; an
                                // ExecutionException is shown to the user with its message.
                                showErrorMessage(ex.getMessage(), "Error on search model.");
                            }
                        }
                    }
                }
        );

        // When any login or logout request finishes, updateWindow refreshes the labels, the tab
        // state and the table.
        modelDbApi.addRequestPropertyChangeListener(REQUEST_USER_AUTH,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        String propertyName = evt.getPropertyName();
                        Object nv = evt.getNewValue();

                        if ("state".equals(propertyName) && SwingWorker.StateValue.DONE.equals(nv)) {
                            updateWindow();
                        }
                    }
                }
        );

        // Gives Cancel its target. Any file request sets mGetModelFileApi when it starts, and
        // clears it once it reaches DONE, which a cancelled SwingWorker also reaches.
        modelDbApi.addRequestPropertyChangeListener(REQUEST_MODEL_FILE,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        String propertyName = evt.getPropertyName();
                        Object newValue = evt.getNewValue();

                        if ("state".equals(propertyName) && SwingWorker.StateValue.STARTED.equals(newValue)) {
                            Object source = evt.getSource();

                            mGetModelFileApi = (GetModelFileApi) source;
                        } else if ("state".equals(propertyName) && SwingWorker.StateValue.DONE.equals(newValue)) {
                            mGetModelFileApi = null;
                        }
                    }
                }
        );

        // Any IOException from auto-login is ignored, so startup continues in the logged-out
        // state.
        try {
            modelDbApi.autologin();
        } catch (IOException ex) {
            // Do not show any error while auto login.
        }

        // First list request. This window is passed as the search configuration; it implements
        // ISearchConfiguration through getKeyword and the isChecked getters near the end of the
        // class.
        modelDbApi.requestModelList(new GetModelListApi.Dto(this));

        // MyModels and Update start disabled; the login listener turns them on through
        // updateWindow once a login completes.
        setMyModelsTabEnabled(false);
        setUpdateButtonEnabled(false);

    }

    /**
     * Attaches every listener: window close, buttons, table sorting, selection, double-click, tab
     * change and the two Garuda load events. Called once from the constructor.
     */
    private void initEvents() {

        // Closing disposes the frame; initComponents also sets EXIT_ON_CLOSE as the default close
        // operation.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });

        btn_Search.addActionListener(mButtonActionListenerHandler);

        btn_Update.addActionListener(mButtonActionListenerHandler);
        btn_MoreInfo.addActionListener(mButtonActionListenerHandler);
        btn_Download.addActionListener(mButtonActionListenerHandler);
        btn_Cancel.addActionListener(mButtonActionListenerHandler);
        // The text field shares the handler; because its action command is "Search", pressing
        // Enter starts a search.
        txt_Word.addActionListener(mButtonActionListenerHandler);

        DefaultTableModel tableModel = (DefaultTableModel) tbl_ModelDatabase.getModel();

        // The sorter wraps the same model that list replies refill. Its comparators decide the
        // order when the DBID, Name and Revision headers are clicked.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);

        // Sorts rows without "*" before owned rows, and numerically within each group after
        // stripping the star. For example "7", "12", "*3" sorts as 7, 12, *3.
        sorter.setComparator(0, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                String s1 = o1.toString();
                String s2 = o2.toString();

                boolean hasAstah1 = s1.contains("*");
                boolean hasAstah2 = s2.contains("*");

                s1 = s1.substring(s1.indexOf("*") + 1);
                s2 = s2.substring(s2.indexOf("*") + 1);

                if (!hasAstah2 && hasAstah1) {
                    return 1;
                }

                if (hasAstah2 && !hasAstah1) {
                    return -1;
                }

                int n1 = Integer.parseInt(s1);
                int n2 = Integer.parseInt(s2);
                return n1 - n2;
            }
        });
        // Names use plain String order, so upper-case letters sort before lower-case ones.
        sorter.setComparator(1, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });
        // Revisions compare as integers when both parse, so "2" comes before "10". If either fails
        // to parse, both are compared as strings.
        sorter.setComparator(2, new Comparator<String>() {
            public int compare(String s1, String s2) {
                try {
                    int n1 = Integer.parseInt(s1);
                    int n2 = Integer.parseInt(s2);

                    return n1 - n2;
                } catch (NumberFormatException ex) {
                    return s1.compareTo(s2);
                }
            }
        });
        tbl_ModelDatabase.setRowSorter(sorter);

        tbl_ModelDatabase.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                // Interrupting a pending helper wakes it from sleep into its empty catch, so it
                // never posts its update.
                if (mRequestLoadableGadgetThread != null && mRequestLoadableGadgetThread.isAlive()) {
                    mRequestLoadableGadgetThread.interrupt();
                }

                mRequestLoadableGadgetThread = new Thread() {
                    public void run() {
                        try {
                            // The 250 ms pause merges rapid selection changes into one refresh.
                            Thread.sleep(250);

                            // The widgets are touched from the event thread, because this code
                            // runs on the helper thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // With no selection, the general buttons and both menus are
                                    // disabled.
                                    if (tbl_ModelDatabase.getSelectedRow() < 0) {
                                        setGeneralButtonsEnabled(false);

                                        menu_File.setEnabledMenu(false);

                                        menu_Garuda.setEnabledGarudaMenu(false);
                                        return;
                                    }
                                    // With a row selected, the Garuda menu is set up for it before
                                    // the File menu and buttons are enabled. Update still stays
                                    // off unless the user is logged in and owns the row.
                                    menu_Garuda.setupCompatibleGadgets();

                                    setMenuFileEnabled(true);
                                    setGeneralButtonsEnabled(true);
                                }
                            });
                        } catch (InterruptedException ex) {
                        }
                    }
                };

                mRequestLoadableGadgetThread.start();
            }
        });

        // A double-click on a row acts as More Info; that method never reads its event argument,
        // so passing null is harmless.
        tbl_ModelDatabase.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    btn_MoreInfoActionPerformed(null);
                }
            }
        });

        // Looks up the newly selected tab but takes no action for either tab.
        jTabbedPane1.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                final JTabbedPane tabbedPane = (JTabbedPane) evt.getSource();
                final Component component = tabbedPane.getSelectedComponent();

                if (pnl_Bottom.equals(component)) {
                } else if (modelspanel.equals(component)) {
                }

            }
        });

        // Another gadget sent a file. The event value is a map holding the "filepath" string and
        // the sending "gadget".
        mCommunicator.addPropertyChangeListener("jp.sbi.garuda.client.backend.loadFile",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {

                        @SuppressWarnings("unchecked")
                        Map<String, Object> receive = (Map<String, Object>) evt.getNewValue();
                        final String filePath = (String) receive.get("filepath");
                        final Gadget receivedFrom = (Gadget) receive.get("gadget");

                        final ModelDb modelDB = ModelDb.getInstance();

                        String sep = System.getProperty("line.separator");

                        // Uploading needs a session. The dialog appears only when logged in;
                        // otherwise the sender gets a false reply and the user sees an error.
                        if (modelDB.isLogined()) {
                            File receivedFile = new File(filePath);
                            String message = String.format(
                                    "PHDB Client has received \"%s\" from \"%s\"," + sep + "Do you want to open this file ?",
                                    receivedFile.getName(), receivedFrom.getName()
                            );

                            String title = "PHDB Client has received File From Garuda";

                            ImageIcon imageIcon = new ImageIcon();

                            String src = "/resources/image/icon32x32.png";

                            // The dialog icon is loaded straight from the resource and replaces
                            // the empty icon created just before.
                            imageIcon = new ImageIcon(getClass().getResource(src));

                            int res = JOptionPane.showConfirmDialog(
                                    PHDBClient.this,
                                    message,
                                    title,
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.INFORMATION_MESSAGE,
                                    imageIcon
                            );

                            // Answering No or closing the dialog drops the file; no reply is sent
                            // to the sender on this path.
                            if (res != JOptionPane.YES_OPTION) {
                                return;
                            }

                            // MyModels becomes the visible tab, then the registration window opens
                            // with the received file preset.
                            jTabbedPane1.setSelectedComponent(modelspanel);
                            UploadWindow uploadWindow = new UploadWindow(PHDBClient.this, "Registration");

                            uploadWindow.setUploadFile(receivedFile);

                            uploadWindow.setVisible(true);

                        } else {
                            File receivedFile = new File(filePath);

                            // Sends a false reply to the sending gadget before telling the user
                            // that login is required.
                            mCommunicator.responseLoadData(false, receivedFrom);

                            showErrorMessage(
                                    String.format(
                                            "Application received \"%s\" from \"%s\"" + sep + "you must log in if you want to upload file to Physiome.jp. ",
                                            receivedFile.getName(), receivedFrom.getName()
                                    ),
                                    "ERROR"
                            );
                        }
                    }
                }
        );

        // Data sent as a stream always gets a false reply to its sender.
        mCommunicator.addPropertyChangeListener("jp.sbi.garuda.client.backend.loadStream",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> receive = (Map<String, Object>) evt.getNewValue();
                        final Gadget receivedFrom = (Gadget) receive.get("gadget");

                        ModelDb.getInstance();

                        // Loading data from a stream is not supported.
                        mCommunicator.responseLoadData(false, receivedFrom);
                    }
                }
        );
    }

    /**
     * Sends a new model-list request. The reply comes back through the REQUEST_MODEL_LIST listener
     * in the constructor, which replaces the table rows.
     */
    private void btn_SearchActionPerformed(ActionEvent evt) {
        ArrayList<String> conditions = new ArrayList<String>();
        for (JCheckBox chk : mCheckBoxGroup) {
            if (chk.isSelected()) {
                conditions.add(chk.getName());
            }

        }
        ModelDb modelDbApi = ModelDb.getInstance();

        modelDbApi.requestModelList(new GetModelListApi.Dto(this));
    }

    /**
     * A nonzero count shows "N matches", so 3 gives "3 matches"; 0 shows EMPTYDATA.
     */
    protected void showresults(int i) {
        if (i != 0) {
            label_results.setText(String.valueOf(i) + " matches");
        } else {
            label_results.setText(EMPTYDATA);
        }
    }

    /**
     * Needs a selected row. getSelectedRow and JTable.getValueAt both use view order, so sorting
     * does not mismatch rows. For an owned row the first character, the "*", is dropped, so "*42"
     * becomes "42". The version sent is the hidden Web Ver column (3).
     */
    private void btn_MoreInfoActionPerformed(ActionEvent evt) {

        int row = tbl_ModelDatabase.getSelectedRow();
        String dbid = "";

        if (!tbl_ModelDatabase.getValueAt(row, 5).toString().equals("true")) {
            dbid = tbl_ModelDatabase.getValueAt(row, 0).toString();
        } else {
            dbid = tbl_ModelDatabase.getValueAt(row, 0).toString();
            dbid = dbid.substring(1, dbid.length());
        }
        String version = tbl_ModelDatabase.getValueAt(row, 3).toString();

        ModelDb modelDbApi = ModelDb.getInstance();

        modelDbApi.showModelInformation(dbid, version);
    }

    /**
     * Download is delegated to the File menu's save-as flow.
     */
    private void btn_DownloadActionPerformed(ActionEvent evt) {
        menu_File.saveAs();
    }

    /**
     * Uses the visible Revision column (2) as the version and strips any "*" from the DBID. The
     * title is built from the name and revision, so name Cell with revision 3 gives "Update [ Cell
     * ] rev.3".
     */
    private void btn_UpdateActionPerformed(ActionEvent evt) {

        int row = tbl_ModelDatabase.getSelectedRow();

        String mid = tbl_ModelDatabase.getValueAt(row, 0).toString();
        String name = tbl_ModelDatabase.getValueAt(row, 1).toString();
        String version = tbl_ModelDatabase.getValueAt(row, 2).toString();

        System.err.println(mid.indexOf("*"));
        if (mid.contains("*")) {
            mid = mid.substring(mid.indexOf("*") + 1);
        }

        UploadWindow uploadWindow = new UploadWindow(this, String.format("Update [ %s ] rev.%s", name, version), mid, version);

        uploadWindow.setVisible(true);
    }

    private void btn_CancelActionPerformed(ActionEvent evt) {
        // Cancels only a download that is still running. The progress panel is hidden and the
        // window made usable again in every case, even when there was nothing to cancel.
        if (mGetModelFileApi != null
                && !mGetModelFileApi.isDone()
                && !mGetModelFileApi.isCancelled()) {
            // cancel(true) may interrupt the running worker; when it reaches DONE, the
            // REQUEST_MODEL_FILE listener clears mGetModelFileApi.
            mGetModelFileApi.cancel(true);

            JOptionPane.showMessageDialog(
                    this,
                    "Download cancelled",
                    "Download cancelled",
                    JOptionPane.INFORMATION_MESSAGE
            );
        }

        setProgressVisible(false);
    }

    /**
     * Returns the single communicator created in the constructor.
     */
    public Communicator getCommunicator() {
        return mCommunicator;
    }

    /**
     * Set up up general buttons to be enabled or disable
     *
     * @param enabled
     */
    public void setGeneralButtonsEnabled(boolean enabled) {
        // Update goes through its own login and ownership check, so it can stay disabled even when
        // enabled is true.
        setUpdateButtonEnabled(enabled);
        btn_Download.setEnabled(enabled);
        btn_MoreInfo.setEnabled(enabled);
    }

    /**
     * Set up Update Button to be enabled or disable
     *
     * @param enabled
     */
    public void setUpdateButtonEnabled(boolean enabled) {
        // Update is enabled only when there is a session, a row is selected and that row's Owner
        // cell is "true". In every other case it is forced off, whatever enabled says.
        if (ModelDb.getInstance().isLogined()
                && !this.getSelectedRow().isEmpty()
                && "true".equals(this.getSelectedRow().get("OWNER"))) {
            btn_Update.setEnabled(enabled);
        } else {
            btn_Update.setEnabled(false);
        }
    }

    public void setMenuGarudaEnabled(boolean b) {
        menu_Garuda.setEnabledGarudaMenu(b);
    }

    public void setMenuFileEnabled(boolean b) {
        menu_File.setEnabledMenu(b);
    }

    /**
     * Enables or disables both the tab header and the component itself, showing the header text
     * black or light grey. A component that is not in the tabbed pane is ignored.
     */
    private void setEnabledTabOf(Component c, boolean enabled) {
        int index = jTabbedPane1.indexOfComponent(c);

        if (index < 0) {
            return;
        }

        Color color = enabled ? Color.BLACK : Color.LIGHT_GRAY;

        jTabbedPane1.setEnabledAt(index, enabled);

        jTabbedPane1.setForegroundAt(index, color);

        c.setEnabled(enabled);
    }

    /**
     * Set the MyModels Panel to be enabled or disable
     *
     * @param enabled
     */
    public void setMyModelsTabEnabled(boolean enabled) {
        this.setEnabledTabOf(modelspanel, enabled);
    }

    /**
     * Showing progress locks both menus and the general buttons. Hiding it unlocks them again,
     * with Update still subject to login and ownership.
     */
    public void setProgressVisible(boolean b) {
        setMenuGarudaEnabled(!b);
        setMenuFileEnabled(!b);

        setGeneralButtonsEnabled(!b);

        pnl_Progress.setVisible(b);
    }

    /**
     * Get information of the selected row on the Model Database table.
     *
     * @return :
     * ROW, DBID, NAME, VERSION, FORMAT, OWNER
     */
    public HashMap getSelectedRow() {
        // Always returns a map, which is empty when no row is selected, so callers test isEmpty.
        // Values are the cell strings of the view row; DBID keeps any "*" prefix, and VERSION
        // comes from the Revision column, not Web Ver.
        HashMap<String, String> retval = null;

        retval = new HashMap<String, String>();

        int row = tbl_ModelDatabase.getSelectedRow();
        if (row < 0) {
            return retval;
        }

        retval.put("ROW", String.valueOf(row));
        retval.put("DBID", tbl_ModelDatabase.getValueAt(row, 0).toString());
        retval.put("NAME", tbl_ModelDatabase.getValueAt(row, 1).toString());
        retval.put("VERSION", tbl_ModelDatabase.getValueAt(row, 2).toString());
        retval.put("FORMAT", tbl_ModelDatabase.getValueAt(row, 4).toString());
        retval.put("OWNER", tbl_ModelDatabase.getValueAt(row, 5).toString());

        return retval;

    }

    /**
     * Removes row 0 repeatedly until the model is empty.
     */
    public void removeAllRows() {
        DefaultTableModel model = (DefaultTableModel) tbl_ModelDatabase.getModel();

        while (model.getRowCount() > 0) {

            model.removeRow(0);

        }

    }

    /**
     * Displays the value followed by "%", so 40 shows "40%".
     */
    public void setProgress(int progress) {
        mProgressBar.setValue(progress);
        mProgressBar.setString(progress + "%");
    }

    /**
     * Fills the bar to its maximum and replaces the percent text with "Downloaded".
     */
    public void setProgressFinished() {
        mProgressBar.setValue(mProgressBar.getMaximum());
        mProgressBar.setStringPainted(true);
        mProgressBar.setString("Downloaded");
    }

    public void showErrorMessage(String msg, String title) {
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Brings the window in line with the login state. Logged in shows the user name and a Logout
     * link and enables MyModels; logged out shows Login, disables MyModels and switches back to
     * the Search tab (index 0). It then requests a new list and empties the table.
     */
    public void updateWindow() {

        ModelDb modelDbApi = ModelDb.getInstance();

        if (modelDbApi.isLogined()) {

            String username = ModelDb.getInstance().getUsername();

            lbl_Prefix.setText("Logged in as " + username + "   ");

            lbl_Login.setText("<HTML><U>Logout</U></HTML>");

            // The selection is cleared before setUpdateButtonEnabled runs, so Update ends up
            // disabled here until an owned row is selected.
            modelspanel.resetdatas();
            tbl_ModelDatabase.clearSelection();
            setMyModelsTabEnabled(true);
            setUpdateButtonEnabled(true);
        } else {
            lbl_Login.setText("<HTML><U>Login</U></HTML>");
            lbl_Prefix.setText("");
            setMyModelsTabEnabled(false);
            setUpdateButtonEnabled(false);
            jTabbedPane1.setSelectedIndex(0);
        }

        // The request finishes later, and its DONE event runs on the event thread after this
        // method returns. Clearing the rows here therefore happens before the reply refills the
        // table.
        modelDbApi.requestModelList(new GetModelListApi.Dto(this));

        tbl_ModelDatabase.getSelectionModel().clearSelection();
        ((DefaultTableModel) tbl_ModelDatabase.getModel()).setRowCount(0);

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Every widget is created before any layout, so the layout code below can refer to them in
        // any order.
        lbl_Prefix = new javax.swing.JLabel();
        lbl_Login = new javax.swing.JLabel();
        pnl_Top = new javax.swing.JPanel();
        pnl_Bottom = new javax.swing.JPanel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        pnl_Head = new javax.swing.JPanel();
        pnl_ConditionRow = new javax.swing.JPanel();
        lbl_Condition = new javax.swing.JLabel();
        pnl_SearchTargetRow1 = new javax.swing.JPanel();
        chk_ModelId = new javax.swing.JCheckBox();
        chk_ModelCreator = new javax.swing.JCheckBox();
        chk_PaperTitle = new javax.swing.JCheckBox();
        pnl_SearchTargetRow2 = new javax.swing.JPanel();
        chk_ModelName = new javax.swing.JCheckBox();
        chk_ModelDescription = new javax.swing.JCheckBox();
        chk_PaperAuthor = new javax.swing.JCheckBox();
        lbl_Word = new javax.swing.JLabel();
        label_results = new javax.swing.JLabel();
        pnl_SearchWordRow = new javax.swing.JPanel();
        txt_Word = new javax.swing.JTextField();
        btn_Search = new javax.swing.JButton();
        pnl_Body = new javax.swing.JPanel();
        scl_ModelDatabase = new javax.swing.JScrollPane();
        tbl_ModelDatabase = new javax.swing.JTable();
        pnl_Foot = new javax.swing.JPanel();
        pnl_Progress = new javax.swing.JPanel();
        mProgressBar = new javax.swing.JProgressBar();
        pnl_Cancel = new javax.swing.JPanel();
        btn_Cancel = new javax.swing.JButton();
        pnl_GeneralBtn = new javax.swing.JPanel();
        btn_Update = new javax.swing.JButton();
        btn_Download = new javax.swing.JButton();
        btn_MoreInfo = new javax.swing.JButton();
        modelspanel = new MyModelsPane(this);

        // EXIT_ON_CLOSE ends the application when the window closes, after the windowClosing
        // listener from initEvents has disposed it.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("PH Database");
        // Fixed 585 by 800 window; setResizable(false) below keeps that size.
        setSize(new java.awt.Dimension(585, 800));
        setPreferredSize(new java.awt.Dimension(585, 800));

        pnl_Head.setMinimumSize(new java.awt.Dimension(585, 150));
        pnl_Head.setPreferredSize(new java.awt.Dimension(585, 150));
        setResizable(false);
        pnl_Head.setLayout(new javax.swing.BoxLayout(pnl_Head, javax.swing.BoxLayout.PAGE_AXIS));

        lbl_Prefix.setText("");
        lbl_Prefix.setName("lbl_Prefix"); // NOI18N
        lbl_Login.setText("<HTML><U>Login</U></HTML>");
        lbl_Login.setName("lbl_Login"); // NOI18N
        // Clicking logs out when a session exists, and otherwise opens the login dialog. Because
        // that dialog is modal, updateWindow runs only after it closes and sees the new state.
        lbl_Login.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                if (ModelDb.getInstance().isLogined()) {
                    logoutActionPerformed();
                } else {
                    loginActionPerformed();
                }
                updateWindow();
            }

            // Hover feedback for the link, handled by changecurser.
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                changecurser(true);
            }

            public void mouseExited(java.awt.event.MouseEvent evt) {
                changecurser(false);
            }
        });

        pnl_Top.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 5));

        pnl_Top.add(lbl_Prefix);
        pnl_Top.add(lbl_Login);

        pnl_ConditionRow.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
        pnl_ConditionRow.setPreferredSize(new java.awt.Dimension(580, 20));
        pnl_ConditionRow.setMaximumSize(new java.awt.Dimension(580, 20));
        pnl_ConditionRow.setMinimumSize(new java.awt.Dimension(580, 20));
        pnl_ConditionRow.setSize(new java.awt.Dimension(580, 20));
        lbl_Condition.setText("Condition :");
        pnl_ConditionRow.add(lbl_Condition);

        pnl_Head.add(pnl_ConditionRow);

        chk_ModelId.setText("Model ID");
        // Each checkbox's component name is a short search key; btn_SearchActionPerformed collects
        // the names of the checked boxes.
        chk_ModelId.setName("mid"); // NOI18N

        chk_ModelCreator.setText("Model creator");
        chk_ModelCreator.setName("mcreator"); // NOI18N

        chk_PaperTitle.setText("Paper title");
        chk_PaperTitle.setName("ptitle"); // NOI18N

        chk_ModelName.setText("Model name");
        chk_ModelName.setName("mname"); // NOI18N

        chk_ModelDescription.setText("Model description");
        chk_ModelDescription.setName("mdesc"); // NOI18N

        chk_PaperAuthor.setText("Paper authors");
        chk_PaperAuthor.setName("pauthor"); // NOI18N

        // Lays out two rows of three checkboxes in three columns (id/name, creator/description,
        // paper title/authors) with 30-pixel gaps between columns.
        javax.swing.GroupLayout pnl_SearchTargetRow1Layout = new javax.swing.GroupLayout(pnl_SearchTargetRow1);
        pnl_SearchTargetRow1.setLayout(pnl_SearchTargetRow1Layout);
        pnl_SearchTargetRow1Layout.setHorizontalGroup(
            pnl_SearchTargetRow1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnl_SearchTargetRow1Layout.createSequentialGroup()
                .addGroup(pnl_SearchTargetRow1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(chk_ModelId)
                    .addComponent(chk_ModelName))
                .addGap(30, 30, 30)
                .addGroup(pnl_SearchTargetRow1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(chk_ModelCreator)
                    .addComponent(chk_ModelDescription))
                .addGap(30, 30, 30)
                .addGroup(pnl_SearchTargetRow1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(chk_PaperTitle)
                    .addComponent(chk_PaperAuthor)))
        );
        pnl_SearchTargetRow1Layout.setVerticalGroup(
            pnl_SearchTargetRow1Layout.createSequentialGroup()
            .addGroup(pnl_SearchTargetRow1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(chk_ModelId)
                .addComponent(chk_ModelCreator)
                .addComponent(chk_PaperTitle))
            .addGap(0, 0, 0)
            .addGroup(pnl_SearchTargetRow1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(chk_ModelName)
                .addComponent(chk_ModelDescription)
                .addComponent(chk_PaperAuthor))
        );

        java.awt.FlowLayout flowLayout1 = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0);
        flowLayout1.setAlignOnBaseline(true);
        pnl_SearchTargetRow2.setLayout(flowLayout1);

        pnl_SearchTargetRow2.add(pnl_SearchTargetRow1);

        pnl_SearchTargetRow2.setPreferredSize(new java.awt.Dimension(580, 0));

        pnl_Head.add(pnl_SearchTargetRow2);

        pnl_SearchWordRow.setMinimumSize(new java.awt.Dimension(650, 30));
        pnl_SearchWordRow.setPreferredSize(new java.awt.Dimension(650, 30));
        pnl_SearchWordRow.setSize(new java.awt.Dimension(650, 30));
        pnl_SearchWordRow.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        lbl_Word.setText("Word :");
        lbl_Word.setPreferredSize(new java.awt.Dimension(580, 20));
        pnl_SearchWordRow.add(lbl_Word);

        // The "Search" action command routes Enter in the field to the search handler.
        txt_Word.setActionCommand("Search");
        txt_Word.setName("searchwordfield"); // NOI18N
        txt_Word.setPreferredSize(new java.awt.Dimension(430, 20));

        txt_Word.setMinimumSize(new java.awt.Dimension(430, 20));
        txt_Word.setMaximumSize(new java.awt.Dimension(32767, 20));
        txt_Word.setMargin(new java.awt.Insets(0, 0, 0, 0));
        pnl_SearchWordRow.add(txt_Word, java.awt.BorderLayout.CENTER);

        btn_Search.setText("Search");
        // The preferred size is set twice; the later 80 by 26 value is the one that stays.
        btn_Search.setPreferredSize(new java.awt.Dimension(80, 5));
        btn_Search.setMinimumSize(new java.awt.Dimension(80, 5));
        btn_Search.setMaximumSize(new java.awt.Dimension(80, 5));
        btn_Search.setMargin(new java.awt.Insets(0, 5, 0, 0));
        btn_Search.setName("searchbutton"); // NOI18N
        btn_Search.setPreferredSize(new java.awt.Dimension(80, 26));

        pnl_SearchWordRow.add(btn_Search);

        // Same text as EMPTYDATA, shown until the first list reply arrives.
        label_results.setText("Nothing found");
        label_results.setForeground(java.awt.Color.GRAY);
        label_results.setName("label_results"); // NOI18N

        java.awt.FlowLayout flowresults = new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0);
        flowresults.setAlignOnBaseline(true);
    JPanel results = new JPanel(flowresults);
        results.add(label_results);

        pnl_SearchWordRow.add(results);

        pnl_Head.add(pnl_SearchWordRow);

        pnl_Bottom.setLayout(new java.awt.BorderLayout(0, 5));

        pnl_Bottom.add(pnl_Head, java.awt.BorderLayout.NORTH);

        tbl_ModelDatabase.setFont(new java.awt.Font("Lucida Grande", 0, 14)); // NOI18N
        // Six non-editable String columns. Other code reads them by index: 0 DBID, 1 Name, 2
        // Revision, 3 Web Ver, 4 Extension, 5 Owner.
        tbl_ModelDatabase.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "DBID", "Name", "Revision", "Web Ver", "Extension", "Owner"
            }
        ) {
            // getColumnClass and isCellEditable index these arrays by column, so each must stay
            // six entries long, like the header.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tbl_ModelDatabase.setName("modeltable"); // NOI18N
        tbl_ModelDatabase.setRowHeight(21);
        // Column reordering is off, so the view column indexes passed to getValueAt always equal
        // the model indexes.
        tbl_ModelDatabase.getTableHeader().setReorderingAllowed(false);
        scl_ModelDatabase.setViewportView(tbl_ModelDatabase);
        tbl_ModelDatabase.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Web Ver and Extension get zero minimum, preferred and maximum widths, so their data is
        // kept but not shown. Owner also has a maximum width of 0. Each column gets its own
        // renderer instance.
        if (tbl_ModelDatabase.getColumnModel().getColumnCount() > 0) {
            tbl_ModelDatabase.getColumnModel().getColumn(0).setMinWidth(1);
            tbl_ModelDatabase.getColumnModel().getColumn(0).setPreferredWidth(75);
            tbl_ModelDatabase.getColumnModel().getColumn(0).setCellRenderer(new ModelDatabaseTableCellRenderer());
            tbl_ModelDatabase.getColumnModel().getColumn(1).setMinWidth(1);
            tbl_ModelDatabase.getColumnModel().getColumn(1).setPreferredWidth(550);
            tbl_ModelDatabase.getColumnModel().getColumn(1).setCellRenderer(new ModelDatabaseTableCellRenderer());
            tbl_ModelDatabase.getColumnModel().getColumn(2).setMinWidth(1);
            tbl_ModelDatabase.getColumnModel().getColumn(2).setPreferredWidth(80);
            tbl_ModelDatabase.getColumnModel().getColumn(2).setCellRenderer(new ModelDatabaseTableCellRenderer());
            tbl_ModelDatabase.getColumnModel().getColumn(3).setMinWidth(0);
            tbl_ModelDatabase.getColumnModel().getColumn(3).setPreferredWidth(0);
            tbl_ModelDatabase.getColumnModel().getColumn(3).setMaxWidth(0);
            tbl_ModelDatabase.getColumnModel().getColumn(3).setCellRenderer(new ModelDatabaseTableCellRenderer());
            tbl_ModelDatabase.getColumnModel().getColumn(4).setMinWidth(0);
            tbl_ModelDatabase.getColumnModel().getColumn(4).setPreferredWidth(0);
            tbl_ModelDatabase.getColumnModel().getColumn(4).setMaxWidth(0);
            tbl_ModelDatabase.getColumnModel().getColumn(4).setCellRenderer(new ModelDatabaseTableCellRenderer());
            tbl_ModelDatabase.getColumnModel().getColumn(5).setMinWidth(1);
            tbl_ModelDatabase.getColumnModel().getColumn(5).setPreferredWidth(30);
            tbl_ModelDatabase.getColumnModel().getColumn(5).setMaxWidth(0);
            tbl_ModelDatabase.getColumnModel().getColumn(5).setCellRenderer(new ModelDatabaseTableCellRenderer());
        }

        pnl_Bottom.add(scl_ModelDatabase, java.awt.BorderLayout.CENTER);

        pnl_Foot.setMinimumSize(new java.awt.Dimension(700, 40));
        pnl_Foot.setPreferredSize(new java.awt.Dimension(700, 40));
        pnl_Foot.setLayout(new java.awt.BorderLayout());

        pnl_Progress.setSize(new java.awt.Dimension(248, 39));
        javax.swing.BoxLayout boxLayout = new javax.swing.BoxLayout(pnl_Progress, javax.swing.BoxLayout.LINE_AXIS);
        pnl_Progress.setLayout(boxLayout);
        // Starts hidden; setProgressVisible shows it while a download runs.
        pnl_Progress.setVisible(false);

        pnl_Cancel.setLayout(new java.awt.FlowLayout());

        mProgressBar.setName("progressbar"); // NOI18N
        mProgressBar.setMaximumSize(new java.awt.Dimension(32767, 20));
        mProgressBar.setStringPainted(true);
        pnl_Progress.add(mProgressBar);

        // The Cancel button is sized exactly to the icon's reported width and height.
        org.melrafen.phdbclient.form.CrossIcon crossIcon = new org.melrafen.phdbclient.form.CrossIcon(new java.awt.Dimension(24, 24),8);
        btn_Cancel.setIcon(crossIcon);
        btn_Cancel.setSize(new java.awt.Dimension(crossIcon.getIconWidth(), crossIcon.getIconHeight()));
        btn_Cancel.setPreferredSize(new java.awt.Dimension(crossIcon.getIconWidth(), crossIcon.getIconHeight() ));
        btn_Cancel.setMaximumSize(new java.awt.Dimension(crossIcon.getIconWidth(), crossIcon.getIconHeight()));
        btn_Cancel.setMinimumSize(new java.awt.Dimension(crossIcon.getIconWidth(), crossIcon.getIconHeight()));

        btn_Cancel.setName("cancelbutton"); // NOI18N
        // Routes clicks to btn_CancelActionPerformed through the shared handler.
        btn_Cancel.setActionCommand(CANCEL_ACTION_COMMAND);
        pnl_Progress.add(btn_Cancel);

        pnl_Foot.add(pnl_Progress, java.awt.BorderLayout.CENTER);

        pnl_GeneralBtn.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btn_Update.setText("Update");
        btn_Update.setName("updatebutton"); // NOI18N
        pnl_GeneralBtn.add(btn_Update);

        btn_Download.setText("Download");
        // Download and More Info start disabled until the delayed selection refresh enables them.
        btn_Download.setEnabled(false);
        btn_Download.setName("downloadbutton"); // NOI18N
        pnl_GeneralBtn.add(btn_Download);

        btn_MoreInfo.setText("More Info");
        btn_MoreInfo.setActionCommand("MoreInfo");
        btn_MoreInfo.setEnabled(false);
        btn_MoreInfo.setName("moreinfobutton"); // NOI18N
        pnl_GeneralBtn.add(btn_MoreInfo);

        pnl_Foot.add(pnl_GeneralBtn, java.awt.BorderLayout.EAST);

        pnl_Bottom.add(pnl_Foot, java.awt.BorderLayout.SOUTH);

        jTabbedPane1.setPreferredSize(new java.awt.Dimension(730, 740));

        pnl_Bottom.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 0, 10));
        // Search is tab 0, which updateWindow selects on logout, and MyModels is tab 1.
        jTabbedPane1.add("Search", pnl_Bottom);

        modelspanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 0, 10));
        jTabbedPane1.add("MyModels", modelspanel);

        pnl_Top.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 15, 0, 15));
        getContentPane().add(pnl_Top, java.awt.BorderLayout.NORTH);

        jTabbedPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 10, 10));
        getContentPane().add(jTabbedPane1, java.awt.BorderLayout.CENTER);

        getAccessibleContext().setAccessibleName("PHDatabase");
    }
    /**
     * Hover feedback for the Login/Logout label: red text and a hand cursor on entry, black text
     * and the default cursor on exit. The cursor is kept in the hander field.
     */
    protected void changecurser(boolean b) {
        if (b) {
            lbl_Login.setForeground(Color.RED);
            hander =new Cursor(Cursor.HAND_CURSOR);
        } else {
            lbl_Login.setForeground(Color.BLACK);
            hander =new Cursor(Cursor.DEFAULT_CURSOR);

        }
        lbl_Login.setCursor(hander);
    }

    protected void loginActionPerformed() {
        showLoginDialog();
    }

    /**
     * Logs out through ModelDb; the click handler calls updateWindow afterwards.
     */
    protected void logoutActionPerformed() {
        ModelDb modelDbApi = ModelDb.getInstance();

        modelDbApi.logout();
    }

    /**
     * The dialog is modal, so setVisible blocks until it closes.
     */
    protected void showLoginDialog() {
        LoginDialog newdia = new LoginDialog(this, true);
        newdia.setResizable(false);
        newdia.setModal(true);
        newdia.setVisible(true);
    }

    /**
     * Selects the matching model in MyModels, then the first Search row whose DBID, with any "*"
     * stripped, equals id, so id "42" matches "*42". Selecting it fires the delayed button
     * refresh. The version is used only by the MyModels side.
     */
    public void setSelectedRowAt(String id, String version) {
        modelspanel.setSelectedRowAt(id, version);
        // Select row in search table that has the same id as the upload model.
        int rowCount = tbl_ModelDatabase.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String dbId = (String) tbl_ModelDatabase.getValueAt(i, 0);
            if (dbId.contains("*")) {
                dbId = dbId.substring(dbId.indexOf("*") + 1);
            }
            if (id.equals(dbId.toString())) {
                tbl_ModelDatabase.getSelectionModel().setSelectionInterval(i, i);
                break;
            }
        }
    }

    /**
     * Set version for model that has same id of given id in the tab Serach And
     * MyModels
     *
     * @param id
     * @param version
     */
    public void setVersionAt(String id, String version) {
        // Writes version into the Revision column (2) of every Search row whose stripped DBID
        // equals id, unlike setSelectedRowAt, which stops at the first match. Setting the value in
        // code bypasses isCellEditable, which only governs user editing.
        modelspanel.setSelectedRowAt(id, version);
        int rowCount = tbl_ModelDatabase.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String dbId = (String) tbl_ModelDatabase.getValueAt(i, 0);
            if (dbId.contains("*")) {
                dbId = dbId.substring(dbId.indexOf("*") + 1);
            }
            if (id.equals(dbId)) {
                // index 2 is version column
                tbl_ModelDatabase.setValueAt(version, i, 2);
            }
        }
    }

    /**
     * Implements ISearchConfiguration: the keyword text plus one flag per search-target checkbox,
     * each read from its widget at the time of the call.
     */
    public String getKeyword() {
        return txt_Word.getText();
    }

    public boolean isCheckedModelId() {
        return chk_ModelId.isSelected();
    }

    public boolean isCheckedModelCreator() {
        return chk_ModelCreator.isSelected();
    }

    public boolean isCheckedModelName() {
        return chk_ModelName.isSelected();
    }

    public boolean isCheckedModelDescription() {
        return chk_ModelDescription.isSelected();
    }

    public boolean isCheckedPaperAuthors() {
        return chk_PaperAuthor.isSelected();
    }

    public boolean isCheckedPaperTitle() {
        return chk_PaperTitle.isSelected();
    }
    /**
     * Widget fields are assigned in initComponents; menu_Garuda and menu_File are final and are
     * set in the constructor.
     */
    private JButton btn_Cancel;
    private JButton btn_Update;
    private JButton btn_Download;
    private JButton btn_MoreInfo;
    private JButton btn_Search;
    private JCheckBox chk_ModelCreator;
    private JCheckBox chk_ModelDescription;
    private JCheckBox chk_ModelId;
    private JCheckBox chk_ModelName;
    private JCheckBox chk_PaperAuthor;
    private JCheckBox chk_PaperTitle;
    private JLabel lbl_Condition;
    private JLabel lbl_Prefix;

    private JLabel lbl_Login;
    private JLabel lbl_Word;
    private JLabel label_results;
    private JProgressBar mProgressBar;
    private JPanel pnl_Body;
    private JPanel pnl_Cancel;
    private JPanel pnl_Top;
    private JPanel pnl_Bottom;
    private JPanel pnl_ConditionRow;
    private JPanel pnl_Foot;
    private JPanel pnl_GeneralBtn;
    private JTabbedPane jTabbedPane1;
    private JPanel pnl_Head;
    private JPanel pnl_Progress;
    private JPanel pnl_SearchTargetRow1;
    private JPanel pnl_SearchTargetRow2;
    private JPanel pnl_SearchWordRow;
    private JScrollPane scl_ModelDatabase;
    private JTable tbl_ModelDatabase;
    private JTextField txt_Word;
    private UploadPane panel_upload;
    private MyModelsPane modelspanel;
    private final MenuGaruda menu_Garuda;
    private final MenuFile menu_File;
    /**
     * Last cursor that changecurser set on the login label.
     */
    private Cursor hander;

    /**
     * Stripes rows white and light grey by view row index, left-aligns Name and centres every
     * other column except Web Ver. Web Ver keeps its renderer's default alignment, since each
     * column has its own instance. The background is set before super is called, so selected cells
     * still get the selection colours.
     */
    private class ModelDatabaseTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // For the non-negative row indexes a table passes, row % 2 is always 0 or 1.
            if (row % 2 == 0) {
                setBackground(Color.white);
            } else if (row % 2 == 1) {
                setBackground(new Color(232, 232, 232));
            }
            if (column == 1){
                    this.setHorizontalAlignment(SwingConstants.LEFT);
            }else {
                if ( column != 1 && column != 3) {
                    this.setHorizontalAlignment(SwingConstants.CENTER);                
                }
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Gives other code access to the tabbed pane holding the Search and MyModels tabs.
     */
    public JTabbedPane getthetabpanel() {
        return this.jTabbedPane1;

    }

    /**
     * Error dialog with an empty title, centred on the content pane. The list listener uses it
     * when a returned row has an id but no owner.
     */
    public void subsevererror(String Message) {
        JOptionPane.showMessageDialog(getContentPane(), Message, "", JOptionPane.ERROR_MESSAGE);

    }
}
