/*
 * Tests the installer end to end against a local HTTP server. setUp points user.home at a
 * temporary folder, initializes SystemProperty and takes its private Properties by reflection,
 * then starts a server that logs every request URI and serves PACKAGE only at /el7.x86_64.rpm. The
 * tracker endpoint is aimed at the same server, so tracking GETs also land in requests. The tests
 * share this static state: each clears requests before it acts, while melrafen.url and os.version
 * are changed in place and never restored.
 */
package org.melrafen.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.platform.commons.Gadget;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrafen.googleanalytics.GoogleAnalyticsTracker;
import org.melrafen.installer.exception.InitializationException;
import org.melrafen.installer.garuda.Communicator;
import org.melrafen.installer.properties.SystemProperty;
import org.melrafen.installer.thread.Downloader;

import com.sun.net.httpserver.HttpServer;

public class InstallerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Properties properties;
	private static final byte[] PACKAGE = new byte[50000];
	private static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private static String local;

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before initialize, so SystemProperty sees the temporary folder as the home folder.
		System.setProperty("user.home", tmp.getRoot().getPath());
		try {
			SystemProperty.initialize();
		} catch (InitializationException ex) {
			// not a RedHat-like host: the properties are loaded all the same
		}
		// Reads the private static field named mProperty; if that field is renamed, setUp fails
		// with NoSuchFieldException.
		Field field = SystemProperty.class.getDeclaredField("mProperty");
		field.setAccessible(true);
		properties = (Properties) field.get(null);

		// Port 0 lets the system pick a free port, which is read back below to build local.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			boolean found = exchange.getRequestURI().getPath().equals("/el7.x86_64.rpm");
			// A length of -1 tells the server no body follows, so the 404 carries none; the 200
			// sends exactly the 50000 bytes.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? PACKAGE.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) {
					out.write(PACKAGE);
				}
			}
		});
		server.start();
		local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("googleanalytics.endpoint", local + "__utm.gif");
	}

	/**
	 * Fakes os.name and os.version for the one getDownloadUrl call only; finally restores them
	 * even when that call throws.
	 */
	private static String downloadUrl(String osName, String osVersion) {
		String name = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		try {
			System.setProperty("os.name", osName);
			System.setProperty("os.version", osVersion);
			return SystemProperty.getDownloadUrl();
		} finally {
			System.setProperty("os.name", name);
			System.setProperty("os.version", version);
		}
	}

	@Test
	public void downloadUrlFollowsTheOsAndIsNullWithoutAKey() {
		String base = properties.getProperty("melrafen.url");
		assertTrue(base.endsWith("/"));
		// The expectations tie a version to the package of its leading components: 10.7.5 maps to
		// osx10.7 and 6.4 to el6, while 10.15 and 4.9 have no key and give null.
		assertEquals(base + "osx10.7.dmg", downloadUrl("Mac OS X", "10.7.5"));
		assertNull(downloadUrl("Mac OS X", "10.15"));
		assertEquals(base + "win.exe", downloadUrl("Windows 7", "6.1"));
		assertEquals(base + "el6.x86_64.rpm", downloadUrl("Linux", "6.4"));
		assertNull(downloadUrl("Linux", "4.9"));
	}

	@Test(timeout = 20000)
	public void theTrackerSendsOneEventGet() throws Exception {
		requests.clear();
		new GoogleAnalyticsTracker("UA-1-2").trackEvent("Installer", "MelraFen", "install el7");
		// poll gives null after 10 seconds without a request, and the checks that follow then
		// fail.
		String request = requests.poll(10, TimeUnit.SECONDS);
		assertTrue(request, request.startsWith("/__utm.gif?utmwv=4.4sh&utmn="));
		// The label's space arrives as '+', and category, action and label are joined by '*'
		// inside utme.
		assertTrue(request, request.contains("&utmac=UA-1-2&") && request.endsWith("&utme=5(Installer*MelraFen*install+el7)(0)"));
	}

	@Test(timeout = 20000)
	@SuppressWarnings("unchecked")
	public void downloadsThePackageAndHandsItToTheInstaller() throws Exception {
		// With melrafen.url on the local server and os.version 7.9, the package is expected at
		// /el7.x86_64.rpm, the one path the server answers with 200.
		properties.setProperty("melrafen.url", local);
		System.setProperty("os.version", "7.9");
		requests.clear();
		BlockingQueue<PropertyChangeEvent> events = new LinkedBlockingQueue<PropertyChangeEvent>();
		Downloader downloader = new Downloader();
		downloader.addPropertyChangeListener(events::add);
		downloader.setTrackEnabled(true);
		downloader.start();
		int received = 0;
		String downloaded = null;
		PropertyChangeEvent evt;
		// Events are read until INSTALLATION_FINISH; a 10-second gap makes poll return null and
		// the loop throw.
		while (!(evt = events.poll(10, TimeUnit.SECONDS)).getPropertyName().equals(Downloader.PROPERTY_INSTALLATION_FINISH)) {
			if (evt.getPropertyName().equals(Downloader.PROPERTY_CONNECTION_ESTABLISH)) {
				assertEquals(PACKAGE.length, ((Map<String, Object>) evt.getNewValue()).get("content-length"));
			} else if (evt.getPropertyName().equals(Downloader.PROPERTY_RECEIVED_PROGRESS)) {
				// The progress values are summed and must reach 50000, so each event carries the
				// bytes received since the previous one, not a running total.
				received += (Integer) ((Map<String, Object>) evt.getNewValue()).get("progress");
			} else if (evt.getPropertyName().equals(Downloader.PROPERTY_CONNECTION_CLOSE)) {
				// CONNECTION_CLOSE carries the path of the saved file, which is read back below
				// and compared byte for byte.
				downloaded = (String) evt.getNewValue();
			}
		}
		assertEquals(PACKAGE.length, received);
		assertArrayEquals(PACKAGE, Files.readAllBytes(new File(downloaded).toPath()));
		assertTrue(requests.contains("/el7.x86_64.rpm"));
		assertTrue(downloader.isDone());
	}

	/**
	 * Depth-first search for the first button whose text matches exactly; null if none does.
	 */
	private static AbstractButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Checks every 100 ms, with no limit, for a showing dialog with this title; only the test's
	 * timeout ends the wait.
	 */
	private static JDialog dialog(String title) throws InterruptedException {
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
	}

	@Test(timeout = 30000)
	public void theWizardGoesWelcomeDownloadCloseAndAnswersGaruda() throws Exception {
		// Nothing is expected to answer on port 1 of the loopback address, which sends the
		// download into its error path.
		properties.setProperty("melrafen.url", "http://127.0.0.1:1/");
		System.setProperty("os.version", "7.9");
		File hub = tmp.newFolder("hub");
		System.setProperty("garuda.hub", hub.getPath());
		// A one-element array lets the lambda hand back the window it creates on the event thread.
		MelraFenInstaller[] installer = new MelraFenInstaller[1];
		SwingUtilities.invokeAndWait(() -> (installer[0] = new MelraFenInstaller()).setVisible(true));
		AbstractButton next = button(installer[0], "Next >");
		assertEquals(MelraFenInstaller.WINDOW_WELCOME, installer[0].getActivatedCardComponent().getName());
		assertTrue(next.isVisible() && button(installer[0], "Cancel").isVisible());
		assertFalse(button(installer[0], "< Back").isVisible() || button(installer[0], "Close").isVisible());
		// The splash beside the cards leaves them the 580 px that the download page is laid out for.
		Container cards = installer[0].getActivatedCardComponent().getParent();
		assertTrue(cards.getWidth() >= 580 && cards.getX() + cards.getWidth() <= cards.getParent().getWidth());

		GarudaClientBackend peer = new GarudaClientBackend("peer-id", "Peer");
		peer.initialize();
		// The peer's file is sent before the dialogs are driven; its answer is checked at the end
		// by waiting for hub/responses.
		peer.sentFileToGadget(new Gadget(Communicator.GADGET_ID, Communicator.NAME), tmp.newFile("hello.txt"));

		// Quitting asks first; No goes on.
		SwingUtilities.invokeLater(() -> installer[0].dispatchEvent(new WindowEvent(installer[0], WindowEvent.WINDOW_CLOSING)));
		AbstractButton no = button(dialog("MelraFen Installer"), "No");
		SwingUtilities.invokeAndWait(no::doClick);
		assertTrue(installer[0].isDisplayable());

		// The download of an unreachable address fails: the error is shown, then the Close page.
		SwingUtilities.invokeLater(next::doClick);
		AbstractButton ok = button(dialog("ERROR"), "OK");
		SwingUtilities.invokeAndWait(ok::doClick);
		// An empty task queued after the click runs only after the events the click caused, so the
		// card switch is complete before the checks.
		SwingUtilities.invokeAndWait(() -> { });
		Container close = (Container) installer[0].getActivatedCardComponent();
		assertEquals(MelraFenInstaller.WINDOW_CLOSE, close.getName());
		assertTrue(button(installer[0], "Close").isVisible() && !next.isVisible());
		boolean errorTitle = false;
		for (Component c : close.getComponents()) {
			errorTitle |= c instanceof JLabel && "Error Occurred".equals(((JLabel) c).getText());
		}
		assertTrue(errorTitle);
		assertFalse(((org.melrafen.installer.form.ClosePane) close).isLaunchAfterInstallation());

		File responses = new File(hub, "responses");
		// Polls with no limit for the response file; the test's timeout bounds the wait.
		while (!responses.exists()) {
			Thread.sleep(100);
		}
		assertEquals(Communicator.GADGET_ID + " -> peer-id: true\n", new String(Files.readAllBytes(responses.toPath())));
		peer.stopBackend();
	}
}
