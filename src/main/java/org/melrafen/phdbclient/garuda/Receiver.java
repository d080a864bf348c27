/*
 * Turns events from the Garuda backend into property changes on the Communicator, which registers
 * this listener on its backend when it is built. Load requests are answered first: the sending
 * gadget gets a yes or no response, and then the event is re-fired. A "gotSoftwares" event is
 * re-fired with the compatible gadget list taken from the backend. Every other event name is
 * passed on with no value.
 */
package org.melrafen.phdbclient.garuda;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.modeleditor.logger.Log;

public class Receiver implements PropertyChangeListener{

    public Communicator mCommunicator;

    public Receiver(Communicator communicator) {
        mCommunicator = communicator;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        Log.i(getClass().getName(), "Property Name : " + propertyName);

        // Events that are not Garuda backend events are logged above but go no further.
        if (!(evt instanceof GarudaBackendPropertyChangeEvent)) return ;

        GarudaBackendPropertyChangeEvent garudaPropertyEvt
                = (GarudaBackendPropertyChangeEvent) evt;

        if("jp.sbi.garuda.client.backend.gadgetConnectionEstablished".equals(propertyName)) {

            mCommunicator.firePropertyChange(propertyName, null);

        }else if("jp.sbi.garuda.client.backend.loadFile".equals(propertyName)) {

            /*
             * (in String)filepath, originGadget
             */
            final Gadget gadget  = (Gadget) garudaPropertyEvt.getFirstProperty();
            final String filePath = (String)garudaPropertyEvt.getSecondProperty();

            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gadget", gadget);
            params.put("filepath", filePath);
            
            File file = new File(filePath);
            // The gadget is told the load succeeded only if the path names an existing regular
            // file, and it is told before any Communicator listener sees the event.
            mCommunicator.responseLoadData(file.isFile(), gadget);
            mCommunicator.firePropertyChange(propertyName, params);

        }else if("jp.sbi.garuda.client.backend.loadStream".equals(propertyName)) {

            /*
             * (in InputStream)stream, originGadget
             */
            final Gadget gadget  = (Gadget) garudaPropertyEvt.getFirstProperty();
            final InputStream is = (InputStream)garudaPropertyEvt.getSecondProperty();

            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gadget", gadget);
            params.put("filestream", is);

            boolean canRead = false;

            // A stream counts as readable only if it reports bytes available right now; an
            // IOException leaves the answer false.
            try{canRead = is.available() > 0;}catch(IOException ex){}

            mCommunicator.responseLoadData(canRead, gadget);
            mCommunicator.firePropertyChange(propertyName, params);

        }else if("jp.sbi.garuda.client.backend.gotSoftwares".equals(propertyName)) {

            // The event's own value is not used; the list is read from the backend instead.
            List<Gadget> gadgets = mCommunicator.getCompatibleSoftwareList();
            mCommunicator.firePropertyChange(propertyName, gadgets);

        }else {

            // The old value is also null, so PropertyChangeSupport still delivers these events to
            // listeners.
            mCommunicator.firePropertyChange(propertyName, null);
        }
    }

    public void protocolError(String errormsg) {
        Log.e(getClass().getName(), "Listened Protocol Error: " + errormsg);
    }
}
