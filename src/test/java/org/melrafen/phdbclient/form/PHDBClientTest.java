/*
 * Drives the PHDBClient Swing form end to end against the local ModelDbServer and a Garuda hub
 * kept in a temporary folder. The class setup starts the server once and registers two public
 * models as one account. It then builds a single client on the Swing thread, and every test shares
 * that client. Tests reach private widgets by reflection through field, press them with doClick on
 * the event thread, and poll from the test thread for the asynchronous results. close waits for a
 * dialog by title and disposes it, so a flow blocked on that dialog can go on. Since the form and
 * the server data are shared, each test logs in and out on its own and finds its model by a search
 * on its name.
 */
package org.melrafen.phdbclient.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.Gadget;
import modeldb.ModelDbServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrafen.phdbclient.garuda.Communicator;
import org.melrafen.phdbclient.modeldb.ModelDb;
import org.melrafen.phdbclient.modeldb.ModelDbTest;
import org.melrafen.phdbclient.modeldb.PostMyModelApi.Dto.AccessControl;

public class PHDBClientTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The one form under test. It is created in start on the event thread and is then read from
	 * both the test thread and the event thread.
	 */
	static PHDBClient client;
	/**
	 * Folder named by the garuda.hub property. The gadget test writes stream files under it and
	 * reads its responses file.
	 */
	static File hub;

	@BeforeClass
	public static void start() throws Exception {
		ModelDbTest.startServer();
		hub = tmp.newFolder("hub");
		// Set before the form or any backend is created, so that all of them see this folder.
		System.setProperty("garuda.hub", hub.getPath());
		ModelDb db = ModelDb.getInstance();
		// auth returns only after the login has changed the token, so the registrations below run
		// logged in.
		ModelDbTest.auth(db.login("bob", "hunter2"));
		ModelDbTest.register("pancreas.phml", AccessControl.PUBLIC, null);
		ModelDbTest.register("thyroid.phml", AccessControl.PUBLIC, null);
		// Logs out again, so every test starts logged out and picks its own account.
		ModelDbTest.done(db.logout());
		// Swing components are built on the event thread. invokeAndWait also makes sure client is
		// assigned before any test runs.
		SwingUtilities.invokeAndWait(() -> client = new PHDBClient());
	}

	@AfterClass
	public static void stop() throws Exception {
		// Only hides the form. The shared server and its data are not touched here.
		SwingUtilities.invokeAndWait(() -> client.setVisible(false));
	}

	/**
	 * Shorthand for reading a private field of the shared client.
	 */
	static <T> T field(String name) throws Exception {
		return field(client, name);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the owner's own runtime class, so a field declared in
			// a superclass is not found and ends as a RuntimeException.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			// The cast is unchecked, so a wrong T shows up only as a ClassCastException at the
			// caller.
			return (T) f.get(owner);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Waits for the dialog with this title and closes it. */
	static void close(String title) throws Exception {
		// Polls every 50 ms with no limit of its own; only the calling test's timeout ends the
		// wait if the dialog never shows.
		while (true) {
			for (Window w : Window.getWindows()) {
				// The title must match exactly, and a dialog that is no longer showing is passed
				// over.
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					Thread.sleep(200); // a dialog shown off the Swing thread is still settling
					// Disposing on the event thread ends a modal dialog, so the task that opened
					// it and is blocked on it can return.
					SwingUtilities.invokeAndWait(((JDialog) w)::dispose);
					return;
				}
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first search for the first button whose text equals text. It returns null when there
	 * is none, so a wrong label fails later, at the caller, as a NullPointerException.
	 */
	static AbstractButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			// A matching button is returned at once; any other container, including a button that
			// does not match, is searched in turn.
			AbstractButton found = c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) ? (AbstractButton) c
					: c instanceof Container ? button((Container) c, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test(timeout = 30000)
	public void registersInTheUploadWindowAndSendsTheModelToAGadget() throws Exception {
		// Every property change from the peer is queued, so the test can skip events until the
		// load event arrives.
		BlockingQueue<PropertyChangeEvent> received = new LinkedBlockingQueue<PropertyChangeEvent>();
		// A second Garuda backend, named Viewer, takes the part of the gadget that will receive
		// the model.
		GarudaClientBackend peer = new GarudaClientBackend("viewer-id", "Viewer");
		peer.addGarudaChangeListener(received::add);
		peer.initialize();
		// From here on the test runs as the other account, so the uploaded model is that account's
		// own.
		ModelDbTest.auth(ModelDb.getInstance().login("alice", "secret"));
		File model = new File(ModelDbTest.root, "uterus.phml");
		Files.write(model.toPath(), "<is:insilico-model/>".getBytes());
		// A one-element array lets the lambda store the window it creates on the event thread.
		UploadWindow[] window = new UploadWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new UploadWindow(client, "Registration");
			window[0].setUploadFile(model);
		});
		// A chooser opened again and cancelled keeps the chosen file.
		SwingUtilities.invokeLater(button(window[0], "Choose File")::doClick);
		// The chooser is opened with invokeLater because it is modal and would block
		// invokeAndWait. Disposing it acts as Cancel, and the file set above must remain.
		close("Select\u00a0Model File");
		// Upload sends the file kept from setUploadFile. Its result dialog is dismissed so that
		// the flow can go on.
		SwingUtilities.invokeAndWait(button(window[0], "Upload")::doClick);
		close("Upload Model File");

		// Selecting the model's row offers the gadgets that can load it.
		JTable table = field("tbl_ModelDatabase");
		// Blocks until the table lists exactly the one uterus row.
		search("uterus");
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		// The first entry of the second menu is the submenu that lists the gadgets able to load
		// the model. It is filled asynchronously once a row is selected.
		JMenu sendPhml = (JMenu) ((JMenu) client.getJMenuBar().getMenu(1)).getMenuComponent(0);
		// Waits until the last item is the Viewer gadget; other gadgets may be listed before it.
		while (sendPhml.getItemCount() == 0 || !"Viewer".equals(sendPhml.getItem(sendPhml.getItemCount() - 1).getText())) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> sendPhml.getItem(sendPhml.getItemCount() - 1).doClick());
		PropertyChangeEvent loaded = received.poll(10, TimeUnit.SECONDS);
		// Events from the peer that come before the load are skipped until one whose name ends
		// with loadFile.
		while (!loaded.getPropertyName().endsWith("loadFile")) {
			loaded = received.poll(10, TimeUnit.SECONDS);
		}
		// The second property of the load event is the path the gadget got. Its file name is
		// digits, an underscore and the model name, for example 42_uterus.phml.
		String name = new File((String) ((GarudaBackendPropertyChangeEvent) loaded).getSecondProperty()).getName();
		assertTrue(name, name.matches("\\d+_uterus\\.phml"));

		// A later list that no send asked for is only passed on.
		((java.beans.PropertyChangeListener) field(client.getJMenuBar().getMenu(1), "mGotCompatibleGadgetHandler")).propertyChange(
				new PropertyChangeEvent(peer, "jp.sbi.garuda.client.backend.gotSoftwares", null, java.util.Arrays.asList(new Gadget("viewer-id", "Viewer"))));

		// A model the server no longer has is reported, and the window is freed.
		String mid = ((String) table.getValueAt(0, 0)).substring(1); // "*": alice's own
		// Deletes revision 1's properties file from the server's data folder. After that the
		// server no longer knows the model, and the next send fails.
		new File(ModelDbTest.root, "modeldb/models/" + mid + "_1.properties").delete();
		SwingUtilities.invokeAndWait(() -> sendPhml.getItem(sendPhml.getItemCount() - 1).doClick());
		close("Error on downloading model");
		// An empty task queued after the error dialog runs only once the events before it are
		// done, so the progress panel's final state is the one read.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(((JComponent) field("pnl_Progress")).isVisible());
		// Stops the peer and logs out, so the tests that follow start logged out.
		peer.stopBackend();
		ModelDbTest.done(ModelDb.getInstance().logout());
	}

	/** Searches through the form and waits for the one matching row. */
	static JTable search(String name) throws Exception {
		// Runs the search through the form's own text field and button, on the event thread, just
		// as a user would.
		JTable table = field("tbl_ModelDatabase");
		JTextField word = field("txt_Word");
		AbstractButton search = field("btn_Search");
		SwingUtilities.invokeAndWait(() -> {
			word.setText(name);
			search.doClick();
		});
		// Results arrive asynchronously. The loop ends once there is exactly one row and column 1,
		// the model name, equals name.
		while (table.getRowCount() != 1 || !name.equals(table.getValueAt(0, 1))) {
			Thread.sleep(50);
		}
		return table;
	}

	@Test(timeout = 30000)
	public void theLoginDialogLogsInAndSaysSo() throws Exception {
		LoginDialog[] dialog = new LoginDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			// The dialog is built, filled and clicked within one event-thread task.
			dialog[0] = new LoginDialog(client, false);
			((JTextField) field(dialog[0], "jtuser")).setText("alice");
			((JTextField) field(dialog[0], "jtpassword")).setText("secret");
			button(dialog[0], "Login").doClick();
		});
		// The login completes in the background, so the test thread polls until the ModelDb
		// singleton reports it.
		while (!ModelDb.getInstance().isLogined()) {
			Thread.sleep(50);
		}
		// Flushes the event queue, so the dialog has handled the login result before
		// loginsuccessed is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(dialog[0].loginsuccessed());
		ModelDbTest.done(ModelDb.getInstance().logout());
	}

	@Test(timeout = 30000)
	public void theSearchFormListsTheMatchingModels() throws Exception {
		// Column 2 holds the version, "1" for a model registered once in start.
		assertEquals("1", search("thyroid").getValueAt(0, 2));
	}

	/** Saves the selected model as the file that Save As would have chosen. */
	static void saveAs(File saveTo) throws Exception {
		// saveFile is private to MenuFile. Calling it directly skips the Save As file chooser, and
		// the first menu of the bar is used as the MenuFile instance.
		java.lang.reflect.Method saveFile = org.melrafen.phdbclient.menu.MenuFile.class.getDeclaredMethod("saveFile", File.class);
		saveFile.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				// Invoked on the event thread, as a menu action would be.
				saveFile.invoke(client.getJMenuBar().getMenu(0), saveTo);
			} catch (ReflectiveOperationException ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	@Test(timeout = 30000)
	public void saveAsReportsAModelTheServerNoLongerHas() throws Exception {
		JTable table = search("pancreas");
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		// No account is logged in here, so column 0 holds the bare id, without the star that marks
		// the user's own rows.
		String mid = (String) table.getValueAt(0, 0);
		new File(ModelDbTest.root, "modeldb/models/" + mid + "_1.properties").delete();
		File saveTo = new File(ModelDbTest.root, "pancreas-copy.phml");
		saveAs(saveTo);
		close("Error on downloading model");
		// After the failed download, nothing is written to the chosen path.
		assertFalse(saveTo.exists());
	}

	@Test(timeout = 30000)
	public void cancelStopsADownloadAndFreesTheWindow() throws Exception {
		JTable table = search("thyroid");
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		// The HttpServer inside ModelDbServer is reached by reflection, so the test can add its
		// own handler for the download path.
		Field serverField = ModelDbServer.class.getDeclaredField("server");
		serverField.setAccessible(true);
		HttpServer http = (HttpServer) serverField.get(ModelDbTest.server);
		CountDownLatch release = new CountDownLatch(1);
		http.createContext("/files/", ex -> { // the zip is served only after Cancel
			try {
				// This holds every download request until the test counts the latch down, so the
				// download is still running when Cancel is pressed. After that it answers 404.
				release.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		File saveTo = new File(ModelDbTest.root, "thyroid-copy.phml");
		// The finally always releases any blocked handler thread and removes the context, so later
		// downloads no longer go through it.
		try {
			saveAs(saveTo);
			AbstractButton cancel = field("btn_Cancel");
			while (field("mGetModelFileApi") == null) { // known to the window once its start is told
				Thread.sleep(20);
			}
			// invokeLater is used because Cancel shows a modal dialog, which would block
			// invokeAndWait.
			SwingUtilities.invokeLater(cancel::doClick);
			close("Download cancelled");
			// Flushes the queue, so the work that frees the window after Cancel has run before the
			// checks.
			SwingUtilities.invokeAndWait(() -> { });
		} finally {
			release.countDown();
			http.removeContext("/files/");
		}
		// After Cancel the progress panel is hidden, the Download button and the first File item
		// are enabled again, and no file is written.
		assertFalse(((JComponent) field("pnl_Progress")).isVisible());
		assertTrue(((JComponent) field("btn_Download")).isEnabled());
		assertTrue(client.getJMenuBar().getMenu(0).getItem(0).isEnabled());
		assertFalse(saveTo.exists());
	}

	@Test(timeout = 30000)
	public void aLoggedOutClientRefusesFilesAndStreamsFromGadgets() throws Exception {
		// The client must be logged out for the refusals checked here.
		ModelDbTest.done(ModelDb.getInstance().logout());
		GarudaClientBackend peer = new GarudaClientBackend("peer-id", "Peer");
		peer.initialize();
		// The peer sends a file to the client's gadget id. The logged-out client answers with a
		// dialog titled ERROR.
		peer.sentFileToGadget(new Gadget(Communicator.GADGET_ID, Communicator.NAME), tmp.newFile("sent.phml"));
		close("ERROR");
		// A file placed in the hub's stream folder for this gadget and sender arrives as a stream
		// from the peer.
		File stream = new File(hub, "gadgets/" + Communicator.GADGET_ID + "/stream/peer-id/s.phml");
		stream.getParentFile().mkdirs();
		Files.write(stream.toPath(), "<x/>".getBytes());
		File responses = new File(hub, "responses");
		String refused = Communicator.GADGET_ID + " -> peer-id: false\n";
		String text = "";
		// indexOf equals lastIndexOf both when the line is missing (-1 on both sides) and when it
		// appears once. So the loop ends only when the refusal line is in the file at least twice.
		while (text.indexOf(refused) == text.lastIndexOf(refused)) {
			Thread.sleep(50);
			text = responses.exists() ? new String(Files.readAllBytes(responses.toPath())) : "";
		}
		// The first response to the peer is an accepting one, and a refusal follows it at once.
		assertTrue(text.startsWith(Communicator.GADGET_ID + " -> peer-id: true\n" + refused));
		peer.stopBackend();
	}
}
