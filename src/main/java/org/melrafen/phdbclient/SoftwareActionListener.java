package org.melrafen.phdbclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.phdbclient.garuda.Communicator;

/**
 * This class enables user to send data to a software
 */
public class SoftwareActionListener implements ActionListener {

    Gadget gadget;
    Communicator comm;
    String filePath;

    /**
     * Stores the communicator, target gadget and file path used each time the action fires.
     */
    public SoftwareActionListener(Communicator c, Gadget s, String f) {
        comm = c;
        gadget = s;
        filePath = f;
    }

    /**
     * Sends filePath to gadget; with a null communicator the action does nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        //send file using communicator
        if (comm != null) {
            comm.sendFile(gadget, filePath);
        }

    }
}
