/*
 * Controller that wires the main window, the drag-and-drop file list, a JobStarter thread and the
 * Garuda client together. Files arrive by drop, by the Open dialog or from a Garuda gadget, and
 * add_mession turns each into a list row plus a ConvertJob keyed by absolute path. The Start and
 * Clear buttons go to the JobStarter. When it reports DONE while Garuda is the selected
 * destination, a FileSender sends the outputs one job at a time. Garuda connect and disconnect
 * events rebuild the destination box to add or remove the Garuda option.
 */
package org.melrafen.tsdata.converter.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

import javax.swing.JFileChooser;

import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.tsdata.converter.deal.ConvertJob;
import org.melrafen.tsdata.converter.deal.DestWay;
import org.melrafen.tsdata.converter.deal.JobStarter;
import org.melrafen.tsdata.converter.deal.StartStatus;
import org.melrafen.tsdata.converter.file.ConverterObject;
import org.melrafen.tsdata.converter.garuda.GarudaClient;

public final class ConvertControl
		implements DropTargetListener, ActionListener, ItemListener, ConverterMenuBar.Handler, GarudaClient.Listener {
	public static List<File> untransFiles = new ArrayList<>();
	public List<File> cantransFiles = new ArrayList<>();

	/**
	 * Starts without GARUDA; onConnected and onDisconnected replace the array and refill the combo
	 * box from it.
	 */
	private DestWay[] destWays = { DestWay.SAME_DIRECTORY, DestWay.DESKTOP, DestWay.OTHER };

	// Mainウィンドウ
	public ConverterWindow converterWindow = new ConverterWindow(this);

	// Mainパネル（DnD可能なエリア）
	private ConverterPanel mainPanel = new ConverterPanel();

	// DnDされたファイルを表示する領域
	private ConverterListPane listpanel = new ConverterListPane();

	// 送られてきたファイルはMession（仕事）とすると、Messionを持つ
	private Map<String, MessionPanel> _mession_map = new LinkedHashMap<>();

	// MessionPanelの状態から実際の処理を行うクラス
	private JobStarter js = new JobStarter(this);
	/**
	 * Started in the constructor and interrupted when the window closes, after the Garuda client
	 * has stopped.
	 */
	private Thread jsThread = null;

	/**
	 * The Garuda client is started last, after this object is registered as a listener, so a
	 * connection event raised during start reaches onConnected.
	 */
	public ConvertControl() {
		converterWindow.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
		converterWindow.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				GarudaClient garudaClient = GarudaClient.getInstance();
				garudaClient.stop();
				ConvertControl.this.jsThread.interrupt();
				ConvertControl.this.converterWindow.dispose();
			}
		});
		converterWindow.setVisible(true);

		mainPanel.dirComboBox.setPrototypeDisplayValue("12345678901234567890123");
		mainPanel.scrollPane.setViewportView(listpanel);
		new DropTarget(listpanel, DnDConstants.ACTION_COPY_OR_MOVE, this);

		// 各ボタンにリスナをセットする
		mainPanel.clearButton.addActionListener(this);
		mainPanel.startButton.addActionListener(this);
		mainPanel.dirComboBox.addItemListener(this);

		// The item listener is already attached, so adding the first item to the empty box selects
		// it and fires itemStateChanged. That sets the JobStarter's output directory for the first
		// option during construction.
		for (DestWay way : destWays) {
			mainPanel.dirComboBox.addItem(way);
		}
		Dimension size = new Dimension(175, mainPanel.startButton.getHeight());
		mainPanel.dirComboBox.setSize(size);
		mainPanel.dirComboBox.setPreferredSize(size);

		// Only a "state" change to DONE matters. The destination is read when the jobs finish, not
		// when Start was pressed.
		js.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				final String propertyName = evt.getPropertyName();
				final Object newValue = evt.getNewValue();

				if (!"state".equals(propertyName)) {
					return;
				}

				if (StartStatus.DONE.equals(newValue)) {
					DestWay way = (DestWay) mainPanel.dirComboBox.getSelectedItem();
					if (DestWay.GARUDA.equals(way)) {
						Set<ConvertJob> doneJobs = ConvertControl.this.js.getDoneJobs();
						// The done jobs are copied into a list because FileSender consumes its own
						// stack of them.
						FileSender sender = new FileSender(new ArrayList<ConvertJob>(doneJobs));
						sender.doRequest();
					}
				}
			}

		});

		jsThread = new Thread(js);
		jsThread.start();

		GarudaClient garudaClient = GarudaClient.getInstance();
		garudaClient.addGarudaClientListener(this);
		garudaClient.start();
	}

	/**
	 * Sends finished outputs to Garuda gadgets one job at a time. Each doRequest pops a job and
	 * asks for compatible gadgets with this object as the one-time listener, and the reply handler
	 * calls doRequest again. Only one request is therefore outstanding, which keeps the shared
	 * one-time slot from being overwritten. Pop order is the reverse of the list order, so the
	 * last done job is sent first.
	 */
	public class FileSender extends GarudaClient.Adapter {

		private Stack<ConvertJob> stackRequest = new Stack<>();
		private ConvertJob current = null;

		public FileSender(List<ConvertJob> doneJobs) {

			for (ConvertJob c : doneJobs) {
				stackRequest.add(c);
			}
		}

		public void doRequest() {
			if (stackRequest.empty()) {
				// Finished all request
				return;
			}

			GarudaClient client = GarudaClient.getInstance();
			current = stackRequest.pop();
			ConverterObject.FileType conversionFileType = current.getConverter().getConversionFileType();
			client.requestForGadgets(conversionFileType, this);
		}

		@Override
		public void onReceivedCompatibleGadgets(List<Gadget> compatibleGadgets) {
			try {
				GarudaClient garudaClient = GarudaClient.getInstance();
				// A job whose result cannot be fetched is skipped, and the chain goes on.
				File outputFile = current.get();
				ConverterObject.FileType conversionFileType = current.getConverter().getConversionFileType();
				Gadget selectedGadget = ((DestWay.DestGaruda) DestWay.GARUDA)
						.getSelectedGadget(conversionFileType);
				for (Gadget gadget : compatibleGadgets) {
					if (selectedGadget != null && gadget.getID().equals(selectedGadget.getID())) {
						garudaClient.send(outputFile, gadget);
						break;
					}
				}

				this.doRequest();
			} catch (InterruptedException ex) {
			} catch (ExecutionException ex) {
				this.doRequest();
			}
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(mainPanel.clearButton)) {
			clear_all();
		} else if (e.getSource().equals(mainPanel.startButton)) {
			start_all();
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		try {
			dtde.getTransferable();
			if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List list = (List) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				File[] files = (File[]) list.toArray(new File[list.size()]);
				add_mession(files);
				dtde.dropComplete(true);
				hide();
				show();
			} else {
				dtde.rejectDrop();
			}
		} catch (IOException ioe) {
		} catch (UnsupportedFlavorException ufe) {
		}
	}

	/**
	 * 送られてきたファイルをMessionPanelのMapに追加，そしてPanelを追加し，ConvertJobを登録する
	 * 
	 * @param files
	 */
	public synchronized void add_mession(File[] files) {
		// Synchronized, so two concurrent callers cannot both pass the duplicate check for the
		// same path. Files no factory accepts are skipped, and a path already present is skipped
		// too: dropping the same file twice yields one row and one job.
		for (File file : files) {
			ConverterObject converterObject = ConverterObject.factory(file);
			String key = file.getAbsolutePath();
			if (converterObject == null || _mession_map.keySet().contains(key)) {
				continue;
			}

			MessionPanel mession = new MessionPanel(converterObject);
			_mession_map.put(key, mession);
			// The whole list is redrawn once for each file added, not once per call.
			draw_mession_panel(_mession_map);

			ConvertJob c = new ConvertJob(converterObject);
			// Forwards only the job's "progress" values to this row's progress model.
			c.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					final String propertyName = evt.getPropertyName();

					if (!"progress".equals(propertyName)) {
						return;
					}
					Integer progress = (Integer) evt.getNewValue();
					mession.getProgress().setValue(progress);
				}
			});
			// Registered under the same key as the map entry, so the keys returned by clear_all
			// line up with the rows to remove.
			js.add_job(key, c);
		}
	}

	public void show() {
		converterWindow.setVisible(true);
	}

	public void hide() {
		converterWindow.setVisible(false);
	}

	/**
	 * ファイルを表示する
	 * 
	 * @param _mession_map
	 */
	public void draw_mession_panel(Map<String, MessionPanel> _mession_map) {

		// Rebuilds the whole list in map insertion order, so row indices follow the order files
		// were added, and lays it out again.
		listpanel.removeAll();

		Iterator<String> iter = _mession_map.keySet().iterator();
		while (iter.hasNext()) {
			MessionPanel mession = _mession_map.get(iter.next());
			listpanel.add(mession);
			mession.setVisible(true);
		}
		listpanel.revalidate();
		listpanel.repaint();
	}

	// opensimfileの処理
	public void open_sim_file() {

		// The extension filters and their descriptions are matched by position in the two arrays.
		SimpleFileChooser sfc = new SimpleFileChooser(new String[] { ".CSV", ".ISD" },
				new String[] { "csv file", "isd file" });
		JFileChooser fc = sfc.get_file_chooser();
		int result = fc.showOpenDialog(converterWindow);

		if (result == JFileChooser.APPROVE_OPTION) {
			File[] fs = fc.getSelectedFiles();
			add_mession(fs);
			hide();
			show();
		}
	}

	// スタートボタンの処理
	private void start_all() {
		js.start_all();
	}

	// クリアボタンの処理
	private void clear_all() {
		// With an empty result nothing is redrawn. Otherwise the list is redrawn and the window
		// re-shown once per removed key.
		List<String> removelist = js.clear_all();
		// いらなくなったPanelを消す(Messionがなくなればremove)
		// Only keys returned by the job starter are removed; other panels stay.
		for (String rkey : removelist) {
			_mession_map.remove(rkey);
			draw_mession_panel(_mession_map);
			hide();
			show();
		}

	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			DestWay way = (DestWay) mainPanel.dirComboBox.getSelectedItem();
			File outputDir = (File) way.showDestinationChooser(this.mainPanel);
			final boolean isTemporary = DestWay.GARUDA.equals(way);
			js.setOutputDirectory(outputDir, isTemporary);
		}
	}

	@Override
	public void openFilePerformed(ActionEvent evt) {
		open_sim_file();
	}

	@Override
	public void onConnected() {
		// removeAllItems followed by re-adding items selects the first option again. Through
		// itemStateChanged, that resets the output directory to the same-directory choice.
		destWays = new DestWay[] { DestWay.SAME_DIRECTORY, DestWay.DESKTOP, DestWay.GARUDA, DestWay.OTHER };
		mainPanel.dirComboBox.removeAllItems();
		mainPanel.repaint();
		for (DestWay way : destWays) {
			mainPanel.dirComboBox.addItem(way);
		}
	}

	@Override
	public void onDisconnected() {
		destWays = new DestWay[] { DestWay.SAME_DIRECTORY, DestWay.DESKTOP, DestWay.OTHER };
		mainPanel.dirComboBox.removeAllItems();
		mainPanel.repaint();
		for (DestWay way : destWays) {
			mainPanel.dirComboBox.addItem(way);
		}
	}

	@Override
	public void onReceivedFile(File file, Gadget fromGadget) {
		this.add_mession(new File[] { file });
	}

	@Override
	public void onReceivedStream(InputStream stream, Gadget fromGadget) {

	}

	@Override
	public void onReceivedCompatibleGadgets(List<Gadget> compatibleGadgets) {

	}

}
