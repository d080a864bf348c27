package org.melrafen.phdbclient.garuda;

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

import org.melrafen.phdbclient.preferences.SystemProperty;

/**
 * Bridges this gadget and Garuda. Backend events go to a Receiver, which re-fires them here so
 * that listeners added through addPropertyChangeListener get them under the same property names.
 */
public class Communicator {
    
    /**
     * GADGET_ID and NAME are passed to the backend constructor and identify this gadget to Garuda.
     */
    public static final String GADGET_ID = "d7b0db00-8a1e-11e2-9e96-0800200c9a66";
    public static final String NAME = "PH Database";
    public static final String PROVIDER = "OIST";
    public static final String DESCRIPTION = "PH-Database is a database for PHML models, Time-series data, and morphological data. This PHDB client can search PHML models in PH-Database. ";

    /** The <code>PropertyChangeSupport</code> object is used for notifying
     * the changes of properties to the listener. */
    private final PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

    /** The backed for connecting to GARUDA. */
    private final GarudaClientBackend mGarudaClientBackend;

    /** The filter for sending the models to compatible Garuda Gadgets. */
    public static final List<FileFormat> OUTPUT_FILEFORMAT = Arrays.asList(new FileFormat[]{
        new FileFormat("phml", "phml"),
        new FileFormat("xml", "phml"),
        new FileFormat("sbml", "sbml"),
        new FileFormat("xml", "sbml"),
        new FileFormat("xml", "xml")
    });

    /**
     * Empty: no input file formats are listed.
     */
    public static final List<FileFormat> INPUT_FILEFORMAT = Arrays.asList(new FileFormat[]{ });
    
    public static final List<String> APP_CATEGORY = Arrays.asList(new String[]{
        "Database"
    });

    public Communicator() {

        SystemProperty.getIconPath();

        SystemProperty.getScreenshotPaths();

        // Initialize main backend.
        mGarudaClientBackend = new GarudaClientBackend(GADGET_ID, NAME);

        // Registered in the constructor, so the Receiver is in place before initialize() can be
        // called.
        mGarudaClientBackend.addGarudaChangeListener(new Receiver(this));
    }

    public boolean isGarudaAvailable() {
        // Check this before calls that throw GarudaConnectionNotInitializedException.
        return mGarudaClientBackend != null && mGarudaClientBackend.isInitialized();
    }

    /**
     * Must succeed before registration or gadget requests. A repeated call is declared to throw
     * BackendAlreadyInitializedException.
     */
    public void initialize() throws GarudaConnectionNotInitializedException, BackendAlreadyInitializedException {
        mGarudaClientBackend.initialize();
    }

    /**
     * Listeners added here go straight to the backend and receive raw Garuda events, unlike
     * addPropertyChangeListener, whose listeners get the events re-fired by Receiver.
     */
    public void addGarudaChangeListener(PropertyChangeListener listener) {
        mGarudaClientBackend.addGarudaChangeListener(listener);
    }

    /**
     * This method returns all found compatible gadgets.
     * {@link Gadget} is an API class for Compatible gadgets.
     * @return the compatible gadgets
     */
    public List<Gadget> getCompatibleSoftwareList() {
        return mGarudaClientBackend.getCompatibleGadgetList();
    }

    /**
     * This method registers gadget to GARUDA.
     */
    public void registerSoftwareToGaruda() {
        // Failures are only printed to standard error and never rethrown, so callers cannot tell
        // whether registration succeeded.
        try{
            mGarudaClientBackend.registerGadgetToGaruda(SystemProperty.getAppBootstrap());

        } catch (NetworkException ex) {
            System.err.println(ex.getMessage());
        }catch (BackendNotInitializedException ex){
            System.err.println(ex.getMessage());
        } catch (GarudaConnectionNotInitializedException ex) {
            System.err.println(ex.getMessage());
        }
    }

    @Deprecated
    public void deregisterSoftwareFromGaruda() {
    }

    /**
     * The compatible softwares can be selected when its users request for compatible gadgets to any file format or any file.
     * @param fileType the file type to look up compatible gadgets for
     * @param file the file to be loaded
     * @throws GarudaConnectionNotInitializedException 
     */
    public void requestForLoadableSoftwares(String fileType, File file) throws GarudaConnectionNotInitializedException {
        // Nothing is returned. The compatible list is read later, when the backend fires
        // gotSoftwares and Receiver forwards it.
        mGarudaClientBackend.requestForLoadableGadgets(fileType, file);
    }

    /**
     * The compatible softwares can be selected when its users request for compatible gadgets to any file format or any file.
     * @param fileType the file type to look up compatible gadgets for
     * @param fileExtension the file extension to look up compatible gadgets for
     * @throws GarudaConnectionNotInitializedException 
     */
    public void requestForLoadableSoftwares(String fileType, String fileExtension) throws GarudaConnectionNotInitializedException {
        mGarudaClientBackend.requestForLoadableGadgets(fileType, fileExtension);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        mPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }
    
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        mPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * The old value is always null, and PropertyChangeSupport fires whenever either value is null,
     * so every call is delivered. This includes repeated calls and calls with a null new value.
     */
    protected void firePropertyChange(String propertyName, Object newValue) {
        mPropertyChangeSupport.firePropertyChange(propertyName, null, newValue);
    }

    /**
     * Network and illegal-state failures are printed, not thrown, so the caller gets no sign that
     * sending failed.
     */
    public void sendFile(Gadget gadget, String filePath) {
        File file = new File(filePath);

        try{
            mGarudaClientBackend.sentFileToGadget(gadget, file);

        }catch(NetworkException e) {
            System.err.println(e.getMessage());
        }catch(IllegalStateException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Same as the path variant, but first prints the file path to standard error.
     */
    public void sendFile(Gadget gadget, File file) {
        System.err.println(file.getPath());
        try{
            mGarudaClientBackend.sentFileToGadget(gadget, file);

        }catch(NetworkException e) {
            System.err.println(e.getMessage());
        }catch(IllegalStateException e) {
            System.err.println(e.getMessage());
        }
    }

    public void responseLoadData(boolean result, Gadget gadget) {
        // result tells the gadget that offered the data whether it can be loaded. Receiver calls
        // this for every loadFile and loadStream event.
        mGarudaClientBackend.sentLoadDataResponse(result, gadget);
    }
}
