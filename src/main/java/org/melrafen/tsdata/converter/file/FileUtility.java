/*
 * Thin wrappers over Commons IO for removing extensions and copying files, plus a helper that
 * makes temporary directories.
 */
package org.melrafen.tsdata.converter.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class FileUtility {

	private FileUtility() {
	}

	public static String removeExtension(String fileName) {
		return FilenameUtils.removeExtension(fileName);
	}

	public static void copyFile(File src, File dest) throws IOException {
		FileUtils.copyFile(src, dest);
	}

	/**
	 * Makes a new empty directory in the system's temporary folder.
	 */
	public static File createTempDirectory(String prefix, String suffix) throws IOException {
		// createTempFile picks a new unique name and creates an empty file under it. Deleting that
		// file and making a directory under the same name gives the directory; if either step
		// fails, an IOException is thrown.
		File dir = File.createTempFile(prefix, suffix);
		if (!dir.delete() || !dir.mkdir()) {
			throw new IOException("Could not create the temporary directory " + dir);
		}
		return dir;
	}
}
