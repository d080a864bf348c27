/*
 * Drives ConvertControl's converter window end to end, with a Garuda hub in a temporary folder and
 * a second backend named Viewer that receives files. The test chooses Garuda as destination,
 * accepts the gadget chooser and starts a conversion, then waits for the ISD file at the viewer.
 * Next it adds a file sent by a gadget and one dropped on the window. Finally it selects rows by
 * mouse clicks and closes the window. find and button search the component tree depth-first; Swing
 * work runs on the event thread while the test thread polls for results.
 */
package org.melrafen.tsdata.converter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.Gadget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melrafen.tsdata.converter.deal.DestWay;

public class ConvertControlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects matches in depth-first pre-order, nested children included, so get(0) is the first
	 * match in that order.
	 */
	private static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	private static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		// A missing button fails the test at once instead of returning null.
		throw new AssertionError("no button " + text);
	}

	@Test(timeout = 30000)
	public void convertsToAGarudaGadgetTakesReceivedAndDroppedFilesAndCloses() throws Exception {
		File hub = tmp.newFolder("hub");
		// Set before the viewer and the control are created, so both use this hub.
		System.setProperty("garuda.hub", hub.getPath());
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		GarudaClientBackend viewer = new GarudaClientBackend("viewer-id", "Viewer");
		viewer.addGarudaChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only load events are kept. Their second property is the path of the file
				// received.
				if (evt.getPropertyName().endsWith("loadFile")) {
					received.add((String) ((GarudaBackendPropertyChangeEvent) evt).getSecondProperty());
				}
			}
		});
		viewer.initialize();

		final ConvertControl[] control = new ConvertControl[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				control[0] = new ConvertControl();
			}
		});
		// The window is read straight from the control's field; it already exists once the
		// constructor returns.
		final Window window = control[0].converterWindow;
		final JComboBox destination = find(window, JComboBox.class).get(0);
		// The destination box lists four DestWay choices.
		assertEquals(4, destination.getItemCount());

		File csv = tmp.newFile("in.csv");
		Files.write(csv.toPath(), "t,x\n0,1\n1,2\n".getBytes());
		// The CSV becomes the first row of the list.
		control[0].add_mession(new File[] { csv });

		// Choosing Garuda opens the gadget chooser; its OK keeps the first gadget a type.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// invokeLater is used because choosing Garuda opens a modal chooser, which would
				// block invokeAndWait.
				destination.setSelectedItem(DestWay.GARUDA);
			}
		});
		GarudaWayChooser chooser = null;
		// Polls until a GarudaWayChooser window is showing.
		while (chooser == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof GarudaWayChooser && w.isShowing()) {
					chooser = (GarudaWayChooser) w;
				}
			}
		}
		final AbstractButton ok = button(chooser, "OK");
		// This runs while the modal chooser is pumping events. OK closes it, and Start then
		// converts the queued CSV and sends the result to the chosen gadget.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ok.doClick();
				button(window, "Start").doClick();
			}
		});

		// The viewer gets the converted file under the input's name with the isd extension.
		File sent = new File(received.poll(20, TimeUnit.SECONDS));
		assertEquals("in.isd", sent.getName());
		assertTrue(sent.length() > 44);

		// A file that another gadget sends is added to the list, and its row is laid out.
		File other = tmp.newFile("other.isd");
		// The viewer sends a file to the converter's gadget id. The test waits until a second row
		// appears for it.
		viewer.sentFileToGadget(new Gadget("YOUR_GADGET_ID", "Converter"), other);
		while (find(window, MessionPanel.class).size() < 2) {
			Thread.sleep(100);
		}
		for (int i = 0; i < 2; i++) { // a layout asked for off the Swing thread comes two events later
			SwingUtilities.invokeAndWait(() -> { });
		}
		List<MessionPanel> rows = find(window, MessionPanel.class);
		// The second row is laid out entirely below the first.
		assertTrue(rows.get(1).getY() >= rows.get(0).getY() + rows.get(0).getHeight());

		// A file list dropped on the window is added too.
		File dropped = tmp.newFile("dropped.csv");
		// A throwaway DropTarget on a new panel supplies the context that the event constructor
		// needs.
		DropTargetContext context = new DropTarget(new JPanel(), null).getDropTargetContext();
		// drop is called directly with an event whose transferable offers only a file list holding
		// dropped. acceptDrop and dropComplete do nothing, so no real drag session is needed.
		control[0].drop(new DropTargetDropEvent(context, new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					public Object getTransferData(DataFlavor flavor) {
						return Arrays.asList(dropped);
					}
				};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return getTransferable().isDataFlavorSupported(flavor);
			}

			@Override
			public void acceptDrop(int dropAction) {
			}

			@Override
			public void dropComplete(boolean success) {
			}
		});
		// The count is checked right after drop returns, so the row is added within the call.
		assertEquals(3, find(window, MessionPanel.class).size());

		// Rows 0-2 selected, then a Control-click on row 0 deselects only that row.
		SwingUtilities.invokeAndWait(() -> { });
		List<MessionPanel> three = find(window, MessionPanel.class);
		ConverterListPane list = find(window, ConverterListPane.class).get(0);
		// Pairs of row index and modifier: a plain click on row 0, a Shift-click on row 2 to
		// select rows 0 to 2, then a Ctrl-click on row 0.
		int[] clicks = { 0, 0, 2, InputEvent.SHIFT_DOWN_MASK, 0, InputEvent.CTRL_DOWN_MASK };
		SwingUtilities.invokeAndWait(() -> {
			// Laying out first gives the rows real bounds before the click points are taken from
			// them.
			list.doLayout();
			for (int i = 0; i < clicks.length; i += 2) {
				Component row = three.get(clicks[i]);
				// Each click lands one pixel inside the row's top-left corner, in the list's
				// coordinates.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, clicks[i + 1], row.getX() + 1, row.getY() + 1, 1, false, MouseEvent.BUTTON1));
			}
		});
		// A row that is not selected is white, and the two rows still selected are not.
		assertEquals(Color.WHITE, three.get(0).getBackground());
		assertFalse(Color.WHITE.equals(three.get(1).getBackground()) || Color.WHITE.equals(three.get(2).getBackground()));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// WINDOW_CLOSING alone must dispose the window, which is why it is no longer
				// displayable.
				window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertFalse(window.isDisplayable());
		viewer.stopBackend();
	}
}
