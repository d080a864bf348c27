/*
 * Wraps one Garuda client backend and relays its events to the rest of the editor. The constructor
 * builds the backend in one of two ways, depending on SystemProperty.isGarudaPlatform(), and
 * attaches a Receiver. The Receiver repackages backend events and hands them back through
 * responseLoadData and firePropertyChange, which reach listeners added with
 * addPropertyChangeListener. Callers construct the object, call initialize, and then
 * registerSoftwareToGaruda. The request and send methods only forward to the backend and log
 * failures, so callers never see those errors.
 */
package org.melrafen.modeleditor.garuda;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.sbi.garuda.client.backend.BackendAlreadyInitializedException;
import jp.sbi.garuda.client.backend.BackendNotInitializedException;
import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.platform.commons.FileFormat;
import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.exception.NetworkException;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

import org.melrafen.modeleditor.logger.Log;
import org.melrafen.modeleditor.preferences.SystemProperty;

public class Communicator {

    //>>gadget id goes here
    public static final String GADGET_ID = "efed1780-847c-11e2-9e96-0800200c9a66";
    //>>name of the gadget goes here
    public static final String NAME = "XML Viewer";
    //>>name of the provider of this Gadget
    public static final String PROVIDER = "MelraFen project";
    //>>a short description of this gadget
    public static final String DESCRIPTION = "A simple XML viewer with a simple search function. \n"
            + "This especially support PHML format. If the document is in PHML format, module-id can be a search key.";
    //>>file formats produced by this gadget
    public static final List<FileFormat> OUTPUT_FILEFORMAT = Arrays.asList(new FileFormat("xml", "xml"), new FileFormat("xml", "phml"),
            new FileFormat("xml", "xbml"), new FileFormat("phml", "phml"), new FileFormat("sbml", "sbml"));
    //>>file formats accepted by this gadget
    public static final List<FileFormat> INPUT_FILEFORMAT = Arrays.asList(new FileFormat("xml", "xml"), new FileFormat("xml", "phml"),
            new FileFormat("xml", "xbml"), new FileFormat("phml", "phml"), new FileFormat("sbml", "sbml"));
    //>>application category like viewer, editor
    public static final List<String> APP_CATEGORY = Arrays.asList("Viewer");
    /**
     * Assigned exactly once in the constructor, in either branch. Every forwarding method below
     * delegates to this one instance.
     */
    private final GarudaClientBackend mGarudaClientBackend;
    /**
     * Uses this Communicator as the event source, so listeners see the Communicator rather than
     * the backend as the sender of relayed events.
     */
    private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

    @SuppressWarnings("deprecation")
	public Communicator() {
        // On the platform the backend gets only the id and name. Elsewhere it also gets the icon,
        // formats, category, provider, description and screenshots, read from SystemProperty and
        // the constants above.
        if (SystemProperty.isGarudaPlatform()) {
            this.mGarudaClientBackend = new GarudaClientBackend(GADGET_ID, NAME);
        } else {
            List<String> screenshots = SystemProperty.getScreenshotPaths();
            String iconPath = SystemProperty.getIconPath();
            this.mGarudaClientBackend = new GarudaClientBackend(GADGET_ID, NAME, iconPath, OUTPUT_FILEFORMAT, INPUT_FILEFORMAT, APP_CATEGORY, PROVIDER, DESCRIPTION, screenshots);
        }
        // The Receiver holds this instance so it can answer load requests and re-fire backend
        // events on this object's own listener list.
        Receiver listener = new Receiver(this);
        mGarudaClientBackend.addGarudaChangeListener(listener);
    }

    /**
     * Backend exceptions propagate to the caller here, unlike the request and send methods below,
     * which only log them.
     */
    public void initialize() throws GarudaConnectionNotInitializedException, BackendAlreadyInitializedException {
        mGarudaClientBackend.initialize();
    }

    public boolean isGarudaAvailable() {
        return mGarudaClientBackend != null && mGarudaClientBackend.isInitialized();
    }

    /**
     * Register this software to GARUDA.
     */
    public void registerSoftwareToGaruda() {

        try {
            if (this.mGarudaClientBackend == null) {
                return;
            }
            // Registration is sent only when not running on the platform. The network, backend and
            // connection exceptions caught below are logged and swallowed, so the caller is not
            // told that registration failed.
            if(!SystemProperty.isGarudaPlatform()) {
                mGarudaClientBackend.registerGadgetToGaruda(SystemProperty.getAppBootstrap());
            }
        } catch (NetworkException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        } catch (BackendNotInitializedException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        } catch (GarudaConnectionNotInitializedException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
    }

    @Deprecated
    public void deregisterSoftwareFromGaruda() {
    }

    public void disconnect() {
    }

    /**
     * A listener added here gets raw backend events directly, bypassing the Receiver's repackaging
     * into parameter maps.
     */
    public void addGarudaChangeListener(PropertyChangeListener l) {
        mGarudaClientBackend.addGarudaChangeListener(l);
    }

    /**
     * Gets the software list compatible with this application.
     *
     * @return software list compatible with this application
     */
    public List<Gadget> getCompatibleSoftwareList() {
        return mGarudaClientBackend.getCompatibleGadgetList();
    }

    /**
     * Request GARUDA for the gadgets that can load the given file.
     *
     * @param fileType File type.
     * @param file File to be loaded.
     */
    public void requestForLoadableSoftwares(String fileType, File file) {
        // Failures are only logged, and the method returns nothing, so the caller cannot tell
        // whether the request went out.
        try {
            mGarudaClientBackend.requestForLoadableGadgets(fileType, file);
        } catch (IllegalStateException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        } catch (GarudaConnectionNotInitializedException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
    }

    public void requestForLoadableSoftwares(String fileType, String fileExtension) {
        try {
            mGarudaClientBackend.requestForLoadableGadgets(fileType, fileExtension);
        } catch (GarudaConnectionNotInitializedException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
    }

    public void sendFile(Gadget soft, String filePath) {
        try {
            // The path is wrapped without an existence check. Network and state failures are
            // logged and swallowed.
            File file = new File(filePath);
            mGarudaClientBackend.sentFileToGadget(soft, file);
        } catch (NetworkException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        } catch (IllegalStateException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
    }

    /**
     * The Receiver calls this with whether the incoming data could be loaded, before it fires the
     * matching event.
     */
    public void responseLoadData(boolean result, Gadget gadget) {
        mGarudaClientBackend.sentLoadDataResponse(result, gadget);
    }

    /**
     * Listeners are keyed by exact property name. The Receiver fires under the backend's names,
     * such as "jp.sbi.garuda.client.backend.loadFile", so a listener must register under that same
     * string.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener parent) {
        mPropertyChangeSupport.addPropertyChangeListener(propertyName, parent);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener parent) {
        mPropertyChangeSupport.removePropertyChangeListener(propertyName, parent);
    }

    protected void firePropertyChange(String propertyName, Object newValue) {
        // The old value is always null, so PropertyChangeSupport never drops the event as
        // unchanged, even when the same value is fired twice.
        mPropertyChangeSupport.firePropertyChange(propertyName, null, newValue);
    }

    protected void firePropertyChange(PropertyChangeEvent evt) {
        // The event is passed on as it is, keeping its original source and old value.
        mPropertyChangeSupport.firePropertyChange(evt);
    }

}
