/*
 * Reads and writes single key/value settings in the properties file inside the working directory,
 * reopening the file on every call. initialize must run first so the file exists; writeValue then
 * loads every entry, changes one, and stores them all back.
 */
package org.melrafen.modeleditor.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyOperate {

    public static String getPropertyFilePath() {
        return new StringBuilder(SystemProperty.getSystemWorkingDir())
                .append(SystemProperty.PROPERTY_PROPERTIES).toString();
    }

    private static String getTmpFilePath(final String fname) {
        // Working directory plus a dot-prefixed name, giving a hidden-style file beside the
        // settings.
        return new StringBuilder(SystemProperty.getSystemWorkingDir()).append(".").append(fname).toString();
    }

    public static void initialize() throws IOException {
        final String proppath = getPropertyFilePath();
        final File propfile = new File(proppath);
        // An existing file is left untouched, so stored settings survive restarts.
        if (!propfile.exists()) {
            propfile.createNewFile();
        }
    }

    public static void writeValue(final String key, final String val) {
        final String proppath = getPropertyFilePath();
        final Properties props = new Properties();

        // Errors are printed and swallowed; the caller learns nothing, and if the file is missing
        // nothing is written.
        try {
            final FileInputStream fis = new FileInputStream(proppath);
            props.load(fis);
            props.setProperty(key, val);
            fis.close();

            // Opened only after the input stream is closed, since this truncates the same file.
            final FileOutputStream fos = new FileOutputStream(proppath);
            props.store(fos, null);
            fos.close();
        } catch (final FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    public static String readValue(final String key) {
        final String proppath = getPropertyFilePath();

        try {
            final Properties props = new Properties();
            final FileInputStream fis = new FileInputStream(proppath);
            props.load(fis);
            fis.close();
            // "" covers both a missing key and a failed read, so callers cannot tell them apart.
            return props.getProperty(key, "");
        } catch (final IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Only static methods; no instances.
     */
    private PropertyOperate() {
    }
}
