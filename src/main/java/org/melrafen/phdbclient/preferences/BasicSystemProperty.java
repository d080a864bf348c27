/*
 * Builds the application's file paths from the JVM's user.home, user.dir and file.separator
 * properties, giving a default layout that the platform-specific subclasses override piece by
 * piece. The paths are chained: getIconPath and getScreenshotPaths go through getResource, which
 * goes through getResourceDir and then getApplicationDir. An override of a lower method therefore
 * changes every path built above it.
 */
package org.melrafen.phdbclient.preferences;

import java.util.ArrayList;
import java.util.List;

public class BasicSystemProperty implements ISystemProperty {
  /**
   * Protected so only this package and subclasses create instances, as
   * SystemProperty.factorySystemProperty does in development mode.
   */
  protected BasicSystemProperty() {}

  /**
   * Get the system working directory of this application.
   * 
   * @return Absolute path of system working directory of this application.
   */
  @Override
  public String getSystemWorkingDir() {
    String separator = System.getProperty("file.separator");

    // The trailing separator lets getPropertyPath append the file name directly, e.g. user.home
    // /home/u gives /home/u/.phdbclient/phdb-client.properties on Unix.
    String workingdir = System.getProperty(SystemProperty.PROPERTY_USER_HOME)
        + separator + SystemProperty.BATIK_CONFIGURATION_SUBDIRECTORY
        + separator;

    return workingdir;
  }

  @Override
  public String getApplicationDir() {
    return System.getProperty(SystemProperty.PROPERTY_USER_DIR);
  }

  @Override
  public String getResourceDir() {
    String separator = System.getProperty("file.separator");

    String userDir = getApplicationDir();
    userDir += separator;
    userDir += "resources";

    return userDir;
  }

  @Override
  public String getResource(String fname) {
    String separator = System.getProperty("file.separator");

    // With user.dir /opt/app on Unix, getResource("icon.png") yields /opt/app/resources/icon.png.
    return new StringBuilder(getResourceDir()).append(separator).append(fname)
        .toString();
  }

  @Override
  public List<String> getScreenshotPaths() {
    List<String> result = new ArrayList<String>();

    result.add(getResource("phdb_preview1.png"));
    result.add(getResource("phdb_preview2.png"));

    return result;
  }

  @Override
  public String getIconPath() {
    return getResource("icon.png");
  }

  @Override
  public String getBootstrap() {
    String separator = System.getProperty("file.separator");

    // Reads user.dir directly rather than calling getApplicationDir, so a subclass that overrides
    // only that method does not change this path.
    String bootstrap = new StringBuilder(System.getProperty("user.dir"))
        .append(separator).append("dist").append(separator)
        .append("PHDBClient.jar").toString();

    return bootstrap;
  }

  @Override
  public String getPropertyPath() {
    return getSystemWorkingDir() + SystemProperty.PROPERTY_PROPERTIES;
  }

}
