package org.melrafen.phdbclient.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.platform.commons.Gadget;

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

	static PHDBClient client;
	static File hub;

	@BeforeClass
	public static void start() throws Exception {
		ModelDbTest.startServer();
		hub = tmp.newFolder("hub");
		System.setProperty("garuda.hub", hub.getPath());
		ModelDb db = ModelDb.getInstance();
		ModelDbTest.auth(db.login("bob", "hunter2"));
		ModelDbTest.register("pancreas.phml", AccessControl.PUBLIC, null);
		ModelDbTest.register("thyroid.phml", AccessControl.PUBLIC, null);
		ModelDbTest.done(db.logout());
		SwingUtilities.invokeAndWait(() -> client = new PHDBClient());
	}

	@AfterClass
	public static void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> client.setVisible(false));
	}

	@SuppressWarnings("unchecked")
	static <T> T field(String name) throws Exception {
		Field f = PHDBClient.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(client);
	}

	static void okTheDialog() throws Exception {
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					SwingUtilities.invokeAndWait(() -> ((JDialog) w).dispose());
					return;
				}
			}
			Thread.sleep(50);
		}
	}

	@Test(timeout = 30000)
	public void theSearchFormListsTheMatchingModels() throws Exception {
		JTable table = field("tbl_ModelDatabase");
		JTextField word = field("txt_Word");
		AbstractButton search = field("btn_Search");
		SwingUtilities.invokeAndWait(() -> {
			word.setText("thyroid");
			search.doClick();
		});
		while (table.getRowCount() != 1 || !"thyroid".equals(table.getValueAt(0, 1))) {
			Thread.sleep(50);
		}
		assertEquals("1", table.getValueAt(0, 2));
	}

	@Test(timeout = 30000)
	public void cancelEndsTheDownloadProgress() throws Exception {
		JComponent progress = field("pnl_Progress");
		AbstractButton cancel = field("btn_Cancel");
		SwingUtilities.invokeAndWait(() -> {
			client.setProgressVisible(true);
			cancel.doClick();
		});
		assertFalse(progress.isVisible());
	}

	@Test(timeout = 30000)
	public void aLoggedOutClientRefusesFilesAndStreamsFromGadgets() throws Exception {
		GarudaClientBackend peer = new GarudaClientBackend("peer-id", "Peer");
		peer.initialize();
		peer.sentFileToGadget(new Gadget(Communicator.GADGET_ID, Communicator.NAME), tmp.newFile("sent.phml"));
		okTheDialog();
		File stream = new File(hub, "gadgets/" + Communicator.GADGET_ID + "/stream/peer-id/s.phml");
		stream.getParentFile().mkdirs();
		Files.write(stream.toPath(), "<x/>".getBytes());
		File responses = new File(hub, "responses");
		String refused = Communicator.GADGET_ID + " -> peer-id: false\n";
		String text = "";
		while (text.indexOf(refused) == text.lastIndexOf(refused)) {
			Thread.sleep(50);
			text = responses.exists() ? new String(Files.readAllBytes(responses.toPath())) : "";
		}
		assertTrue(text.startsWith(Communicator.GADGET_ID + " -> peer-id: true\n" + refused));
		peer.stopBackend();
	}
}
