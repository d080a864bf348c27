/*
 * Wraps a file that must have the ISD extension and offers CSV as its only conversion, which
 * writeAsCsv hands to ConvertTool along with a progress model.
 */
package org.melrafen.tsdata.converter.file;

import java.io.File;
import java.io.IOException;

import javax.swing.BoundedRangeModel;

import org.melrafen.tsdata.converter.deal.ConvertTool;

/**
 * A ISD file, converted to CSV by ConvertTool. Any other file is refused.
 */
public class Isd extends ConverterObject {

	public Isd(File f) {
		super(f);
	}

	@Override
	protected void validate() throws IllegalArgumentException {
		super.validate();
		// The base checks run first; the name is lower-cased before the suffix test, and a
		// mismatch throws IllegalArgumentException.
		if (!getName().toLowerCase().endsWith(FileType.ISD.getExtension())) {
			throw new IllegalArgumentException(getName() + " is not a ISD file.");
		}
	}

	@Override
	public FileType getFileType() {
		return FileType.ISD;
	}

	@Override
	public FileType[] getConvertableFileTypes() {
		return new FileType[] { FileType.CSV };
	}

	@Override
	public void writeAsCsv(File saveFile, BoundedRangeModel progress) throws IOException {
		ConvertTool.isd_2_csv(this, saveFile, progress);
	}
}
