/*
 * Sets up the program at startup and then answers global path and platform queries. init must run
 * first: it reads the command-line flags and picks an ISystemProperty implementation from them and
 * the OS name. It then creates the working directory, a fresh log file and the settings file,
 * silences the console when logging is off, and exits if the model database server does not
 * answer. The static path getters only forward to the chosen implementation, so calling them
 * before init throws NullPointerException.
 */
package org.melrafen.phdbclient.preferences;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.melrafen.modeleditor.logger.Log;
import org.melrafen.phdbclient.modeldb.ModelDb;

/**
 * Global configuration settings
 * 
 */
public class SystemProperty {
	private SystemProperty() {}

	public final static String APPLICATION_NAME = "PHDB Client";
	public final static String BATIK_CONFIGURATION_SUBDIRECTORY = ".phdbclient";
	public final static String PROPERTY_USER_HOME = "user.home";
	public final static String PROPERTY_USER_DIR = "user.dir";
	public final static String PROPERTY_PROPERTIES = "phdb-client.properties";
	
	public final static String HTTP_LINE_SEPARATOR = "\r\n";

	public static void init(String [] args) throws IOException {
	  if (isMacOS()) {
	    /** Get our program work seamlessly on Mac OS. */
	    System.setProperty("apple.laf.useScreenMenuBar", "true");
	    System.setProperty("com.apple.mrj.application.apple.menu.about.name",
	        APPLICATION_NAME);
	  }
	  
	  // Flags are parsed before the factory call because development and Garuda mode decide which
	  // implementation gets built.
	  parseArguments(args);


    mPropertyProxy = factorySystemProperty();
    
    File workingDir = new File(mPropertyProxy.getSystemWorkingDir());
    if (!workingDir.exists()) {
      if (workingDir.mkdirs() == false) {
        System.err.println("Couldn't create the working directory.");
      }
    }

    String separator = System.getProperty("file.separator");
    // File drops the trailing separator of the working-directory path, so this yields e.g.
    // /home/u/.phdbclient/log.
    File logFile = new File(workingDir + separator + "log");
    // Deleting and then recreating the file leaves the log holding only the current run.
    if (logFile.exists()) {
      logFile.delete();
    }
    logFile.createNewFile();

    /** Initialize log */
    Log.initialize(logFile, mLoggingEnabled);
    Log.setLevel(Log.ASSERT);
    
    // Unless --log was given, all console output of the process is dropped from here on.
    if ( ! mLoggingEnabled) {
      /**
       * Discard standard output and error when logging is disabled.
       */
      PrintStream nullStream = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) throws IOException {
          return;
        }
      });
      
      System.setOut(nullStream);
      System.setErr(nullStream);
    }

    
    // The settings file is created empty so PropertyOperator can open it for reading on first use;
    // a directory at that path is deleted and replaced by a file.
    File propFile = new File(getPropertyPath());
    if ( ! propFile.exists()) {
      File parentDir = propFile.getParentFile();
      parentDir.mkdirs();
      propFile.createNewFile();
    } else if (propFile.isDirectory()) {
      propFile.delete();
      propFile.createNewFile();
    }
    
    /** Initialize database. */
    ModelDb modelDbApi = ModelDb.getInstance();
    // An unreachable server shows a modal error with no parent window and ends the process with
    // status 1, so in that case init never returns.
    if (modelDbApi.isServerAlived() == false) {
      JOptionPane.showMessageDialog(null,
          "Does not access to PH Database.",
          "Error on connect to PH Database",
          JOptionPane.ERROR_MESSAGE);
      
      System.exit(1);
    }
	  

	  Log.i(SystemProperty.class.getName(),
	      String.format("%s initialized.", APPLICATION_NAME));
	}
	
  /**
   * Only arguments starting with "--" are recognised, and each can only switch its mode on;
   * unknown ones and single-dash switches are ignored. The development and Garuda flags are reset
   * on each call, but the test and log flags are not. For example, {"--log", "--garuda"} enables
   * logging and Garuda mode.
   */
  private static void parseArguments(final String [] args) {
    int length = args.length;

    mIsDevelopment = false;
    mIsGarudaPlatform = false;
    
    for (int i = 0; i < length; ++i) {
      String argument = args[i];
      if (argument.startsWith("--")) {
        if ("--garuda".equals(argument)) {
          mIsGarudaPlatform  = true;
        } else if ("--development".equals(argument)) {
          mIsDevelopment = true;
        } else if ("--test".equals(argument)) {
          mIsTest = true;
        } else if ("--log".equals(argument)) {
          mLoggingEnabled = true; 
        }
      } else if (argument.startsWith("-")) {
        // switches
      }
    }
  }
  
	/**
	 * The first match wins: development beats Garuda and Garuda beats the OS checks, so
	 * "--development --garuda" still yields BasicSystemProperty. Mac is tested before Windows.
	 */
	private static ISystemProperty factorySystemProperty() {
    if (mIsDevelopment == true) {
      return new BasicSystemProperty();
    } else if (isGarudaPlatform() == true) {
      return new SystemPropertyForGaruda();
    } else if (isMacOS() == true) {
      return new SystemPropertyForMacOS();
    } else if (isWinOS() == true) {
      return new SystemPropertyForWindows();
    } else if (isOtherOS() == true) {
      return new SystemPropertyForOtherOS();
    } else {
      System.err.println("Does not found ostype.");
      
      return null;
    }

	}
	
	private static void outputSystemProperties() {
	  Properties p = System.getProperties();
	  
	  /** Sort by keys */
	  TreeMap map = new TreeMap();
	  map.putAll(p);
	  
	  Iterator itr = map.keySet().iterator();
	  while (itr.hasNext()) {
	    String key = (String)itr.next();
	    String value = (String)map.get(key);
	  }
	}
	
	/** OS types */
  public static boolean isMacOS() {
    // getOSName lowercases os.name, so these are case-insensitive substring tests; "Mac OS X"
    // matches "mac".
    return getOSName().indexOf("mac") >= 0;
  }

  public static boolean isWinOS() {
    return getOSName().indexOf("win") >= 0;
  }
  
  /**
   * True whenever both checks fail, e.g. for "linux".
   */
  public static boolean isOtherOS() {
    return isMacOS() == false && isWinOS() == false;
  }
  
  public static boolean isGarudaPlatform() {
    return mIsGarudaPlatform;
  }
  
  public static boolean isTestMode() {
    return mIsTest;
  }
  
  public static String getOSName() {
    return System.getProperty("os.name").toLowerCase();
  }


  /**
   * Set by init and read by every path getter below.
   */
  private static ISystemProperty mPropertyProxy = null;
  
  /** Detection of a Garuda platform. */
  private static boolean mIsGarudaPlatform = false;
  
  /** Developer mode, offer more options */
  static boolean mIsDevelopment = false;
  
  private static boolean mLoggingEnabled = false;
  
  /**
   * Test mode, for automatic testing.
   */
  private static boolean mIsTest = false;
  private static final String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)";

  public static String httpSeparator() {
    return SystemProperty.HTTP_LINE_SEPARATOR;
  }
  
  public static String userAgent() {
    return USER_AGENT;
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
  
  public static String getResource(String fname) {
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
  
  /**
   * PropertyOperator finds the settings file through this.
   */
  public static String getPropertyPath() {
    return mPropertyProxy.getPropertyPath();
  }
  
}
