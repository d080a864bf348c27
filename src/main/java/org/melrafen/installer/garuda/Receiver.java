/*
 * Listens to Garuda backend property changes and re-fires each one through its Communicator,
 * reshaping the payload according to the event name. Events that are not backend events are
 * dropped. A loadFile event is first answered to the sending gadget and then published as a map
 * with the keys "gadget" and "filepath". A loadStream event is forwarded whole, gotSoftwares
 * forwards the gadget list, and any other name is forwarded with a null value.
 */
package org.melrafen.installer.garuda;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.modeleditor.logger.Log;

public class Receiver implements PropertyChangeListener
{
	public Communicator mCommunicator;

	public Receiver(Communicator communicator)
	{
		this.mCommunicator = communicator;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String propertyName = evt.getPropertyName();
		// The payload accessors used below exist only on the backend event subtype, so other
		// events are ignored before the cast.
		if(!(evt instanceof GarudaBackendPropertyChangeEvent))
			return;

		GarudaBackendPropertyChangeEvent garudaPropertyEvt = (GarudaBackendPropertyChangeEvent)evt;
		if("jp.sbi.garuda.client.backend.gadgetConnectionEstablished".equals(propertyName))
		{
			mCommunicator.firePropertyChange(propertyName, null);
		}
		else if ("jp.sbi.garuda.client.backend.loadFile".equals(propertyName))
		{
			Gadget gadget = (Gadget)garudaPropertyEvt.getFirstProperty();
			String filePath = (String)garudaPropertyEvt.getSecondProperty();

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("gadget", gadget);
			params.put("filepath", filePath);

			File file = new File(filePath);
			// The reply goes to the sender before local listeners are told. A missing path or a
			// directory yields false, yet the event is still published below.
			mCommunicator.responseLoadData(file.isFile(), gadget);

			mCommunicator.firePropertyChange(propertyName, params);
		}
		else if ("jp.sbi.garuda.client.backend.loadStream".equals(propertyName))
		{
			mCommunicator.firePropertyChange(propertyName, evt);
		}
		else if("jp.sbi.garuda.client.backend.gotSoftwares".equals(propertyName))
		{
			List<Gadget> gadgets = (List<Gadget>)garudaPropertyEvt.getFirstProperty();
			mCommunicator.firePropertyChange(propertyName, gadgets);
		}
		else
		{
			mCommunicator.firePropertyChange(propertyName, null);
		}
	}

	/**
	 * Logs the message under this class's name as the tag.
	 */
	public void protocolError(String errormsg)
	{
		Log.e(getClass().getName(), "Listened Protocol Error: " + errormsg);
	}
}
