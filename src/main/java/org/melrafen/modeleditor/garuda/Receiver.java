/*
 * Turns Garuda backend events into property changes on the Communicator. Events that are not
 * GarudaBackendPropertyChangeEvent instances are logged by name and dropped. Load-file and
 * load-stream events are acknowledged to the sending gadget and then forwarded as a map of gadget
 * plus file path or stream. A registration error forwards only its message string, and any other
 * event is forwarded whole.
 */
package org.melrafen.modeleditor.garuda;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import jp.sbi.garuda.client.backend.listeners.GarudaBackendPropertyChangeEvent;
import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.modeleditor.logger.Log;

public class Receiver implements PropertyChangeListener {

    public Communicator mCommunicator;

    public Receiver(Communicator communicator) {
        mCommunicator = communicator;
    }

    /**
     * This is main method of Receiver class. Event comes from GARUDA into GARUDA client backend. Property change events comes into here. 
     * These events are processed and then fired to the listeners by {@link Communicator} class.
     * 
     * @param evt Property change event from GARUDA 
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        Log.i(getClass().getName(), "PropertyName : " + propertyName);
        // Only backend events expose the first and second properties read below, so plain events
        // stop here after being logged.
        if (!(evt instanceof GarudaBackendPropertyChangeEvent)) {
            return;
        }
        GarudaBackendPropertyChangeEvent e = (GarudaBackendPropertyChangeEvent) evt;
        if ("jp.sbi.garuda.client.backend.loadFile".equals(propertyName)) {
            Gadget gadget = (Gadget) e.getFirstProperty();
            String filePath = (String) e.getSecondProperty();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gadget", gadget);
            params.put("filepath", filePath);
            File file = new File(filePath);
            // The acknowledgement is true only if the path names an existing regular file; a
            // directory or a missing path gives false. Listeners receive the event either way,
            // after the reply has been sent.
            mCommunicator.responseLoadData(file.isFile(), gadget);
            mCommunicator.firePropertyChange(propertyName, params);
        } else if ("jp.sbi.garuda.client.backend.loadStream".equals(propertyName)) {
            Gadget gadget = (Gadget) e.getFirstProperty();
            InputStream stream = (InputStream) e.getSecondProperty();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("gadget", gadget);
            params.put("stream", stream);
            // A stream cannot be checked up front, so it is always acknowledged as loaded.
            mCommunicator.responseLoadData(true, gadget);
            mCommunicator.firePropertyChange(propertyName, params);
        } else if ("jp.sbi.garuda.client.backend.gadgetRegistrationError".equals(propertyName)) {
            Object firstProperty = e.getFirstProperty();
            String msg = null;
            // A payload that is not a String leaves msg null, and listeners then receive null as
            // the new value.
            if(firstProperty instanceof String) {
                msg = firstProperty.toString();
            }
            mCommunicator.firePropertyChange(propertyName, msg);
        } else {
            // The whole backend event becomes the new value, so listeners must unpack its
            // properties themselves.
            mCommunicator.firePropertyChange(propertyName, e);
        }
    }

    public void protocolError(String errormsg) {
        // The same message goes both to the log and to standard output.
        Log.e(getClass().getName(), "Listened Protocol Error: " + errormsg);
        System.out.println("Listened Protocol Error: " + errormsg);
    }
}
