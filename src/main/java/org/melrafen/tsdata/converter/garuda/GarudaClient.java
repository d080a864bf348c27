/*
 * Singleton bridge to the Garuda backend that turns the backend's property-change events into
 * Listener callbacks. start must run first; it creates the backend, subscribes handle and
 * initializes it. Until then, and after stop, the backend field is null, so send and the
 * requestForGadgets overloads do nothing, because the resulting exception is caught. Gadget
 * requests are asynchronous: the reply comes back through handle as a gotSoftwares event. That
 * event is given once to a pending one-time listener and then to every registered listener.
 */
package org.melrafen.tsdata.converter.garuda;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.util.EventListener;
import java.util.List;

import javax.swing.event.EventListenerList;

import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.tsdata.converter.file.ConverterObject;

public class GarudaClient {
	private static final String GADGET_ID = "YOUR_GADGET_ID";
	private static final String GADGET_NAME = "Converter";
	private static final GarudaClient instance = new GarudaClient();

	public static GarudaClient getInstance() {
		return instance;
	}

	private EventListenerList listenerList = new EventListenerList();
	private GarudaClientBackend garudaClientBackend = null;
	/**
	 * At most one pending one-time listener exists at a time; a second request before the reply
	 * replaces the first listener.
	 */
	private Listener onetimeListener = null;

	private GarudaClient() {
	}

