/*
 * Wraps a readable regular file so it can be written to a destination, with progress reported
 * through a BoundedRangeModel. factory tries Csv first and then Isd, and keeps the first whose
 * constructor throws nothing. Construction runs validate, so an object only exists for a file that
 * existed and was readable at that moment. Callers pick a target with setConversionFileType and
 * then call convert, which sends the write to writeAsIsd or writeAsCsv.
 */
package org.melrafen.tsdata.converter.file;

import java.io.File;
import java.io.IOException;

import javax.swing.BoundedRangeModel;

public class ConverterObject extends File {

	public enum FileType {
		ISD, CSV, XML, UNKNOWN;

		/**
		 * XML and UNKNOWN fall to the default branch and get an empty extension.
		 */
		public String getExtension() {
			switch (this) {
			case ISD:
				return ".isd";
			case CSV:
				return ".csv";
			default:
				return "";
			}
		}
	}

	/**
	 * Order decides the result: a file accepted by both constructors becomes a Csv. Exceptions
	 * from both are swallowed, and null means neither accepted the file, so callers must check for
	 * it.
	 */
	public static ConverterObject factory(File f) {
		try {
			return new Csv(f);
		} catch (Exception ex) {
		}
		try {
			return new Isd(f);
		} catch (Exception ex) {
		}

		return null;
	}

	protected FileType conversionFileType = FileType.UNKNOWN;

	public ConverterObject(File f) {
		super(f.getParent(), f.getName());
		validate();
	}

	/**
	 * Runs inside the base constructor, so an override executes before the subclass's own field
	 * initializers have run.
	 */
	protected void validate() throws IllegalArgumentException {
		if (!exists() || !isFile() || !canRead()) {
			final String msg = getName() + " does not exist or do not have permission";
			throw new IllegalArgumentException(msg);
		}

		if (!isFile()) {
			final String msg = getName() + " is not a regular file.";
			throw new IllegalArgumentException(msg);
		}
		return;
	}

	public String getBaseName() {
		return FileUtility.removeExtension(getName());
	}

	public FileType getFileType() {
		return FileType.UNKNOWN;
	}

	/**
	 * While the write runs, progress is flagged as adjusting. For UNKNOWN or XML nothing is
	 * written, an error is printed and progress stays at 0.
	 */
	public void convert(File saveFile, BoundedRangeModel progress) throws IOException {

		progress.setValueIsAdjusting(true);
		progress.setValue(0);

		switch (getConversionFileType()) {
		case ISD:
			writeAsIsd(saveFile, progress);
			break;
		case CSV:
			writeAsCsv(saveFile, progress);
			break;
		default:
			System.err.println("error: unknown convertion file format");
			break;
		}

		progress.setValueIsAdjusting(false);
	}

	public void writeAsCsv(File saveFile, BoundedRangeModel progress) throws IOException {
		FileUtility.copyFile(this, saveFile);
		progress.setValue(100);
	}

	/**
	 * Default implementation copies the file unchanged.
	 * 
	 * @param saveFile
	 * @param progress
	 * @throws IOException
	 */
	public void writeAsIsd(File saveFile, BoundedRangeModel progress) throws IOException {
		FileUtility.copyFile(this, saveFile);
		progress.setValue(100);
	}

	public FileType[] getConvertableFileTypes() {
		return new FileType[0];
	}

	public void setConversionFileType(FileType fileType) {
		this.conversionFileType = fileType;
	}

	public FileType getConversionFileType() {
		return this.conversionFileType;
	}
}
