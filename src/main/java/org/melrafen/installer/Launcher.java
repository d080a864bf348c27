/*
 * Starts the installer by logging the OS name, version and architecture, then refuses to go on
 * unless some network interface other than loopback is up. It then applies command-line flags and
 * logging settings and queues the installer window on the Swing event thread. Any exception on
 * this path is logged and shown in an error dialog.
 */
package org.melrafen.installer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.melrafen.modeleditor.logger.Log;
import org.melrafen.installer.properties.SystemProperty;

public class Launcher {
	private static final String D_TAG = "Launcher";

	private static MelraFenInstaller app;
	private static Process runRoot;

	public static void main(String[] args) {

		try {
			Log.setLevel(8);
			
			// System information
			Log.d(D_TAG, System.getProperty("os.version"));
			Log.d(D_TAG, System.getProperty("os.name"));
			Log.d(D_TAG, System.getProperty("os.arch"));

			// check network enabled
			if (!isNetworkEnabled()) {
				// Thrown only to reach the catch below, where its message becomes the dialog text.
				throw new Exception("This computer must be connected to the Internet.");
			}
			
			// System initialize
			initialize(args);

			// Starting application.
			start(args);
			
		} catch (Exception ex) {
			Log.e(D_TAG, ex.getMessage(), ex);
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private static void initialize(String[] args) throws Exception {
		// -- SYSTEM ENVIRONMENT
		// Set SystemProperty value
		SystemProperty.initialize();

		// check arguments
		for (int i=0; i < args.length; i++) {
			String arg = args[i];
			// Only arguments starting with -- are looked at and unknown ones are ignored, so --log
			// and --development work in any order.
			if (arg.startsWith("--", 0)) {
				if ("--development".equals(arg)) {
					SystemProperty.setEnvDevelopment(true);
				} else if ("--log".equals(arg)) {
					SystemProperty.setLoggingEnabled(true);
				}
			}
		}
		
		// -- LOGGING
		if (SystemProperty.isLoggingEnabled()) {
			// The log file is relative to the working directory and is deleted and recreated, so
			// each run begins with an empty log.
			File logFile = new File("pd-installer.log");
			if (logFile.exists()) {
				logFile.delete();
			}
			System.out.println(logFile.getAbsoluteFile());
			logFile.createNewFile();
			Log.initialize(logFile, true);
		} else {
			// discard all console output
			PrintStream nullStream = new PrintStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
				}
			});
			System.setOut(nullStream);
			System.setErr(nullStream);
		}
		
		
		// OS specific properties
		if (SystemProperty.isMacOS()) {
			// These are set here, before start builds the installer frame.
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", "MelraFen Installer");
		} else if (SystemProperty.isWinOS()) {
			
		}
	}
	
	/**
	 * check network enabled
	 * @return true if a non-loopback network interface is up, false otherwise
	 */
	private static boolean isNetworkEnabled() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// Returns on the first interface that is up and not loopback; a SocketException while
			// listing interfaces counts as no network.
			while (interfaces.hasMoreElements()) {
				NetworkInterface nif = interfaces.nextElement();
				if (nif.isUp() && !nif.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException ex) {
			// not defined interfaces
		}
		return false;
	}

	private static void start(String[] args) throws RuntimeException {
		// Starting application.
		SwingUtilities.invokeLater(new MelraFenInstaller());
	}

}
