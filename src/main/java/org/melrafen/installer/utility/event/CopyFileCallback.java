/*
 * Called after each file copy with the copied file's absolute path and size.
 */
package org.melrafen.installer.utility.event;

public interface CopyFileCallback {
	void onCallback(String filePath, long size);
}
