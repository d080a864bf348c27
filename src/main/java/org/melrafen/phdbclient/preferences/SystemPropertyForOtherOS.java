/*
 * Path layout for systems that are neither macOS nor Windows. Resources sit directly in user.dir
 * instead of a resources subfolder, and relaunching runs phdbclient.jar from user.dir with java
 * -jar and no extra flags.
 */
package org.melrafen.phdbclient.preferences;

public class SystemPropertyForOtherOS extends BasicSystemProperty {

  @Override
  public String getApplicationDir() {
    return System.getProperty(SystemProperty.PROPERTY_USER_DIR);
  }
  
  @Override
  public String getResourceDir() {
    String separator = System.getProperty("file.separator");

    String userDir = getApplicationDir();
    userDir += separator;
    
    return userDir;
  }
  
  @Override
  public String getResource(String fname) {
    // The resource directory already ends in a separator, so user.dir /opt/app and "icon.png" give
    // /opt/app/icon.png.
    return new StringBuilder(getResourceDir()).append(fname).toString();
  }
  
  @Override
  public String getBootstrap() {
    String separator = System.getProperty("file.separator");
    
    String bootstrap = new StringBuilder("java -jar")
        .append(" ")
        .append(System.getProperty("user.dir"))
        .append(separator)
        .append("phdbclient.jar")
        .toString();
    
    return bootstrap;
  }

}
