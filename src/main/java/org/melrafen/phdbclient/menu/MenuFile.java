/*
 * Builds the File menu, which holds a single "Save As" item that stays disabled until
 * setEnabledMenu(true). Choosing it reads the row selected in PHDBClient and asks for a target
 * file, confirming before an existing file is replaced. It then has ModelDb download that model
 * into the file. A listener kept in mPropertyChangeListener follows the download's state and
 * progress to drive the progress bar and report errors, and it is replaced on each new save.
 */
package org.melrafen.phdbclient.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.melrafen.phdbclient.form.PHDBClient;
import org.melrafen.phdbclient.garuda.Communicator;
import org.melrafen.phdbclient.modeldb.GetModelFileApi;
import org.melrafen.phdbclient.modeldb.ModelDb;
import org.melrafen.phdbclient.modeldb.ModelDbConstants;
import org.melrafen.modeleditor.xmlviewer.utilitiy.FileUtility;

/**
 * {@code MenuFile} is for {@code File} menu bar and
 * contains the action event for {@code save as}.
 */
public class MenuFile extends JMenu implements ModelDbConstants {
    /** {@code PHDBClient} instance. */
    public PHDBClient mModelEditor = null;
    
    /** {@code Communicator} instance. */
    private Communicator mCommunicator = null;
    
    private JMenuItem mSaveAs;
    
    private JFileChooser mFileChooser;
    
    private PropertyChangeListener mPropertyChangeListener = null;
    
    public MenuFile(PHDBClient modelEditor) {
        mModelEditor = modelEditor;
        mCommunicator = mModelEditor.getCommunicator();
        setName("menufile");
        initComponent();
    }

