/*
 * Keeps the application's key/value settings in one static Properties map. The map is loaded from
 * SystemProperty.getPropertyPath() on the first read or write and saved back to that file only by
 * a shutdown hook registered when the class loads. Writes therefore change memory alone until the
 * JVM exits. The first call needs SystemProperty.init to have run, so that the path is known and
 * the file exists.
 */
package org.melrafen.phdbclient.preferences;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class PropertyOperator {
  /**
   * Create a shutdown hook (a thread executed when the JVM terminates) that
   * stores the properties.
   */
  static {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        try {
          store();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  private static Properties mProperties = null;
  
  private static Properties getProperties() throws IOException {
    /** Read our configuration */
    if (mProperties == null) {
      mProperties = new Properties();

      String propertyPath = SystemProperty.getPropertyPath();

      // FileReader throws if the file is missing, which is why SystemProperty.init creates an
      // empty one beforehand.
      try (FileReader reader = new FileReader(propertyPath)) {
        mProperties.load(reader);
      }
    }

    return mProperties;
  }

  private static void store() throws IOException {
    Properties properties = getProperties();
    String propertyPath = SystemProperty.getPropertyPath();
    File propertyFile = new File(propertyPath);
    // FileWriter truncates the file, so afterwards it holds exactly the map, including entries
    // that were loaded and never changed.
    try (FileWriter writer = new FileWriter(propertyFile)) {
      properties.store(writer, "");
    }

  }

  
  public static void write(String key, String value) throws IOException {
    Properties properties = getProperties();
    properties.setProperty(key, value);
  }

  public static String read(String key) throws IOException {
    Properties properties = getProperties();
    
    return properties.getProperty(key);
  }
  
  private PropertyOperator() {
    
  }
}
