package org.melrafen.modeleditor.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.melrafen.modeleditor.preferences.PropertyOperate;

/**
 * This is general dialog for opening and saving files. Using this dialog,
 * the user picks the extension of her/his choice.
 */
public class FileChooser {
	
	// Operate type codes
	public static String FILE_OPEN              = "FILE_OPEN";
	public static String FILE_ADD               = "FILE_ADD";
	public static String FILE_SAVE              = "FILE_SAVE";
	public static String FILE_EXPORT            = "FILE_EXPORT";
	public static String PORT_EXPORT            = "PORT_EXPORT";
	public static String PQ_EXPORT              = "PQ_EXPORT";
	public static String PQ_OPEN_EXTERNAL       = "PQ_OPEN_EXTERNAL";
	public static String SBML_OPEN              = "SBML_OPEN";
	public static String FLINT_DIR              = "FLINT_DIR";
	public static String INSILICOSIM_OPEN       = "INSILICOSIM_OPEN";
	public static String PY_OPEN                = "PY_OPEN";
	public static String XML_OPEN               = "XML_OPEN";
	public static String XML_SAVE               = "XML_SAVE";
	public static String VOL2MODEL_OPEN_FILE    = "VOL2MODEL_OPEN_FILE";
	public static String VOL2MODEL_SAVE_VOL      = "VOL2MODEL_SAVE_VOL";

	/**
	 * These are indices into each extension entry. [0] is the filter description shown to the user
	 * and [1] is the comma-separated extensions, e.g. {"PHML file", "phml,xml"}.
	 */
	int    FILE_EXTENSION_TIP = 0;
	int    FILE_EXTENSION_NAME = 1;
	double GOLDEN_SPLIT = 0.618;
	
	/**
	 * Preference key for the remembered directory, and one of the codes above. It is cleared to
	 * empty once a directory has been recorded.
	 */
	String operationType = "";
	