    /**
     * This method initializes all the components.
     */
    private void initComponent() {
        mSaveAs = new JMenuItem();

        mFileChooser = new JFileChooser();
        mFileChooser.setName("savefilewindow");

        /* Menu File */
        setMnemonic('F');
        setText("File");

        
        /* Menu - Save As */
        mSaveAs.setText("Save As ...");
        mSaveAs.setName("saveas");
        add(mSaveAs);
        // Stays disabled until PHDBClient calls setEnabledMenu(true).
        mSaveAs.setEnabled(false);
        
        
        /**
         * Default FileFilter is {@code PHML} file.
         */
        final FileNameExtensionFilter filterDefault
                = new FileNameExtensionFilter("Model file (*.phml, *.xml)", "xml", "phml");

        // Only the model filter can be picked, so the dialog never shows an "All files" choice.
        mFileChooser.setAcceptAllFileFilterUsed(false);
        mFileChooser.addChoosableFileFilter(filterDefault);
        
        mSaveAs.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                mSaveAs_ActionPerformed(ae);
            }
        });
    }
    
    public void setEnabledMenu(boolean enable) {
    	mSaveAs.setEnabled(enable);
    }

    /**
     * This method is mSaveAs_ActionPerformed.
     * @param evt 
     */
    private void mSaveAs_ActionPerformed(ActionEvent evt) {
        saveAs();
    }

    /**
     * This method will save model with a given name.
     */
    public void saveAs() {
        HashMap<String, String> selectedRow = mModelEditor.getSelectedRow();
        
        // With no row selected there is nothing to download, so the method shows an error and
        // stops before opening the dialog.
        if(selectedRow == null) {
        	JOptionPane.showMessageDialog(mModelEditor, 
                    "You'll need to choose \"File\" ", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return ;
        }
        
        File tofile = null;       
        int confirm;
        // Each pass opens the dialog again and suggests the home directory plus the row's name and
        // lowercased format, e.g. NAME "Heart" and FORMAT "PHML" give ~/Heart.phml. Declining to
        // replace a file repeats the loop, and cancelling the dialog leaves the method.
        do {
            String userDir = System.getProperty("user.home");
            String fileName = selectedRow.get("NAME").toString().trim();
            String format = selectedRow.get("FORMAT").toString().trim().toLowerCase();
            String filePath = userDir + File.separator + fileName + "." + format;
            
        	mFileChooser.setSelectedFile(new File(filePath));
            final int selected = mFileChooser.showSaveDialog(MenuFile.this);
            /* Case : CANCEL */
            if (selected != JFileChooser.APPROVE_OPTION) return;
            /* Case : OK */
            tofile = mFileChooser.getSelectedFile();
            final String tofileExt = FileUtility.getSuffix(tofile.getPath());
            // Any other suffix gets ".xml" appended, e.g. "model.txt" becomes "model.txt.xml", so
            // the saved name always ends in xml or phml.
            if (!(tofileExt.equals("xml") || tofileExt.equals("phml"))) {
                final String filepath = tofile.getPath();
                tofile = new File(filepath + ".xml");
            }
            // A new path ends the loop at once; confirm is only set and tested when the file
            // already exists.
            if (!tofile.exists()) break;

            confirm = JOptionPane.showConfirmDialog(mFileChooser, 
                    "\"" + tofile.getName() + "\""
                    + "already exists. Do you want to replace it?",
                    "Save As",
                    JOptionPane.OK_CANCEL_OPTION);
        } while(confirm != JOptionPane.OK_OPTION);

        if(tofile != null) {
        	saveFile(tofile);
        }
    }

    /**
     * This method will save the model file to the saveTo path.
     * @param saveTo 
     */
    private void saveFile(File saveTo) {
        
        HashMap<String, String> selectedRow = mModelEditor.getSelectedRow();
        String dbid = selectedRow.get("DBID");
        String version = selectedRow.get("VERSION");
        String owner = selectedRow.get("OWNER");
        
        // For rows the user owns, the first character of DBID is dropped before the request, e.g.
        // "a123" is sent as "123".
        if(owner.equals("true")) dbid = dbid.substring(1, dbid.length());
        
        /* Set progress bar */
        mModelEditor.setProgress(0);
        mModelEditor.setProgressVisible(true);

        final ModelDb modelDbApi = ModelDb.getInstance();

        // A listener left by an earlier save whose download has not finished is detached, so only
        // the newest download drives the progress bar.
        if(mPropertyChangeListener != null)
            modelDbApi.removeRequestPropertyChangeListener(REQUEST_MODEL_FILE,
                    mPropertyChangeListener);


        mPropertyChangeListener = new PropertyChangeListener() {

        @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName(); 
                Object nv = evt.getNewValue();
                
                if("state".equals(propertyName)
                    && SwingWorker.StateValue.DONE.equals(nv)) {
                    
                    final GetModelFileApi request = (GetModelFileApi) evt.getSource();
                    // Only this save's download is followed; later ones (e.g. Send To) are not.
                    modelDbApi.removeRequestPropertyChangeListener(REQUEST_MODEL_FILE, this);

                        try {
                            // A reply other than the file (e.g. no such model) is shown as an error.
                            org.melrafen.phdbclient.modeldb.Response res = request.get();
                            // Any reply other than a file response is turned into an
                            // ExecutionException, so it takes the same error path as a failed
                            // download.
                            if (!(res instanceof GetModelFileApi.Response)) {
                                throw new ExecutionException(res.getMessage(), null);
                            }

                            mModelEditor.setProgressFinished();
                            mModelEditor.setProgressVisible(false);
                            
                        } catch (InterruptedException ex) {

                        } catch (CancellationException ex) {
                            // Cancelled by btn_Cancel, which tells the user and resets the window.
                        }catch(ExecutionException ex) {
                            mModelEditor.showErrorMessage(ex.getMessage(), "Error on downloading model");
                            mModelEditor.setProgressFinished();
                            mModelEditor.setProgressVisible(false);
                            ex.printStackTrace();
                        }

                } else if("progress".equals(propertyName)) {
                    // Progress events carry the download's percentage, which is passed straight to
                    // the progress bar.
                    final int progress = (Integer) evt.getNewValue();
                    mModelEditor.setProgress(progress);
                    System.err.println(progress);
                }
            }
        };

        modelDbApi.addRequestPropertyChangeListener(REQUEST_MODEL_FILE,
                mPropertyChangeListener);

        // The listener is attached before the request starts, so the download's first state and
        // progress events reach it.
        modelDbApi.requestModelFile(saveTo, dbid, version);
 
    }
}
