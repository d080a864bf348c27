/*
 * Starts the XML viewer. main hands the command-line arguments to SystemProperty, then on the
 * Swing event thread builds a Launcher, whose constructor creates the XmlViewerFrame and whose run
 * shows it.
 */
package org.melrafen.modeleditor.xmlviewer;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.melrafen.modeleditor.preferences.SystemProperty;
import org.melrafen.modeleditor.xmlviewer.form.XmlViewerFrame;

/**
 * A launcher class
 */
public final class Launcher implements Runnable {

	/**
	 * Main Frame
	 */
	private XmlViewerFrame mainFrame = null;

	public static void main(final String[] args) throws IOException {
		// Runs before any Swing work, so the frame sees the settings.
		SystemProperty.init(args);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Launcher().run();
			}
		});
	}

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
		mainFrame.setVisible(true);
	}
}
