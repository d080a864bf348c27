/*
 * Wraps a file that must have the CSV extension and offers ISD as its only conversion, which
 * writeAsIsd hands to ConvertTool along with a progress model.
 */
package org.melrafen.tsdata.converter.file;

import java.io.File;
import java.io.IOException;

import javax.swing.BoundedRangeModel;

import org.melrafen.tsdata.converter.deal.ConvertTool;

/**
 * A CSV file, converted to ISD by ConvertTool. Any other file is refused.
 */
public class Csv extends ConverterObject {

	public Csv(File f) {
		super(f);
	}

	@Override
	protected void validate() throws IllegalArgumentException {
		// The base checks run first; then the lower-cased name must end in the CSV extension, or
		// IllegalArgumentException is thrown.
		super.validate();
		if (!getName().toLowerCase().endsWith(FileType.CSV.getExtension())) {
			throw new IllegalArgumentException(getName() + " is not a CSV file.");
		}
	}

	@Override
	public FileType getFileType() {
		return FileType.CSV;
	}

	@Override
	public FileType[] getConvertableFileTypes() {
		return new FileType[] { FileType.ISD };
	}

	@Override
	public void writeAsIsd(File saveFile, BoundedRangeModel progress) throws IOException {
		ConvertTool.csv_2_isd(this, saveFile, progress);
	}
}