	/**
	 * One chooser is reused by every call on this instance.
	 */
	private JFileChooser fileChooser = new JFileChooser(){
		@Override
		protected JDialog createDialog(Component parent) throws HeadlessException {
			JDialog dialog = super.createDialog(parent);
			// The size the dialog first lays out at becomes both its minimum size and its fixed
			// height.
			final int defaultWidth = dialog.getWidth();
			final int defaultHeight = dialog.getHeight();
			dialog.setMinimumSize(new Dimension(defaultWidth, defaultHeight));
			dialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Re-applying the fixed height lets the user widen or narrow the dialog but
					// not change its height.
					int currentWidth =dialog.getSize().width;
					dialog.setSize(currentWidth, defaultHeight);
				}
			});
			return dialog;
		}
	};
	private FileNameExtensionFilter filter;

	public FileChooser(String operationType){
		this.operationType = operationType;
	}
	
    /**
     * This is general purpose dialog showing the user an open file dialog, which 
     * needs only one parameter.
     * 
     * @param parent, the parent component of this dialog.
     * @param title, dialog title of this dialog.
     * @param extInfos, extension information.
     * 
     * @return the file which need to be opened, the return will be the file 
     *         selected by the user. If no file body/config selected by the 
     *         user, the return will be null.
     */
    public File showOpenDialog(Component parent, String title, List<String[]> extInfos) {
        initFileChooser(title);
        
        // With no entries, no filter is added and the chooser keeps its default filter.
        if (null != extInfos && extInfos.size() > 0) {
        	// An entry whose extension part is empty, e.g. {"Text", ""}, gives [""] after split,
        	// and the filter constructor rejects it with an IllegalArgumentException.
        	FileNameExtensionFilter filterDefault = new FileNameExtensionFilter(
                    extInfos.get(0)[FILE_EXTENSION_TIP], extInfos.get(0)[FILE_EXTENSION_NAME].split(","));
        	fileChooser.addChoosableFileFilter(filterDefault);
            for (String[] extInfo: extInfos) {
                // Arrays compare by identity here. Only the very array at index 0 is skipped, so
                // an equal-content copy elsewhere in the list is added as a second filter.
                if(extInfo.equals(extInfos.get(0))){
                    continue;
                }
                filter = new FileNameExtensionFilter(extInfo[FILE_EXTENSION_TIP], 
                        extInfo[FILE_EXTENSION_NAME].split(","));
                fileChooser.addChoosableFileFilter(filter);
            }
            // Only the listed filters are offered, and the first one is preselected.
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(filterDefault);
        }

        File targetFile;
        // A typed name that does not exist brings the dialog back after a warning. Only cancel or
        // an error ends the loop, returning null.
        while (true) {
            int result = fileChooser.showOpenDialog(parent);
            if (result == JFileChooser.APPROVE_OPTION) {
                targetFile = fileChooser.getSelectedFile();
                if (targetFile.exists()) {
                    setNewAccessPath(targetFile.getParent());
                    return targetFile;
                } else {
                    String msg = targetFile.getName() + "\nFile does not exist.";
                    JOptionPane.showMessageDialog(
                        null, msg, title, JOptionPane.WARNING_MESSAGE);
                }
            } else {
                return null;
            }
        }
    }
    /**
     * This is general purpose dialog showing the user an open file dialog, which 
     * needs only one parameter.
     * 
     * @param parent, the parent component of this dialog.
     * @param title, dialog title of this dialog.
     * @param extInfos, extension information.
     * 
     * @return the file which need to be opened, the return will be the file 
     *         selected by the user. If no file body/config selected by the 
     *         user, the return will be null.
     */
    public File showOpenDialogWithAllType(Component parent, String title, List<String[]> extInfos) {
        initFileChooser(title);
        
        if (null != extInfos && extInfos.size() > 0) {
        	FileNameExtensionFilter filterDefault = new FileNameExtensionFilter(
                    extInfos.get(0)[FILE_EXTENSION_TIP], extInfos.get(0)[FILE_EXTENSION_NAME].split(","));
        	fileChooser.addChoosableFileFilter(filterDefault);
            for (String[] extInfo: extInfos) {
                if(extInfo.equals(extInfos.get(0))){
                    continue;
                }
                filter = new FileNameExtensionFilter(extInfo[FILE_EXTENSION_TIP], 
                        extInfo[FILE_EXTENSION_NAME].split(","));
                fileChooser.addChoosableFileFilter(filter);
            }
            // Unlike showOpenDialog, the "All Files" choice is offered as well.
            fileChooser.setAcceptAllFileFilterUsed(true);
            fileChooser.setFileFilter(filterDefault);
        }

        File targetFile;
        while (true) {
            int result = fileChooser.showOpenDialog(parent);
            if (result == JFileChooser.APPROVE_OPTION) {
                targetFile = fileChooser.getSelectedFile();
                if (targetFile.exists()) {
                    setNewAccessPath(targetFile.getParent());
                    return targetFile;
                } else {
                    String msg = targetFile.getName() + "\nFile does not exist.";
                    JOptionPane.showMessageDialog(
                        null, msg, title, JOptionPane.WARNING_MESSAGE);
                }
            } else {
                return null;
            }
        }
    }
    /**
     * This is general purpose dialog showing the user a save file dialog.
     *
     * @param parent, the parent component of this dialog.
     * @param title, dialog title of this dialog.
     * @param extInfos, extension information.
     *
     * @return the file which need to be saved to, return will be null if the 
     *         user do not save the document.
     */
    public File showSaveDialog(Component parent, String title, List<String[]> extInfos){
        initFileChooser(title);
        if (null != extInfos && extInfos.size() > 0) {
        	FileNameExtensionFilter filterDefault = new FileNameExtensionFilter(
                    extInfos.get(0)[FILE_EXTENSION_TIP], extInfos.get(0)[FILE_EXTENSION_NAME].split(","));
        	fileChooser.addChoosableFileFilter(filterDefault);
            for (String[] extInfo: extInfos) {
                if (extInfo.equals(extInfos.get(0))) {
                    continue;
                }
                filter = new FileNameExtensionFilter(extInfo[FILE_EXTENSION_TIP], 
                        extInfo[FILE_EXTENSION_NAME].split(","));
                fileChooser.addChoosableFileFilter(filter);
            }
            fileChooser.setAcceptAllFileFilterUsed(false);
            fileChooser.setFileFilter(filterDefault);
        }

        int result = fileChooser.showSaveDialog(parent);

        File targetFile;
        int confirm = -1;
        if (result == JFileChooser.APPROVE_OPTION) {
            String [] exts = null;
            try {
                // This cast throws ClassCastException when the accept-all filter is the selected
                // one, which is also the case when no entries were given. exts then stays null and
                // the typed name is kept as is.
                filter = (FileNameExtensionFilter) fileChooser.getFileFilter();
                exts = filter.getExtensions();
            } catch (Exception ex) {

            }
            targetFile = extCheck(fileChooser.getSelectedFile(), exts);
            // Any answer other than Yes, including Cancel or closing the box, returns null without
            // reopening the chooser.
            if (targetFile.exists()) {
                confirm = JOptionPane.showConfirmDialog(null, 
                    "This file already exists. Do you want to overwrite it?");
                if (confirm != JOptionPane.YES_OPTION){
                    return null;
                }
            }
            setNewAccessPath(targetFile.getParent());
            return targetFile;
        }
        return null;
    }
    /**
     * This is general purpose dialog showing the user a save file dialog.
     *
     * @param parent, the parent component of this dialog.
     * @param title, dialog title of this dialog.
     * @param extInfos, extension information.
     *
     * @return the file which need to be saved to, return will be null if the 
     *         user do not save the document.
     */
    public File showSaveDialogWithAllType(Component parent, String title, List<String[]> extInfos){
        initFileChooser(title);
        if (null != extInfos && extInfos.size() > 0) {
        	FileNameExtensionFilter filterDefault = new FileNameExtensionFilter(
                    extInfos.get(0)[FILE_EXTENSION_TIP], extInfos.get(0)[FILE_EXTENSION_NAME].split(","));
        	fileChooser.addChoosableFileFilter(filterDefault);
            for (String[] extInfo: extInfos) {
                if (extInfo.equals(extInfos.get(0))) {
                    continue;
                }
                filter = new FileNameExtensionFilter(extInfo[FILE_EXTENSION_TIP], 
                        extInfo[FILE_EXTENSION_NAME].split(","));
                fileChooser.addChoosableFileFilter(filter);
            }
            // The "All Files" choice is offered here. Saving with it selected keeps the typed name
            // with no extension added.
            fileChooser.setAcceptAllFileFilterUsed(true);
            fileChooser.setFileFilter(filterDefault);
        }

        int result = fileChooser.showSaveDialog(parent);

        File targetFile;
        int confirm = -1;
        if (result == JFileChooser.APPROVE_OPTION) {
            String [] exts = null;
            try {
                filter = (FileNameExtensionFilter) fileChooser.getFileFilter();
                exts = filter.getExtensions();
            } catch (Exception ex) {

            }
            targetFile = extCheck(fileChooser.getSelectedFile(), exts);
            if (targetFile.exists()) {
                confirm = JOptionPane.showConfirmDialog(null, 
                    "This file already exists. Do you want to overwrite it?");
                if (confirm != JOptionPane.YES_OPTION){
                    return null;
                }
            }
            setNewAccessPath(targetFile.getParent());
            return targetFile;
        }
        return null;
    }
    /**
     * This function appends the first of the given extensions to the file name
     * when the file name does not end with one of them.
     * 
     * @param file, the target file.
     * @param extInfos, extension information.
     */
    private File extCheck(File file, String [] extInfos){
        if(extInfos == null || extInfos.length == 0){
            return file;
        }
        // A sorted copy lets binarySearch work, and the listed first extension is appended. For
        // example, {"xml","phml"} turns "model" into "model.xml". Matching is exact and
        // case-sensitive.
        String[] sorted = extInfos.clone();
        Arrays.sort(sorted);
        if (Arrays.binarySearch(sorted, getExtStr(file.getName())) < 0) {
            file = new File(file.getParent(), file.getName() + "." + extInfos[0]);
        }
        return file;
    }
    /**
     * This function is for get the extension information from the file name.
     * 
     * @param fileName, the file name.
     */
    private String getExtStr(String fileName) {
        // No dot or a trailing dot yields "". For example, "model" and "model." both give "",
        // while "a.b.xml" gives "xml".
        if (fileName.lastIndexOf(".") < 0 || fileName.lastIndexOf(".") == fileName.length() - 1) {
            return "";
        } else {
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        }
    }
    /**
     * This function is for initializing the file chooser.
     * 
     * @param title, dialog title of this dialog.
     */
    private void initFileChooser(String title) {
        fileChooser.setDialogTitle(title);
        // Filters of an earlier dialog are dropped.
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.resetChoosableFileFilters();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // The position is 38.2% of the screen width and height. On a 1920x1080 screen this gives
        // (733, 412).
        int x = (int) (dimension.width * (1 - GOLDEN_SPLIT));
        int y = (int) (dimension.height * (1 - GOLDEN_SPLIT));
        fileChooser.setLocation(x, y);
        fileChooser.setCurrentDirectory(new File(getCurrentDirectoryPath()));
    }
    /**
     * This function is for getting the current directory path.
     * 
     */
    private String getCurrentDirectoryPath() {
    	// Falls back to the working directory when nothing is stored for this operation type.
    	if (null != PropertyOperate.readValue(operationType)) {
    		return PropertyOperate.readValue(operationType);
    	}
        return System.getProperty("user.dir");
    }
    /**
     * This function is for setting the current directory path.
     * 
     * @param path, the directory path.
     * 
     */
    private void setNewAccessPath(String path) {
        // A null parent or an already cleared type records nothing.
        if(!operationType.equals("") && null != path){
        	// InsilicoSim opens are stored under the FLINT_DIR key, so the next FLINT_DIR dialog
        	// starts in that directory.
        	if (operationType.equals(INSILICOSIM_OPEN)) {
        		operationType = FLINT_DIR;
        	}
            PropertyOperate.writeValue(operationType, path);
            // The type is cleared in both branches, so this instance records a directory at most
            // once. Later dialogs from it look up the empty key instead of the original type.
            operationType = "";} else operationType = "";
    }
}
