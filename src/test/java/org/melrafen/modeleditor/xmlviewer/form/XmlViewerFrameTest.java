/*
 * Drives a real XmlViewerFrame through its private widgets and checks its tabs, trees, highlights,
 * saving, and messaging with other gadgets. Before each test, user.home and garuda.hub point into
 * the class's temporary folder, SystemProperty is initialized with --log, and a fresh frame is
 * built on the event thread; after each test, that frame is disposed. The helpers run steps on the
 * event thread, copy fixtures from /xmlviewer/ on the classpath, read private fields by
 * reflection, and search component trees and open dialogs.
 */
package org.melrafen.modeleditor.xmlviewer.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.Gadget;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrafen.modeleditor.garuda.Communicator;
import org.melrafen.modeleditor.preferences.SystemProperty;

public class XmlViewerFrameTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private XmlViewerFrame frame;

	/**
	 * Lets test steps throw checked exceptions, which edt wraps in a RuntimeException.
	 */
	interface Step {
		void run() throws Exception;
	}

	static void edt(final Step step) throws Exception {
		// invokeAndWait blocks until the step ends and rethrows anything it threw, assertion
		// errors included, wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	static File copy(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// REPLACE_EXISTING lets tests copy the same fixture into the shared folder more than once.
		Files.copy(XmlViewerFrameTest.class.getResourceAsStream("/xmlviewer/" + name), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception {
		Field f = XmlViewerFrame.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(frame);
	}

	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			// A text is compared through AbstractButton, so pass one only when type is a button
			// type.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for a shown dialog that holds such a component (with this text, if given). */
	static <T extends Component> T inDialog(Class<T> type, String text) throws Exception {
		// 100 tries, 100 ms apart, give a dialog about 10 seconds to appear.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				T found = w instanceof javax.swing.JDialog && w.isShowing() ? find(w, type, text) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	@Before
	public void start() throws Exception {
		// Set before SystemProperty.init, so init sees the temporary folder as home.
		System.setProperty("user.home", tmp.getRoot().getPath());
		System.setProperty("garuda.hub", new File(tmp.getRoot(), "hub").getPath());
		SystemProperty.init(new String[] { "--log" });
		edt(() -> frame = new XmlViewerFrame());
	}

	@After
	public void stop() throws Exception {
		edt(() -> frame.dispose());
	}

	@Test(timeout = 20000)
	public void theXOfATabClosesThatTab() throws Exception {
		File model = copy("model.phml");
		File plain = copy("plain.xml");
		edt(() -> {
			frame.open(model, null);
			frame.open(plain, null);
			JTabbedPane tabs = field("jtpXmlShow");
			// The first button inside tab 0's tab component is its close button; clicking it
			// leaves only the plain tab, which becomes selected.
			find((Container) tabs.getTabComponentAt(0), AbstractButton.class, null).doClick();
		});
		assertEquals(1, frame.getTabCount());
		assertEquals(plain.getAbsolutePath(), frame.getSelectedFilePath());
	}

	@Test(timeout = 20000)
	public void severalDroppedFilesOpenEachInItsOwnTab() throws Exception {
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < 6; i++) {
			// The six copies alternate between the two fixtures, under the new names d0.xml to
			// d5.xml.
			files.add(Files.copy(copy(i % 2 == 0 ? "model.phml" : "plain.xml").toPath(), new File(tmp.getRoot(), "d" + i + ".xml").toPath()).toFile());
		}
		boolean[] completed = new boolean[1];
		// A throwaway DropTarget on a bare panel supplies the context the event needs.
		java.awt.dnd.DropTargetContext context = new java.awt.dnd.DropTarget(new javax.swing.JPanel(), null).getDropTargetContext();
		frame.getDropTarget().drop(new java.awt.dnd.DropTargetDropEvent(context, new java.awt.Point(), 1, 1) {
			@Override
			public java.awt.datatransfer.Transferable getTransferable() {
				// The transferable returns the file list whatever flavor is asked for, and
				// acceptDrop does nothing, so the frame's drop handler runs on this thread with no
				// real drag and drop.
				return new java.awt.datatransfer.StringSelection("") {
					@Override
					public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) {
						return files;
					}
				};
			}

			@Override
			public void acceptDrop(int dropAction) {
			}

			@Override
			public void dropComplete(boolean success) {
				completed[0] = success;
			}
		});
		// dropComplete(true) must have been called before drop returned.
		assertTrue(completed[0]);
		// Tabs can still be arriving after drop returns, so this waits for all six; the check then
		// expects them in the order they were dropped.
		while (frame.getTabCount() < files.size()) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		edt(() -> {
			JTabbedPane tabs = field("jtpXmlShow");
			List<XmlViewer> viewers = field("xmlViewerList");
			assertEquals(files.size(), tabs.getTabCount());
			for (int i = 0; i < files.size(); i++) {
				assertEquals(files.get(i).getName(), tabs.getTitleAt(i));
				assertEquals(files.get(i).getAbsolutePath(), viewers.get(i).getFilePath());
			}
		});
	}

	@Test(timeout = 20000)
	public void filtersAndTheirEmptyFieldsGiveTreesThatPaneClicksSelectIn() throws Exception {
		File model = copy("model.phml");
		edt(() -> frame.open(model, null));
		JTree moduleTree = field("leftModuleIdFilterTree");
		String[][] filters = { { "moduleIdFilterText", "btnModuleIdFilterGoto" }, { "stringFilterText", "btnStringFilterGoto" },
				{ "XPathText", "btnXPathGoto" } };
		for (String[] filter : filters) {
			JTextField text = field(filter[0]);
			AbstractButton go = field(filter[1]);
			// Only the module id filter is checked with a value: "heart" leaves two children under
			// the tree's root.
			if (filter[1].equals("btnModuleIdFilterGoto")) {
				edt(() -> {
					text.setText("heart");
					go.doClick();
				});
				assertEquals(2, moduleTree.getModel().getChildCount(moduleTree.getModel().getRoot()));
			}
			// Each filter, the module one included, is then run with an empty field; afterwards
			// the module tree is back to four leaves.
			edt(() -> {
				text.setText("");
				go.doClick();
			});
		}
		assertEquals(4, ((TreeNodeCustomize) moduleTree.getModel().getRoot()).getLeafCount());
		// The XPath filter ran last, and jScrollPane1 must now show XPathPanel.
		assertEquals(field("XPathPanel"), ((JScrollPane) field("jScrollPane1")).getViewport().getView());
		edt(() -> {
			JTabbedPane tabs = field("jtpXmlShow");
			JEditorPane pane = (JEditorPane) ((JScrollPane) tabs.getSelectedComponent()).getViewport().getView();
			// The caret goes to that name element, and a single press in the pane must select the
			// path down to it in the module tree.
			pane.setCaretPosition(pane.getText().indexOf("<is:name>Lung"));
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals("[insilico-model, module-set, module module-id type, property, name]",
				moduleTree.getSelectionPath().toString());
	}

	@Test(timeout = 20000)
	public void paneAndTreeCommandsFollowEachOther() throws Exception {
		File model = copy("model.phml");
		edt(() -> {
			frame.setVisible(true);
			frame.open(model, null);
		});
		JTabbedPane tabs = field("jtpXmlShow");
		JEditorPane pane = (JEditorPane) ((JScrollPane) tabs.getSelectedComponent()).getViewport().getView();
		JTree tree = field("leftNSTree");
		AbstractButton collapse = field("btnMainCol");
		AbstractButton expand = field("btnMainExp");
		// Collapsing and expanding show in the pane's first character: '+' when folded, '-' when
		// open.
		edt(collapse::doClick);
		assertTrue(pane.getText().startsWith("+"));
		edt(expand::doClick);
		assertTrue(pane.getText().startsWith("-"));

		// XPath goto highlights the element and selects it in the tree.
		javax.swing.JComboBox<String> path = field("cboPath");
		AbstractButton go = field("btnGoto");
		edt(() -> {
			// module[2] of the module set must become the selected tree node, and a highlight must
			// be left in the pane.
			path.getEditor().setItem("/is:insilico-model/is:module-set/is:module[2]");
			go.doClick();
		});
		TreeNodeCustomize lung = (TreeNodeCustomize) tree.getSelectionPath().getLastPathComponent();
		assertEquals("/is:insilico-model/is:module-set/is:module[2]", lung.getXPath());
		assertTrue(pane.getHighlighter().getHighlights().length > 0);

		// Label settings rebuild the tree texts.
		javax.swing.JPopupMenu settings = field("propertiesMenu");
		for (Component item : settings.getComponents()) {
			// Show Attributes rebuilds the labels, so the node found above now shows an attribute
			// value in quotes.
			if (item instanceof AbstractButton && "Show Attributes".equals(((AbstractButton) item).getText())) {
				edt(((AbstractButton) item)::doClick);
			}
		}
		assertTrue(lung.toString(), lung.toString().contains("\"lung-2\""));

		// A double-click on a tree node highlights its element in the pane.
		edt(() -> {
			tree.setSelectionPath(new javax.swing.tree.TreePath(((TreeNodeCustomize) tree.getModel().getRoot()).getFirstChild()));
			// A click count of 2 makes this a double-click on the root's first child, whose XPath
			// must land in the path box.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		assertEquals("/is:insilico-model/is:module-set", path.getEditor().getItem());

		// The namespace menu keeps only the elements of one namespace.
		java.util.List<javax.swing.JPopupMenu> menus = field("NSMenuList");
		for (Component item : menus.get(0).getComponents()) {
			// Choosing the MathML namespace in the first namespace menu leaves math as the root's
			// first child.
			if (item instanceof AbstractButton && "http://www.w3.org/1998/Math/MathML".equals(((AbstractButton) item).getText())) {
				edt(((AbstractButton) item)::doClick);
			}
		}
		assertEquals("math", ((TreeNodeCustomize) tree.getModel().getChild(tree.getModel().getRoot(), 0)).getName());
	}

	@Test(timeout = 20000)
	public void sameLocalNamesWithOtherPrefixesAreFound() throws Exception {
		File doc = new File(tmp.getRoot(), "prefixes.xml");
		// Both prefixes share the local name note, so //b:sub must resolve through b:note and not
		// through a:note.
		Files.write(doc.toPath(), "<r xmlns:a=\"urn:a\" xmlns:b=\"urn:b\"><a:note/><b:note><b:sub/></b:note></r>".getBytes());
		edt(() -> {
			frame.setVisible(true);
			frame.open(doc, null);
		});
		javax.swing.JComboBox<String> path = field("cboPath");
		AbstractButton go = field("btnGoto");
		edt(() -> {
			path.getEditor().setItem("//b:sub");
			go.doClick();
		});
		JTree tree = field("leftNSTree");
		assertEquals("/r/b:note/b:sub", ((TreeNodeCustomize) tree.getSelectionPath().getLastPathComponent()).getXPath());
		JEditorPane pane = (JEditorPane) ((JScrollPane) ((JTabbedPane) field("jtpXmlShow")).getSelectedComponent()).getViewport().getView();
		javax.swing.text.Highlighter.Highlight[] marks = pane.getHighlighter().getHighlights();
		// The first highlight must start at the six characters "<b:sub".
		assertTrue(pane.getText(marks[0].getStartOffset(), 6).equals("<b:sub"));
	}

	@Test(timeout = 20000)
	public void saveAsOffersTheSelectedFileAndAsksBeforeOverwriting() throws Exception {
		File plain = copy("plain.xml");
		byte[] content = Files.readAllBytes(plain.toPath());
		File target = tmp.newFile("target.xml");
		edt(() -> {
			frame.open(plain, null);
			frame.open(copy("model.phml"), null);
			((JTabbedPane) field("jtpXmlShow")).setSelectedIndex(0);
		});
		// Saves twice, first over plain itself and then to target, which newFile created empty;
		// both files exist, so each save asks before overwriting.
		for (File to : new File[] { plain, target }) {
			// invokeLater because the chooser is modal; inDialog then finds it from this thread.
			SwingUtilities.invokeLater(() -> frame.saveFile());
			JFileChooser chooser = inDialog(JFileChooser.class, null);
			// Tab 0 holds plain, so the chooser proposes plain's path both times.
			assertEquals(plain.getAbsolutePath(), chooser.getSelectedFile().getAbsolutePath());
			edt(() -> {
				chooser.setSelectedFile(to);
				chooser.approveSelection();
			});
			AbstractButton yes = inDialog(AbstractButton.class, "Yes");
			edt(() -> yes.doClick());
			// target stays empty until it is written. plain is never empty, so for plain this loop
			// ends at once, and the empty edt step that follows waits for the work already queued.
			while (to.length() == 0) {
				Thread.sleep(50);
			}
			edt(() -> { });
		}
		assertEquals(new String(content), new String(Files.readAllBytes(plain.toPath())));
		assertEquals(new String(content), new String(Files.readAllBytes(target.toPath())));
	}

	@Test(timeout = 20000)
	public void sendsToAndReceivesFromOtherGadgets() throws Exception {
		// The frame from start is disposed, so the new one is built only after the peer backend is
		// running.
		edt(() -> frame.dispose());
		File hub = new File(tmp.getRoot(), "hub");
		hub.mkdirs();
		BlockingQueue<PropertyChangeEvent> peerEvents = new LinkedBlockingQueue<PropertyChangeEvent>();
		GarudaClientBackend peer = new GarudaClientBackend("peer-id", "Peer");
		peer.addGarudaChangeListener(peerEvents::add);
		peer.initialize();
		// Clears the peer's own start-up events, so the next event polled is the file load.
		peerEvents.clear();
		edt(() -> frame = new XmlViewerFrame());
		File plain = copy("plain.xml");
		edt(() -> frame.open(plain, null));

		// The second menu's first entry is the Send To submenu; its items appear later, so the
		// loop waits for one.
		JMenu sendTo = (JMenu) ((JMenu) frame.getJMenuBar().getMenu(1)).getMenuComponent(0);
		while (sendTo.getItemCount() == 0) {
			Thread.sleep(50);
		}
		assertEquals("Peer", sendTo.getItem(0).getText());
		edt(() -> sendTo.getItem(0).doClick());
		// The peer sees the sent file's path as the second property and the sending gadget as the
		// first.
		GarudaBackendPropertyChangeEvent loaded = (GarudaBackendPropertyChangeEvent) peerEvents.poll(10, TimeUnit.SECONDS);
		assertEquals("plain.xml", new File((String) loaded.getSecondProperty()).getName());
		assertEquals(Communicator.GADGET_ID, ((Gadget) loaded.getFirstProperty()).getID());

		Gadget viewer = new Gadget(Communicator.GADGET_ID, Communicator.NAME);
		peer.sentFileToGadget(viewer, copy("model.phml"));
		// A file sent by the peer opens as a second tab.
		while (frame.getTabCount() < 2) {
			Thread.sleep(50);
		}
		File stream = new File(hub, "gadgets/" + Communicator.GADGET_ID + "/stream/peer-id/s.xml");
		stream.getParentFile().mkdirs();
		StringBuilder text = new StringBuilder("<s>");
		// "<s>" and the a's fill 1023 bytes, so the two UTF-8 bytes of the ü sit at offsets 1023
		// and 1024, on either side of a 1024-byte boundary; the third tab must still show the
		// character whole.
		while (text.length() < 1023) {
			text.append('a');
		}
		Files.write(stream.toPath(), text.append("\u00fc</s>").toString().getBytes("UTF-8"));
		while (frame.getTabCount() < 3) {
			Thread.sleep(50);
		}
		JTabbedPane tabs = field("jtpXmlShow");
		edt(() -> assertTrue(((JEditorPane) ((JScrollPane) tabs.getComponentAt(2)).getViewport().getView()).getText().contains("a\u00fc<")));
		peer.stopBackend();
		// After stopBackend, the hub's responses file must record a true answer from this gadget
		// to the peer, and the peer's name file must be gone.
		assertTrue(new String(Files.readAllBytes(new File(hub, "responses").toPath())).contains(Communicator.GADGET_ID + " -> peer-id: true"));
		assertFalse(new File(hub, "gadgets/peer-id/name").exists());
	}
}
