/*
 * File-open dialog that lets the user pick only files matching the given extensions. It returns
 * the chosen file only when it exists; on cancel, a missing file or no extensions it returns null.
 */
package org.melrafen.modeleditor.xmlviewer.model;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileChooser extends JFileChooser {

	public FileChooser() {
		super();
	}

	public File showOpenDialog(Component parent, String title,
			List<String> extensions) {
		FileNameExtensionFilter filter = null;

		// Null or empty extensions skip the dialog and return null without showing anything.
		if (extensions != null && extensions.size() > 0) {
			filter = new FileNameExtensionFilter("xml file",
					extensions.toArray(new String[0]));
			setAcceptAllFileFilterUsed(false);
			addChoosableFileFilter(filter);
			int result = showOpenDialog(parent);
			if (result != JFileChooser.APPROVE_OPTION) {
				return null;
			} else {
				File targetFile = getSelectedFile();
				if (targetFile.exists()) {
					return targetFile;
				} else {
					// The user can type a name that does not exist; a warning is shown and null is
					// returned.
					String msg = targetFile.getName() + "\nFile does not exist.";
					JOptionPane.showMessageDialog(null, msg, title,
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		return null;
	}
}
