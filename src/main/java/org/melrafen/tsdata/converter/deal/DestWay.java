/*
 * Offers the choices for where converted files go; each is a shared instance whose toString gives
 * the label shown to users. A caller asks showDestinationChooser for the directory, which either
 * returns a fixed one or opens a dialog. getDestination then returns the last chosen value. The
 * Garuda choice writes into a temporary directory and records, per file type, which gadget the
 * user picked.
 */
package org.melrafen.tsdata.converter.deal;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import jp.sbi.garuda.platform.commons.Gadget;

import org.melrafen.tsdata.converter.file.ConverterObject;
import org.melrafen.tsdata.converter.file.FileUtility;
import org.melrafen.tsdata.converter.garuda.GarudaClient;
import org.melrafen.tsdata.converter.ui.GarudaWayChooser;

public abstract class DestWay<T> {
    /**
     * These are built once when the class loads, so the Garuda instance registers with
     * GarudaClient and creates its temporary directory at that point.
     */
    public static final DestWay SAME_DIRECTORY = new DestSameDir();
    public static final DestWay DESKTOP = new DestDesktop();
    public static final DestWay GARUDA = new DestGaruda();
    public static final DestWay OTHER = new DestOther();

    private String title;
    protected T destination;

    public DestWay(String title) {
        this.title = title;
    }
    public abstract T getDestination();

    public abstract T showDestinationChooser(Component c);

    @Override
    public String toString() {
        return title;
    }

    public static class DestSameDir extends DestWay<File> {
        private DestSameDir() {
            super("Same directory as input");

            // A null destination, which ConvertJob reads as the input file's parent directory.
            this.destination = null;
        }

        @Override
        public File getDestination() {

            return destination;
        }

        @Override
        public File showDestinationChooser(Component c) {
            return this.getDestination();
        }
    }

    public static class DestDesktop extends DestWay<File> {
        public DestDesktop() {
            super("Desktop");
            String userHome = System.getProperty("user.home");
            // Desktop folder under the user's home directory; the folder's existence is not
            // checked.
            this.destination = new File(userHome, "Desktop");
        }

        @Override
        public File getDestination() {
            return destination;
        }

        @Override
        public File showDestinationChooser(Component c) {
            return this.getDestination();
        }

    }

    public static class DestOther extends DestWay<File> {
        private DestOther() {
            super("Other...");
        }

        @Override
        public File getDestination() {
            return destination;
        }

        @Override
        public File showDestinationChooser(Component c) {
            JFileChooser fc = new JFileChooser();

            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            int returnVal = fc.showOpenDialog(c);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // On cancel the previous choice is kept, and before any approval the destination
                // stays null.
                this.destination = fc.getSelectedFile();
            }
            return this.destination;
        }

    }

    public static class DestGaruda extends DestWay<File> implements
            GarudaClient.Listener {
        private GarudaWayChooser garudaWayChooser = null;
        private HashMap<ConverterObject.FileType, Gadget> selectedGadgets = null;

        private DestGaruda() {
            super("Garuda");

            // Registering as a listener lets onConnected build the gadget chooser once a Garuda
            // connection exists.
            GarudaClient garudaClient = GarudaClient.getInstance();
            garudaClient.addGarudaClientListener(this);
            try {
                this.destination = FileUtility.createTempDirectory(
                        "converter", "");
            } catch (IOException ex) {
                // Falls back to the system temporary directory so that a destination is always
                // set.
                this.destination = new File(System.getProperty("java.io.tmpdir"));
                System.err.println("Could not create the temporary directory");
            }
        }

        @Override
        public File getDestination() {
            return destination;
        }

        @Override
        public File showDestinationChooser(Component c) {
            // garudaWayChooser is only created in onConnected, so this needs a prior connection.
            // The returned map keys each file type to the gadget picked for it.
            selectedGadgets = garudaWayChooser
                    .showOpenDialog((Frame) SwingUtilities.getWindowAncestor(c));
            return destination;
        }

        public Gadget getSelectedGadget(ConverterObject.FileType fileType) {
            // The map is set only by showDestinationChooser, so a call before any dialog finds no
            // map.
            return selectedGadgets.get(fileType);
        }

        @Override
        public void onConnected() {
            // The chooser covers the CSV, ISD and XML file types.
            garudaWayChooser = new GarudaWayChooser(new ConverterObject.FileType[] {
                    ConverterObject.FileType.CSV, ConverterObject.FileType.ISD,
                    ConverterObject.FileType.XML });
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onReceivedFile(File file, Gadget sender) {

        }

        @Override
        public void onReceivedStream(InputStream stream, Gadget sender) {

        }

        @Override
        public void onReceivedCompatibleGadgets(List<Gadget> compatibleGadgets) {

        }

    }
}