	/**
	 * The change listener is attached before initialize() so that every event the backend raises
	 * from then on reaches handle. Any failure is swallowed, which can leave the field set to a
	 * backend that was never initialized.
	 */
	public void start() {
		try {
			garudaClientBackend = new GarudaClientBackend(GADGET_ID, GADGET_NAME);
			garudaClientBackend.addGarudaChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (!(evt instanceof GarudaBackendPropertyChangeEvent)) {
						return;
					}
					GarudaClient.this.handle((GarudaBackendPropertyChangeEvent) evt);
				}

			});
			garudaClientBackend.initialize();
		} catch (Exception ex) {
		}
	}

	/**
	 * The null check lets stop be called repeatedly, or before start, with no effect.
	 */
	public void stop() {
		if (garudaClientBackend == null) {
			return;
		}
		garudaClientBackend.stopBackend();
		garudaClientBackend = null;
	}

	public void send(File file, Gadget toGadget) {
		try {
			garudaClientBackend.sentFileToGadget(toGadget, file);
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends the enum name unchanged (for example "CSV") together with the file object, unlike the
	 * FileType overload, which lowercases the name.
	 */
	public void requestForGadgets(ConverterObject f) {
		final String fileType = f.getFileType().name();
		try {
			garudaClientBackend.requestForLoadableGadgets(fileType, f);
		} catch (Exception ex) {
		}
	}

	public void requestForGadgets(ConverterObject.FileType fileType) {
		// For example CSV becomes "csv", and the same string is passed as both arguments.
		final String name = fileType.name().toLowerCase();
		try {
			garudaClientBackend.requestForLoadableGadgets(name, name);
		} catch (Exception ex) {
		}
	}

	/**
	 * The listener is stored before the request is made, so a reply cannot arrive before there is
	 * a listener to receive it.
	 */
	public void requestForGadgets(ConverterObject.FileType fileType, GarudaClient.Listener l) {
		this.onetimeListener = l;
		this.requestForGadgets(fileType);
	}

	/**
	 * Each known backend property name maps to one fire method, and unknown names are ignored. For
	 * loadFile the second property is a path string; for loadStream it is an InputStream. Both
	 * loads are acknowledged as accepted before any listener sees the data.
	 */
	private void handle(GarudaBackendPropertyChangeEvent evt) {
		final String propertyName = evt.getPropertyName();

		if ("jp.sbi.garuda.client.backend.gadgetConnectionEstablished".equals(propertyName)) {
			fireConnected();
		} else if ("jp.sbi.garuda.client.backend.loadFile".equals(propertyName)) {
			Gadget gadget = (Gadget) evt.getFirstProperty();
			String filePath = (String) evt.getSecondProperty();
			File file = new File(filePath);
			garudaClientBackend.sentLoadDataResponse(true, gadget);
			fireReceivedFile(file, gadget);
		} else if ("jp.sbi.garuda.client.backend.loadStream".equals(propertyName)) {
			Gadget gadget = (Gadget) evt.getFirstProperty();
			InputStream stream = (InputStream) evt.getSecondProperty();
			garudaClientBackend.sentLoadDataResponse(true, gadget);
			fireReceivedStream(stream, gadget);
		} else if ("jp.sbi.garuda.client.backend.gotSoftwares".equals(propertyName)) {
			List<Gadget> gadgets = garudaClientBackend.getCompatibleGadgetList();
			fireReceivedCompatibleGadgets(gadgets);
		} else if ("jp.sbi.garuda.client.backend.connectionTerminated".equals(propertyName)) {
			fireDisconnected();
		}
	}

	/**
	 * The field is cleared before the callback, so a listener that makes a new one-time request
	 * from inside the callback keeps it rather than having it wiped.
	 */
	protected void flushReceivedCompatibleGadgets(List<Gadget> compatibleGadgets) {
		GarudaClient.Listener l = this.onetimeListener;
		this.onetimeListener = null;
		if (l == null) {
			return;
		}
		l.onReceivedCompatibleGadgets(compatibleGadgets);
	}

	protected void fireConnected() {
		// getListeners returns an array snapshot, so adding or removing listeners during dispatch
		// does not affect the loop in progress.
		GarudaClient.Listener[] listeners = listenerList.getListeners(GarudaClient.Listener.class);
		for (GarudaClient.Listener l : listeners) {
			l.onConnected();
		}
	}

	protected void fireDisconnected() {
		GarudaClient.Listener[] listeners = listenerList.getListeners(GarudaClient.Listener.class);
		for (GarudaClient.Listener l : listeners) {
			l.onDisconnected();
		}
	}

	protected void fireReceivedFile(File file, Gadget fromGadget) {
		GarudaClient.Listener[] listeners = listenerList.getListeners(GarudaClient.Listener.class);
		for (GarudaClient.Listener l : listeners) {
			l.onReceivedFile(file, fromGadget);
		}
	}

	protected void fireReceivedStream(InputStream stream, Gadget fromGadget) {
		GarudaClient.Listener[] listeners = listenerList.getListeners(GarudaClient.Listener.class);
		for (GarudaClient.Listener l : listeners) {
			l.onReceivedStream(stream, fromGadget);
		}
	}

	/**
	 * The one-time listener runs before the registered ones. A listener that is both registered
	 * and pending is therefore called twice with the same list.
	 */
	protected void fireReceivedCompatibleGadgets(List<Gadget> compatibleGadgets) {
		if (this.onetimeListener != null) {
			this.flushReceivedCompatibleGadgets(compatibleGadgets);
		}

		GarudaClient.Listener[] listeners = listenerList.getListeners(GarudaClient.Listener.class);
		for (GarudaClient.Listener l : listeners) {
			l.onReceivedCompatibleGadgets(compatibleGadgets);
		}
	}

	/*
	 * Listener operations
	 */
	public void addGarudaClientListener(GarudaClient.Listener l) {
		listenerList.add(GarudaClient.Listener.class, l);
	}

	public void removeGarudaClientListener(GarudaClient.Listener l) {
		listenerList.remove(GarudaClient.Listener.class, l);
	}

	/**
	 * Callbacks are made from whatever thread delivers the backend event.
	 */
	public interface Listener extends EventListener {
		public void onConnected();

		public void onDisconnected();

		public void onReceivedFile(File file, Gadget fromGadget);

		public void onReceivedStream(InputStream stream, Gadget fromGadget);

		public void onReceivedCompatibleGadgets(List<Gadget> compatibleGadgets);
	}

	/**
	 * Empty implementations, so a subclass overrides only the callbacks it needs, as FileSender
	 * does.
	 */
	public abstract static class Adapter implements GarudaClient.Listener {
		@Override
		public void onConnected() {

		}

		@Override
		public void onDisconnected() {

		}

		@Override
		public void onReceivedFile(File file, Gadget fromGadget) {

		}

		@Override
		public void onReceivedStream(InputStream stream, Gadget fromGadget) {

		}

		@Override
		public void onReceivedCompatibleGadgets(List<Gadget> compatibleGadgets) {

		}
	}
}
