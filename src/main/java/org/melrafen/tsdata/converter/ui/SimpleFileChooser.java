/*
 * Wraps one multi-selection JFileChooser and adds a filter for each extension and description
 * pair, matching file names by suffix regardless of case.
 */
package org.melrafen.tsdata.converter.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser with one filter a file extension, taking several files at once.
 */
public class SimpleFileChooser {
	private JFileChooser fileChooser = new JFileChooser();

	public SimpleFileChooser(String[] extensions, String[] descriptions) {
		fileChooser.setMultiSelectionEnabled(true);
		// descriptions is read with the same index, so it must be at least as long as extensions.
		for (int i = 0; i < extensions.length; i++) {
			final String extension = extensions[i].toLowerCase();
			final String description = descriptions[i];
			fileChooser.addChoosableFileFilter(new FileFilter() {
				@Override
				public boolean accept(File f) {
					// Directories always pass, so the user can still browse into them.
					return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
				}

				@Override
				public String getDescription() {
					return description;
				}
			});
		}
	}

	public JFileChooser get_file_chooser() {
		return fileChooser;
	}
}
