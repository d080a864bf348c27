package org.melrafen.phdbclient.menu;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import jp.sbi.garuda.platform.commons.Gadget;
import jp.sbi.garuda.platform.commons.net.GarudaConnectionNotInitializedException;

import org.melrafen.phdbclient.garuda.Communicator;
import org.melrafen.modeleditor.logger.Log;

/**
 * This class handles the compatible gadget lists received from Garuda.<br>
 * 
 * 1. {@code requestForLoadableSoftwares} requests compatible gadgets for each of the
 * requested file types in turn; the state is stored as {@code ACTION_REQUEST_COMPATIBLE_GADGETS}
 * and every received list is passed to {@code onReceivedCompatibleGadgets}.<br>
 * 
 * 2. {@code sendFile} requests compatible gadgets for the given file type; the state is stored
 * as {@code ACTION_LOAD_GADGET} and the file is sent to the given gadget if it is in the received list.<br>
 */
public class GotCompatibleGadgetHandler  implements PropertyChangeListener {

    /** State while compatible gadgets are requested for the file types. */
    public static final String ACTION_REQUEST_COMPATIBLE_GADGETS = "REQUEST_COMPATIBLE_GADGETS";
    /** State while a file is waiting to be sent to a gadget. */
    public static final String ACTION_LOAD_GADGET = "LOAD_GADGET";

    /** {@code Communicator} instance */
    private final Communicator mCommunicator;
    
    /** Fetch the current target callback method */
    private String mActionState;
    
    /** The file types to request compatible gadgets for. */
    private final String[] mRequestFileTypes;
    /** Whether each file type has already been requested. */
    private final boolean[] mFileTypeIsRequested;
    /** The file type of the current request. */
    private String mRequestedFileType;
    /** downloaded file for send to */
    private File mDownloadedFile;
    /** load gadget */
    private Gadget mLoadGadget;

    /**
     * requestFileTypes must be non-null. Its length fixes the flag array, and the array itself is
     * kept, not copied.
     */
    public GotCompatibleGadgetHandler(Communicator communicator, String[] requestFileTypes) {
        mCommunicator = communicator;
        mRequestFileTypes = requestFileTypes;
        mFileTypeIsRequested = new boolean[mRequestFileTypes.length];
    }

    /**
     * Only one state is kept. Calling sendFile during a sweep switches mActionState, so the
     * remaining file types are not requested.
     */
    private void onGotCompatibleGadgets(PropertyChangeEvent evt) {

        /*
         * Receiving regarding information of compatible gadgets from GARUDA.
         * Check is this receiving after sending request_compatible_gadgets?
         * If activate, sending receiving gadgets classes to the registered callback function.
         */
        final List<Gadget> gadgets = (List<Gadget>)evt.getNewValue();

        if(ACTION_REQUEST_COMPATIBLE_GADGETS.equals(mActionState)) {
            /*
             * Select FileType index.
             */
            int requestedIndex = -1;
            for(int i=0; i < mRequestFileTypes.length; i++) {
                if(mRequestedFileType.equals(mRequestFileTypes[i])) requestedIndex = i;
            }
            // A sweep started for a type not in mRequestFileTypes stops here, and its list is
            // never passed on.
            if(requestedIndex == -1) {System.err.println(String.format("`%s` was NOT found in requested filetypes", mRequestedFileType)); return ;}

            mFileTypeIsRequested[requestedIndex] = true;

            /*
             * Find the next file type not yet requested.
             */
            boolean isLastRequest = true;
            String nextFileType = null;
            // Types are requested in array order, first unrequested first. Example: with
            // {"phml","sbml"} and a sweep started with "sbml", the sbml answer triggers a request
            // for phml, and the phml answer ends the sweep.
            for(int i=0; i < mRequestFileTypes.length; i++) {
                boolean isFileTypeRequested = mFileTypeIsRequested[i];
                if(!isFileTypeRequested) {isLastRequest = false; nextFileType = mRequestFileTypes[i]; break;}
            }

            // Every received list is passed on, the last one included. Only the follow-up request
            // differs.
            if(isLastRequest) {
                onReceivedCompatibleGadgets(mRequestedFileType, gadgets);
            }else {
                onReceivedCompatibleGadgets(mRequestedFileType, gadgets);

                if(nextFileType != null) {
                    mRequestedFileType = nextFileType;
                    try{
                        // The type string serves as both file type and file extension.
                        mCommunicator.requestForLoadableSoftwares(nextFileType, nextFileType);
                    }catch(GarudaConnectionNotInitializedException ex) {System.err.println(ex.getMessage());}
                }
            }
        }
        
        if(ACTION_LOAD_GADGET.equals(mActionState)) {
            /* conditions */
            Gadget targetGadget = null;
            // No break: if the ID occurs more than once, the last match is used.
            for(Gadget gadget: gadgets) {
                if(mLoadGadget.getID().equals(gadget.getID())) {
                    targetGadget = gadget;
                }
            }
            
            // If the gadget is not in the received list, the file is not sent and no error is
            // reported.
            if(targetGadget != null) {
                mCommunicator.sendFile(targetGadget, mDownloadedFile);
            }
            
            // Cleared whether or not the file was sent; a later list without a request is ignored.
            mActionState = null;
            mLoadGadget = null;
            mDownloadedFile = null;
        }
    }
    
    /**
     * Starts a new sweep. All flags are reset, so every type in mRequestFileTypes is requested
     * again.
     */
    public void requestForLoadableSoftwares(String fileType) {

        try{
            /*
             * ReInitialize booleans.
             */
            for(int i=0; i < mRequestFileTypes.length; i++)
                mFileTypeIsRequested[i] = false;

            mActionState = ACTION_REQUEST_COMPATIBLE_GADGETS;
            mRequestedFileType = fileType;
            mCommunicator.requestForLoadableSoftwares(fileType, fileType);

        }catch(GarudaConnectionNotInitializedException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
    }

    /**
     * The file is not sent here. It goes out only when the next gotSoftwares list contains this
     * gadget's ID. A connection failure is ignored.
     */
    public void sendFile(Gadget gadget, File file, String fileType) {
        try {
            mActionState = ACTION_LOAD_GADGET;
            mDownloadedFile = file;
            mLoadGadget = gadget;
            mCommunicator.requestForLoadableSoftwares(fileType, fileType);
        }catch(GarudaConnectionNotInitializedException ex){
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
    }

    /**
     * Handles the compatible gadget list received from Garuda.
     * @param evt 
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();

        if("jp.sbi.garuda.client.backend.gotSoftwares".equals(propertyName)) {

            onGotCompatibleGadgets(evt);
        }
    }

    /**
     * <p>This method is called for each received list of compatible gadgets
     * and can be overridden by subclasses.</p>
     *
     * @param mRequestedFileType : the requested file type.
     * @param gadgets : compatible gadgets.
     */
    protected void onReceivedCompatibleGadgets(String mRequestedFileType, List<Gadget> gadgets) {}
}
