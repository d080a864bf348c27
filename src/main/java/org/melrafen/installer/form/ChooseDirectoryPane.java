/*
 * Installer page that lets the user pick a writable directory and stores its path under
 * KEY_INSTALLATION_PATH in the inherited parameter map, which starts at /Applications. The button
 * opens a JFileChooser in a loop that reopens after each rejected pick and, on approval, writes
 * the path to both the read-only text field and the parameter. When the frame shows this page as
 * its card, propertyChange records the frame as dialog owner and copies the stored parameter back
 * into the field. The next page reads the path from this page's parameters, so the parameter, not
 * the field, is the value that counts.
 */
package org.melrafen.installer.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.melrafen.modeleditor.logger.Log;

public class ChooseDirectoryPane extends InstallerWindow {

    /**
     * Map key under which the chosen path is stored; DownloadFilePane reads it from the previous
     * card with this same constant, so both sides must use it.
     */
    public static final String KEY_INSTALLATION_PATH
            = "choosedirectrypane.parameter.key.installationpath";

    /**
     * Action command set on the button and the text field; the listener ignores events carrying
     * any other command.
     */
    public static final String ACTION_CHOOSE_FILE
            = "choosedirectorypane.action.choose_file";

    private static final String DEFAULT_INSTALLATION_PATH = "/Applications";

    /**
     * One chooser reused across clicks, so the configuration done in the constructor persists
     * between dialogs.
     */
    private final JFileChooser fileChooser;

    /**
     * Creates new form ChooseDirectoryPane
     */
    public ChooseDirectoryPane() {
        // Directories only and no all-files filter; the default path is stored before the
        // components exist and reaches the field only when the page is first shown.
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setDialogTitle("Select an Installation Direcotry");
        fileChooser.setDragEnabled(true);
        fileChooser.setAcceptAllFileFilterUsed(false);
        setParameter(KEY_INSTALLATION_PATH, DEFAULT_INSTALLATION_PATH);

        initComponents();
        // Listeners are attached after initComponents because btn_Installation is null until then.
        initEvents();
    }

    private void initEvents() {
        btn_Installation.addActionListener(mActionListenerHandler);
    }

    /**
     * Instance field initialisers run before the constructor body, so this handler already exists
     * when initEvents registers it.
     */
    private final ActionListener mActionListenerHandler = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
            String actionCommand = evt.getActionCommand();

            if(ACTION_CHOOSE_FILE.equals(actionCommand)){
                chooseFileActionPerformed(evt);
            }
        }
    };

    /**
     * Owner for the chooser and message dialogs; stays null until propertyChange sees this page
     * shown, so earlier dialogs open without an owner frame.
     */
    private JFrame parent = null;

    private void chooseFileActionPerformed(ActionEvent evt) {
        // Starts from the field's path, e.g. /Applications opens the chooser in / with
        // Applications preselected.
        String installationPath =
                txt_InstallationPath.getText();
        File installationDir = new File(installationPath);

        fileChooser.setCurrentDirectory(installationDir.getParentFile());
        fileChooser.setSelectedFile(installationDir);

        // After a rejected choice the dialog reopens; cancelling it leaves the text field and
        // parameter unchanged.
        while (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(parent)) {
            File selectedDirectory = fileChooser.getSelectedFile();
            // Checks run in the order directory, writable, existing; the first failure shows its
            // message and reopens the dialog without storing anything.
            if (!selectedDirectory.isDirectory()) {
                String msg = String.format(
                        "%s is not a directory.",selectedDirectory.getName());
                JOptionPane.showMessageDialog(parent,
                        msg, "ERORR",
                        JOptionPane.ERROR_MESSAGE);
                continue;
            }
            if (!selectedDirectory.canWrite()) {
                String msg = String.format(
                        "`%s` does not have write permission.",
                        selectedDirectory.getName());
                JOptionPane.showMessageDialog(parent,
                        msg, "ERORR",
                        JOptionPane.ERROR_MESSAGE);
                continue;
            }
            if (!selectedDirectory.exists()) {
                String msg = String.format(
                        "`%s` does not exists.",
                        selectedDirectory.getName());
                JOptionPane.showMessageDialog(parent,
                        msg, "ERORR",
                        JOptionPane.ERROR_MESSAGE);
                continue;
            }
            // finish wile loop
            txt_InstallationPath.setText(selectedDirectory.getPath());
            // The parameter is what the next page reads; the log line reads it back so it records
            // the stored value rather than the field text.
            setParameter(KEY_INSTALLATION_PATH, selectedDirectory.getPath());
            Log.i(getClass().getName(),"Installation Direcotry : " +
                    getParameter(KEY_INSTALLATION_PATH));
            break;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt){
        String propertyName = evt.getPropertyName();
        // Only the card change that makes this exact instance the shown card is handled; events
        // naming other pages or other properties return early.
        if(!"card".equals(propertyName) || !equals(evt.getNewValue())){
            return;
        }

        // The event source must be a JFrame, otherwise this cast throws ClassCastException.
        parent = (JFrame) evt.getSource();

        String installationPath =
                (String) getParameter(KEY_INSTALLATION_PATH);
        // Refreshes the field from the parameter each time the page is shown, so after navigating
        // back it matches the stored value.
        txt_InstallationPath.setText(installationPath);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lbl_Title = new javax.swing.JLabel();
        lbl_Explanation = new javax.swing.JLabel();
        lbl_Directory = new javax.swing.JLabel();
        txt_InstallationPath = new javax.swing.JTextField();
        btn_Installation = new javax.swing.JButton();

        setBackground(new java.awt.Color(255, 255, 255));
        setName("pd-installer.window.choose"); // NOI18N
        // 580 by 440 matches the minimum size of the download page.
        setPreferredSize(new java.awt.Dimension(580, 440));

        lbl_Title.setFont(new java.awt.Font("Lucida Grande", 1, 18)); // NOI18N
        lbl_Title.setText("Select the installation directory");

        lbl_Explanation.setText("Select the directory where you want to install MelraFen. ");

        lbl_Directory.setText("Directory : ");

        // Read-only, so the path changes only through the chooser loop and its checks.
        txt_InstallationPath.setEditable(false);
        txt_InstallationPath.setActionCommand(ACTION_CHOOSE_FILE);

        btn_Installation.setText("...");
        // Must equal ACTION_CHOOSE_FILE for mActionListenerHandler to open the chooser.
        btn_Installation.setActionCommand(ACTION_CHOOSE_FILE);

        // The title is indented 33 pixels and the rest 49; label, 336-pixel field and 50-pixel
        // button sit in one row with no gaps between them.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(33, 33, 33)
                        .addComponent(lbl_Title))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(49, 49, 49)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lbl_Directory)
                                .addGap(0, 0, 0)
                                .addComponent(txt_InstallationPath, javax.swing.GroupLayout.PREFERRED_SIZE, 336, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addComponent(btn_Installation, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(lbl_Explanation))))
                .addContainerGap(75, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(25, 25, 25)
                .addComponent(lbl_Title)
                .addGap(38, 38, 38)
                .addComponent(lbl_Explanation)
                .addGap(32, 32, 32)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbl_Directory)
                    .addComponent(txt_InstallationPath, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btn_Installation))
                .addContainerGap(277, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btn_Installation;
    private javax.swing.JLabel lbl_Directory;
    private javax.swing.JLabel lbl_Explanation;
    private javax.swing.JLabel lbl_Title;
    private javax.swing.JTextField txt_InstallationPath;
    // End of variables declaration//GEN-END:variables

}
