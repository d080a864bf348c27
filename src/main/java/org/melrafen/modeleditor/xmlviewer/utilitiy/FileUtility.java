/*
 * Static helpers for files and streams: read a stream into a string, copy a stream into a new
 * temporary file, take a name's suffix, copy one file to another, and tell PHML from SBML by
 * parsing the XML content. getFileType hands the file to the private SAX handler FileTypeDetector.
 * The handler records the type at the first matching element and throws BreakException to stop
 * parsing early; detect turns that exception into the result and every other failure into an empty
 * string.
 */
package org.melrafen.modeleditor.xmlviewer.utilitiy;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileUtility {

	private FileUtility() {
	}

	/**
	 * Buffer size used by readStream and createTmpFile.
	 */
	private static final int SIZE_OF_READ_AT_ONCE = 1024;

	public static String readStream(InputStream is) throws IOException {
		byte[] buf = new byte[SIZE_OF_READ_AT_ONCE];
		int readSize = 0;
		ByteArrayOutputStream retval = new ByteArrayOutputStream();
		// Reads until -1, then decodes all bytes at once with the platform default charset, so a
		// character split between two reads stays whole.
		while ((readSize = is.read(buf, 0, buf.length)) >= 0) {
			retval.write(buf, 0, readSize);
		}
		return new String(retval.toByteArray());
	}

	static public File createTmpFile(InputStream stream) throws IOException {
		return createTmpFile(stream, "", "tmp");
	}

	public static File createTmpFile(InputStream stream, String extension) throws IOException {
		return createTmpFile(stream, "", extension);
	}

	public static File createTmpFile(InputStream stream, String identifier, String extension)
			throws IOException {
		BufferedOutputStream out = null;
		try {
			long time = System.currentTimeMillis();
			File tmpFile;
			// The extension is passed as the temp file's suffix as it is, so it needs its own dot
			// for a dotted name. Adding the time keeps the prefix at least three characters long
			// even when the identifier is empty.
			tmpFile = File.createTempFile(identifier + time, extension);
			out = new BufferedOutputStream(new FileOutputStream(tmpFile));
			byte[] buf = new byte[SIZE_OF_READ_AT_ONCE];
			int readSize;
			// Copies until the stream reports end; the stream itself is left open for the caller.
			while ((readSize = stream.read(buf)) >= 0) {
				out.write(buf, 0, readSize);
			}
			return tmpFile;
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				// Closing flushes the buffered bytes into the file before it is returned.
				if (out != null)
					out.close();
			} catch (IOException ex) {
				throw ex;
			}
		}
	}

	public static String getSuffix(String filename) {
		// Takes the text after the last dot: "model.v2.xml" gives "xml", "README" gives "", and
		// "name." gives "".
		int lastDotPosition = filename.lastIndexOf(".");
		if (lastDotPosition != -1)
			return filename.substring(lastDotPosition + 1);
		else
			return "";
	}

	public static String getFileExtension(File file) {
		// A directory gives "" even if its name contains a dot.
		if (file.isDirectory())
			return "";
		String filename = file.getName();
		return getSuffix(filename);
	}

	public static String getFileType(File file) {
		// The type comes from the XML content, not from the file name.
		FileTypeDetector detector = new FileTypeDetector();
		return detector.detect(file);
	}

	// probably you don't have to use this function.
	// copying file is usually unnecessary. it's better to copy reference instead
	// of file.
	public static void copy(File fromfile, File tofile) throws FileNotFoundException, IOException {
		FileInputStream in = null;
		FileOutputStream out = null;
		// A file copied onto itself is left as it is; opening the output would truncate it.
		if (fromfile.getCanonicalFile().equals(tofile.getCanonicalFile()))
			return;
		try {
			in = new FileInputStream(fromfile);
			out = new FileOutputStream(tofile);
			FileChannel inChannel = in.getChannel();
			FileChannel outChannel = out.getChannel();
			// Copies inChannel.size() bytes, starting at offset 0, into the output channel.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * SAX handler that ends parsing at the first recognized element, so large documents are not
	 * read in full.
	 */
	private static class FileTypeDetector extends DefaultHandler {
		private final static String NAMESPACE_URI_PHML = "http://www.physiome.jp/ns/insilicoml";
		private String mFileType;
		private final SAXParserFactory mFactory;

		public FileTypeDetector() {
			mFactory = SAXParserFactory.newInstance();
			mFactory.setNamespaceAware(true);
			mFactory.setValidating(false);
			// external entities and DTDs are not needed to detect the file type
			try {
				mFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				mFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ex) {
				// the parser does not support these features
			} catch (SAXException ex) {
				// the parser does not support these features
			}
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName,
				Attributes attrs) throws BreakException {
			// An element named "insilico-model", or any element in the PHML namespace, means
			// "phml", and an element named "sbml" means "sbml". Other elements let parsing go on
			// to the next one.
			if (localName.equals("insilico-model") || namespaceURI.equals(NAMESPACE_URI_PHML)) {
				mFileType = "phml";
				throw new BreakException();
			} else if (localName.equals("sbml")) {
				mFileType = "sbml";
				throw new BreakException();
			}
		}

		public String detect(File file) {
			try {
				// Reset before each parse so a detector can be reused.
				mFileType = "";
				SAXParser parser = mFactory.newSAXParser();
				parser.parse(file, this);
				// Parsing reached the end without a matching element.
				return "";
			} catch (BreakException ex) {
				return mFileType;
			} catch (ParserConfigurationException ex) {
				return "";
			} catch (SAXException ex) {
				return "";
			} catch (IOException ex) {
				return "";
			}
		}
	}

	/**
	 * Signals only that a type was found; it carries no message.
	 */
	private static class BreakException extends SAXException {
		public BreakException() {
		}
	}
}
