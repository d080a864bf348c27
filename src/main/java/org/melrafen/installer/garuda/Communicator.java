/*
 * Wraps a Garuda client backend registered under a fixed gadget ID and name, and passes backend
 * notifications on to the rest of the installer as property-change events. The constructor creates
 * the backend and attaches a Receiver, which turns backend events into calls to
 * firePropertyChange. Listeners added with addPropertyChangeListener therefore receive events
 * keyed by the backend's own property names. isGarudaAvailable reports whether initialize has
 * brought the backend up, and the file-sending methods report failures on standard error instead
 * of throwing.
 */
package org.melrafen.installer.garuda;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.List;

import jp.sbi.garuda.client.backend.BackendAlreadyInitializedException;
import jp.sbi.garuda.client.backend.GarudaClientBackend;
import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.exception.NetworkException;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

import org.melrafen.installer.properties.SystemProperty;

public class Communicator
{
	/**
	 * Also used by SystemProperty to build the gadgets/<id>/ resource and launch paths, so
	 * changing it moves those paths too.
	 */
	public static final String GADGET_ID = "5c148da0-0310-11e3-a03f-f23c91aec05e";
	public static final String NAME = SystemProperty.APPLICATION_NAME;
	public static final String PROVIDER = "MelraFen project";
	public static final String DESCRIPTION = "Installer of MelraFen";

	// sub-modules ++++
	public GarudaClientBackend mGarudaClientBackend;

	// sub-modules ----

	public boolean isGarudaAvailable()
	{
		// The field is public and non-final, so it may have been reassigned to null; the null test
		// keeps this check from throwing.
		return (mGarudaClientBackend != null) && mGarudaClientBackend.isInitialized();
	}

	public void initialize() throws GarudaConnectionNotInitializedException, BackendAlreadyInitializedException
	{
		mGarudaClientBackend.initialize();
	}

	/**
	 * Field initializers run before the constructor body, so this support object exists before the
	 * Receiver can fire anything through it.
	 */
	private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);

	public Communicator()
	{
		mGarudaClientBackend = new GarudaClientBackend(GADGET_ID, NAME);
		Receiver receiver = new Receiver(this);
		mGarudaClientBackend.addGarudaChangeListener(receiver);
	}

	public List<Gadget> getCompatibleSoftwareList()
	{
		return mGarudaClientBackend.getCompatibleGadgetList();
	}

	public void registerSoftwareToGaruda()
	{
	}

	@Deprecated
	public void deregisterSoftwareFromGaruda()
	{
	}

	public void requestForLoadableSoftwares(String fileType, File file)
			throws GarudaConnectionNotInitializedException
	{
		mGarudaClientBackend.requestForLoadableGadgets(fileType, file);
	}

	public void requestForLoadableSoftwares(String fileType, String fileExtension)
			throws GarudaConnectionNotInitializedException
	{
		mGarudaClientBackend.requestForLoadableGadgets(fileType, fileExtension);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener parent)
	{
		mPropertyChangeSupport.addPropertyChangeListener(propertyName, parent);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener parent)
	{
		mPropertyChangeSupport.removePropertyChangeListener(propertyName, parent);
	}

	/**
	 * Receiver calls this for every backend event it forwards.
	 */
	protected void firePropertyChange(String propertyName, Object newValue)
	{
		// Because the old value is always null, PropertyChangeSupport delivers every event, even
		// when newValue is null or repeats the last value. It skips only events whose old and new
		// values are equal and non-null.
		mPropertyChangeSupport.firePropertyChange(propertyName, null, newValue);
	}

	/**
	 * Wraps the path in a File and then does the same as the File overload. Network and
	 * illegal-state failures are printed and swallowed, so the caller gets no signal that the send
	 * failed.
	 */
	public void sendFile(Gadget gadget, String filePath)
	{
		File file = new File(filePath);
		try
		{
			mGarudaClientBackend.sentFileToGadget(gadget, file);
		}
		catch (NetworkException e)
		{
			System.err.println(e.getMessage());			
		}
		catch (IllegalStateException e)
		{
			System.err.println(e.getMessage());	
		}
	}

	public void sendFile(Gadget gadget, File file)
	{
		try
		{
			mGarudaClientBackend.sentFileToGadget(gadget, file);
		}
		catch (NetworkException e)
		{
			System.err.println(e.getMessage());			
		}
		catch (IllegalStateException e)
		{
			System.err.println(e.getMessage());	
		}
	}

	/**
	 * Receiver calls this for each loadFile event, passing whether the received path names an
	 * existing regular file.
	 */
	public void responseLoadData(boolean result, Gadget gadget)
	{
		mGarudaClientBackend.sentLoadDataResponse(result, gadget);
	}
}
