package org.melrafen.installer.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.melrafen.installer.utility.event.CopyFileCallback;

/**
 * This is a helper class for handling file system and manipulation.
 */
public class FileUtils {
	
	private FileUtils() {
		
	}
	
	/**
	 * Returns the number of files in a directory include sub
	 * directories.
	 */
	public static int numberOfFilesInDirectory(String directory) {
		File d = new File(directory);
		return numberOfFilesInDirectory(d);
	}
	
	/**
	 * Returns the number of files in a directory include sub
	 * directories.
	 */
	public static int numberOfFilesInDirectory(File directory) {
		int count = 0;
		
		if(directory == null) {
			return 0;
		}
		
		// listFiles returns null when the path is not a readable directory, so such input counts
		// as zero.
		File[] files = directory.listFiles();
		if(files == null) {
			return 0;
		}
		
		// Only regular files are counted; directories add nothing themselves.
		for(File f : files) {
			 if(f.exists()) {
				 if(f.isDirectory()) {
					 count += numberOfFilesInDirectory(f);
				 } else if (f.isFile()) {
					 count++;
				 }
			 }
		}
		
		return count;
	}
	
	/**
	 * Copies a file or a directory to target.
	 */
	public static void copy(String from, String to) throws IOException {
		copy(from, to, null);
	}
	
	/**
	 * Copies a file or a directory to target.
	 */
	public static void copy(File from, File to) throws IOException {
		copy(from, to, null);
	}
	
	/**
	 * Copies a file or a directory to target.
	 */
	public static void copy(String from, String to, CopyFileCallback callback) throws IOException {
		File fromFile = new File(from);
		File toFile = new File(to);

		copy(fromFile, toFile, callback);
	}

	/**
	 * Copies a file or a directory to target.
	 */
	public static void copy(File from, File to, CopyFileCallback callback) throws IOException {
		// Anything that is not a regular file, including a missing path, is treated as a
		// directory.
		if(from.isFile()) {
			copyFile(from, to, callback);
		} else {
			copyDirectory(from, to, callback);
		}
	}
	
	/*
	* Create a new directory in 'to' and copy files from
	* 'from' to the created directory.
	*/
	public static void copyDirectory(File dirFrom, File dirTo, CopyFileCallback callback) throws IOException {   
		File[] fromFile = dirFrom.listFiles();

		// The copy lands in a new subdirectory named after the source, e.g. copying "a/src" into
		// "b" fills "b/src".
		dirTo = new File(dirTo.getPath() + File.separator + dirFrom.getName());
		dirTo.mkdir();

		if (fromFile != null) {
		    for (File f : fromFile) {
		        if (f.isFile()) {
		            copyFile(f, dirTo, callback);
		        } else {
		        	copyDirectory(f, dirTo, callback);
		        }
		    }
		}
	}
	
	/*
	 * Invoke this method when you are ready to override an existing file.
	 */
	public static void copyFile(File file, File dir, CopyFileCallback callback) throws IOException {
		// dir is the destination directory, not the target path; the copy keeps the source file
		// name.
		File target = new File(dir.getPath() + File.separator + file.getName());
		FileChannel channelFrom = null;
	    FileChannel channelTo = null;

	    try {
	        if (!target.exists()) {
	            target.createNewFile();
	        }
	    
	        channelFrom = new FileInputStream(file).getChannel();
	        // Opening the output stream truncates an existing target, so its content is
	        // overwritten.
	        channelTo = new FileOutputStream(target).getChannel();
	        for (long position = 0; position < channelFrom.size();) {
	            position += channelFrom.transferTo(position, channelFrom.size() - position, channelTo);
	        }
	        target.setReadable(file.canRead());
	        target.setWritable(file.canWrite());
	        target.setExecutable(file.canExecute());
	        
	        //Perform callback when available
	        String filePath = target.getAbsolutePath();
	        long fileSize = target.length();
	        if(callback != null) {
	        	callback.onCallback(filePath, fileSize);
	        }
	    } finally {
	        if (channelFrom != null) {
	            channelFrom.close();
	        }
	        if (channelTo != null) {
	            channelTo.close();
	        }
	    }
	}
	
	/**
	 * The default of -1 checks only parent and its direct children.
	 */
	public static List<File> find(File parent, String fileName) {
		return find(parent, fileName, -1);
	}
	
	public static List<File> find(File parent, String fileName, int maxLayer) {
		List<File> targets = new ArrayList<>();
		int layer = 0;
		if(parent.getName().equals(fileName)) {
			targets.add(parent);
		}
		File[] children = parent.listFiles(); // null for a file or a folder that cannot be read
		if(children != null) {
			for(File child : children) {
				find(targets, child, fileName, layer, maxLayer);
			}
		}
		return targets;
	}
	
	private static void find(List<File> out, File parent, String fileName, int layer, int maxLayer) {
		if(parent.getName().equals(fileName)) {
			out.add(parent);
		}
		// Each call descends one level; maxLayer 1 reaches grandchildren, while 0 and negative
		// values stop at children.
		layer++;
		if(layer > maxLayer) {
			return;
		}
		File[] children = parent.listFiles(); // null for a file or a folder that cannot be read
		if(children != null) {
			for(File child : children) {
				find(out, child, fileName, layer, maxLayer);
			}
		}
	}
	
}
