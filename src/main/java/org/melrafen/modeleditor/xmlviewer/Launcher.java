package org.melrafen.modeleditor.xmlviewer;

import org.melrafen.modeleditor.xmlviewer.form.XmlViewerFrame;

/**
 * A launcher class
 */
public final class Launcher implements Runnable {

	/**
	 * Main Frame
	 */
	private XmlViewerFrame mainFrame = null;

	/**
	 * Constructor
	 */
	public Launcher() {
		mainFrame = new XmlViewerFrame();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Showing the frame is left to run(), so the frame appears on whichever thread runs this
		// Runnable, not on the constructing thread.
		mainFrame.setVisible(true);
	}
}
