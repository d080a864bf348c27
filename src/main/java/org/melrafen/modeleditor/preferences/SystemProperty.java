/*
 * Prepares the process at startup and then serves the chosen platform's paths. init must run
 * before any getter: it reads flags from the command-line arguments, picks an ISystemProperty
 * implementation, creates the working directory, recreates the log file and makes sure the
 * properties file exists. Afterwards the static getters forward to that implementation, held in
 * shared static state alongside the flags.
 */
package org.melrafen.modeleditor.preferences;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.melrafen.modeleditor.logger.Log;

public class SystemProperty {

    public static final String APPLICATION_NAME = "XML Viewer";
    public static final String BATIK_CONFIGURATION_SUBDIRECTORY = ".xmlviewer";
    public static final String PROPERTY_USER_HOME = "user.home";
    public static final String PROPERTY_USER_DIR = "user.dir";
    public static final String PROPERTY_PROPERTIES = "xmlviewer.properties";

    /**
     * Null until init; every forwarding getter throws NullPointerException before then.
     */
    private static ISystemProperty mPropertyProxy = null;
    private static boolean mIsGarudaPlatform = false;
    private static boolean mIsDevelopment = false;
    private static boolean mIsTest = false;
    /**
     * Set only by --log; controls both the log file and whether console output is kept.
     */
    private static boolean mLoggingEnabled = false;

    private SystemProperty() {
    }

    public static void init(final String[] args) throws IOException {
        // These AWT properties take effect only if set before AWT starts, so they are set first.
        if (isMacOS()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name",
                    APPLICATION_NAME);
        }

        parseArguments(args);
        // Must follow parseArguments, since the factory reads the development and Garuda flags.
        mPropertyProxy = factorySystemProperty();

        final File workingDir = new File(mPropertyProxy.getSystemWorkingDir());
        // exists is checked first because mkdirs returns false when the directory is already
        // there, which would otherwise count as a failure.
        if (!workingDir.exists() && !workingDir.mkdirs()) {
            throw new IOException("Couldn't create the working directory.");
        }

        final String separator = System.getProperty("file.separator");
        // This file, named "log", is the one Log writes to; it is emptied on each start and
        // deleted when the JVM exits normally.
        final File logFile = new File(workingDir + separator + "log");
        if(logFile.exists()) {
        	logFile.delete();
        }
        logFile.createNewFile();
        logFile.deleteOnExit();
        Log.initialize(logFile, mLoggingEnabled);
        // ASSERT is the highest level, so every log call passes the threshold.
        Log.setLevel(Log.ASSERT);
        // A stream whose write ignores every byte; anything printed to System.out or System.err
        // then goes nowhere.
        if (!mLoggingEnabled) {
            // Discard all console output when logging is disabled
            final PrintStream nullStream = new PrintStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {

                }
            });

            System.setOut(nullStream);
            System.setErr(nullStream);
        }

        final File propFile = new File(getPropertyPath());
        // PropertyOperate.initialize creates the same file if it is missing; the checks below
        // create a missing parent directory and replace a directory at that path, though delete
        // succeeds only on an empty one.
        PropertyOperate.initialize();
        if (!propFile.exists()) {
            final File parentDir = propFile.getParentFile();
            parentDir.mkdirs();
            propFile.createNewFile();
        } else if (propFile.isDirectory()) {
            propFile.delete();
            propFile.createNewFile();
        }
        
    }

    private static void parseArguments(final String[] args) {
        final int length = args.length;
        // Only these two flags are reset; test and logging keep any true value from an earlier
        // call.
        mIsDevelopment = false;
        mIsGarudaPlatform = false;

        for (int i = 0; i < length; ++i) {
            final String argument = args[i];
            // Unknown double-dash options, single-dash options and plain arguments are all
            // ignored.
            if (argument.startsWith("--")) {
                if ("--garuda".equals(argument)) {
                    mIsGarudaPlatform = true;
                } else if ("--development".equals(argument)) {
                    mIsDevelopment = true;
                } else if ("--test".equals(argument)) {
                    mIsTest = true;
                } else if ("--log".equals(argument)) {
                    mLoggingEnabled = true;
                }
            } else if (argument.startsWith("-")) {
                continue;
            }
        }
    }

    private static ISystemProperty factorySystemProperty() {
        // Priority runs development, then Garuda, then OS detection; e.g. "--development --garuda"
        // on Windows yields BasicSystemProperty.
        if (mIsDevelopment) {
            return new BasicSystemProperty();
        } else if (isGarudaPlatform()) {
            return new SystemPropertyForGaruda();
        } else if (isMacOS()) {
            return new SystemPropertyForMacOS();
        } else if (isWinOS()) {
            return new SystemPropertyForWindows();
        } else if (isOtherOS()) {
            return new SystemPropertyForOtherOS();
        }

        System.err.println("Does not found ostype.");
        return null;
    }

    @SuppressWarnings("unused")
    private static void outputSystemProperties() {
        final Properties p = System.getProperties();
        final TreeMap map = new TreeMap();
        map.putAll(p);
        final Iterator itr = map.keySet().iterator();
        while (itr.hasNext()) {
            final String key = (String) itr.next();
            final String value = (String) map.get(key);
        }
    }

    public static boolean isLoggingEnabled() {
        return mLoggingEnabled;
    }

    public static boolean isMacOS() {
        // Substring match on the lowercased name, e.g. "Mac OS X" becomes "mac os x", which
        // contains "mac".
        return getOSName().indexOf("mac") >= 0;
    }

    public static boolean isWinOS() {
        return getOSName().indexOf("win") >= 0;
    }

    public static boolean isOtherOS() {
        // True for any name that matches neither, e.g. "linux".
        return !isMacOS() && !isWinOS();
    }

    public static boolean isGarudaPlatform() {
        return mIsGarudaPlatform;
    }

    public static String getOSName() {
        // Lowercased so the substring checks above ignore case.
        return System.getProperty("os.name").toLowerCase();
    }

    public static String getSystemWorkingDir() {
        return mPropertyProxy.getSystemWorkingDir();
    }

    public static String getApplicationDir() {
        return mPropertyProxy.getApplicationDir();
    }

    public static String getResourceDir() {
        return mPropertyProxy.getResourceDir();
    }

    public static String getResource(final String fname) {
        return mPropertyProxy.getResource(fname);
    }

    public static List<String> getScreenshotPaths() {
        return mPropertyProxy.getScreenshotPaths();
    }

    public static String getIconPath() {
        return mPropertyProxy.getIconPath();
    }

    public static String getAppBootstrap() {
        return mPropertyProxy.getBootstrap();
    }

    public static String getPropertyPath() {
        return mPropertyProxy.getPropertyPath();
    }

    public static int getShortcutBaseKey() {
        return mPropertyProxy.getShortcutBaseKey();
    }
}
