// Stand-in for the Garuda host platform (no registry serves it): see README, stubs/garuda.
package jp.sbi.garuda.platform.commons;

public class FileFormat {
	private final String fileExtension;

	public FileFormat(String fileType, String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getFileExtension() {
		return fileExtension;
	}
}
