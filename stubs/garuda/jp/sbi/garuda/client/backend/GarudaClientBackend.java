// Stand-in for the Garuda host platform (no registry serves it): see README, stubs/garuda.
// The hub is a folder on this machine (system property garuda.hub); each gadget has a folder
// there with its name, its input extensions, an inbox and a stream folder per sender.
package jp.sbi.garuda.client.backend;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.FileFormat;
import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.exception.NetworkException;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

public class GarudaClientBackend {
	private static final String PREFIX = "jp.sbi.garuda.client.backend.";

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final Gadget self;
	private final List<String> inputExtensions = new ArrayList<String>();
	private List<Gadget> compatibleGadgets = new ArrayList<Gadget>();
	private volatile Thread poller;

	public GarudaClientBackend(String gadgetId, String gadgetName) {
		self = new Gadget(gadgetId, gadgetName);
	}

	@Deprecated
	public GarudaClientBackend(String gadgetId, String name, String iconPath, List<FileFormat> outputFormats,
			List<FileFormat> inputFormats, List<String> categories, String provider, String description,
			List<String> screenshotPaths) {
		this(gadgetId, name);
		for (FileFormat format : inputFormats) {
			inputExtensions.add(format.getFileExtension().toLowerCase());
		}
	}

	private static File hub() {
		return new File(System.getProperty("garuda.hub", new File(System.getProperty("java.io.tmpdir"), "garuda-hub").getPath()));
	}

	private static File folder(String gadgetId) {
		return new File(new File(hub(), "gadgets"), gadgetId);
	}

	public void addGarudaChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	private void fire(String name, Object first, Object second) {
		support.firePropertyChange(new GarudaBackendPropertyChangeEvent(this, PREFIX + name, first, second));
	}

	public boolean isInitialized() {
		return poller != null;
	}

	public void initialize() throws GarudaConnectionNotInitializedException, BackendAlreadyInitializedException {
		if (isInitialized()) {
			throw new BackendAlreadyInitializedException("The backend is already initialized.");
		}
		if (!hub().isDirectory()) {
			throw new GarudaConnectionNotInitializedException("Garuda is not running: no hub at " + hub());
		}
		File me = folder(self.getID());
		try {
			Files.createDirectories(new File(me, "inbox").toPath());
			Files.createDirectories(new File(me, "stream").toPath());
			Files.write(new File(me, "name").toPath(), self.getName().getBytes(StandardCharsets.UTF_8));
			Files.write(new File(me, "formats").toPath(), inputExtensions);
		} catch (IOException ex) {
			throw new GarudaConnectionNotInitializedException(ex.getMessage());
		}
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				poll();
			}
		}, "garuda-poller");
		poller.setDaemon(true);
		poller.start();
		// a program that exits without stopBackend leaves the hub all the same
		final File record = new File(me, "name");
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				record.delete();
			}
		}));
		fire("gadgetConnectionEstablished", self, null);
	}

	private void poll() {
		File me = folder(self.getID());
		while (Thread.currentThread() == poller) {
			deliver(new File(me, "inbox"), "loadFile");
			deliver(new File(me, "stream"), "loadStream");
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/** Moves each file that a sender left in the folder out of it, then hands it on. */
	private void deliver(File folder, String event) {
		for (File senderDir : list(folder)) {
			for (File file : list(senderDir)) {
				File received = new File(new File(folder(self.getID()), "received/" + System.nanoTime()), file.getName());
				try {
					Files.createDirectories(received.getParentFile().toPath());
					Files.move(file.toPath(), received.toPath(), StandardCopyOption.ATOMIC_MOVE);
					Gadget sender = gadget(senderDir.getName());
					if (event.equals("loadFile")) {
						fire(event, sender, received.getPath());
					} else {
						fire(event, sender, new FileInputStream(received));
					}
				} catch (IOException ex) {
					// left in place, tried again on the next round
				}
			}
		}
	}

	private static List<File> list(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return Collections.emptyList();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static Gadget gadget(String id) throws IOException {
		File name = new File(folder(id), "name");
		return new Gadget(id, name.isFile() ? new String(Files.readAllBytes(name.toPath()), StandardCharsets.UTF_8) : id);
	}

	public void registerGadgetToGaruda(String bootstrapCommand)
			throws NetworkException, BackendNotInitializedException, GarudaConnectionNotInitializedException {
		if (!isInitialized()) {
			throw new BackendNotInitializedException("The backend is not initialized.");
		}
		try {
			Files.write(new File(folder(self.getID()), "bootstrap").toPath(), String.valueOf(bootstrapCommand).getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new NetworkException(ex.getMessage());
		}
		fire("gadgetRegistration", self, bootstrapCommand);
	}

	public List<Gadget> getCompatibleGadgetList() {
		return compatibleGadgets;
	}

	public void requestForLoadableGadgets(String fileType, File file) throws GarudaConnectionNotInitializedException {
		String name = file.getName();
		requestForLoadableGadgets(fileType, name.substring(name.lastIndexOf('.') + 1));
	}

	public void requestForLoadableGadgets(String fileType, String fileExtension) throws GarudaConnectionNotInitializedException {
		if (!isInitialized()) {
			throw new GarudaConnectionNotInitializedException("The backend is not initialized.");
		}
		List<Gadget> gadgets = new ArrayList<Gadget>();
		for (File dir : list(new File(hub(), "gadgets"))) {
			try {
				File formats = new File(dir, "formats");
				List<String> extensions = formats.isFile() ? Files.readAllLines(formats.toPath()) : Collections.<String>emptyList();
				if (!dir.getName().equals(self.getID()) && new File(dir, "name").isFile()
						&& (extensions.isEmpty() || extensions.contains(fileExtension.toLowerCase()))) {
					gadgets.add(gadget(dir.getName()));
				}
			} catch (IOException ex) {
				// a gadget that is leaving
			}
		}
		compatibleGadgets = gadgets;
		fire("gotSoftwares", gadgets, null);
	}

	public void sentFileToGadget(Gadget gadget, File file) throws NetworkException {
		if (!isInitialized()) {
			throw new IllegalStateException("The backend is not initialized.");
		}
		File inbox = new File(new File(folder(gadget.getID()), "inbox"), self.getID());
		File part = new File(hub(), "tmp-" + System.nanoTime());
		try {
			Files.createDirectories(inbox.toPath());
			Files.copy(file.toPath(), part.toPath());
			Files.move(part.toPath(), new File(inbox, file.getName()).toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException ex) {
			part.delete();
			throw new NetworkException("Could not send " + file + " to " + gadget.getName() + ": " + ex.getMessage());
		}
	}

	public void sentLoadDataResponse(boolean result, Gadget gadget) {
		String line = self.getID() + " -> " + (gadget == null ? null : gadget.getID()) + ": " + result + "\n";
		try {
			Files.write(new File(hub(), "responses").toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ex) {
			// the answer is lost, as on a broken connection
		}
	}

	public void stopBackend() {
		Thread thread = poller;
		poller = null;
		if (thread != null) {
			thread.interrupt();
			new File(folder(self.getID()), "name").delete();
		}
		fire("connectionTerminated", self, null);
	}
}
