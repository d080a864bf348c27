/*
 * Windows path layout: as in the other-OS layout, resources sit directly in user.dir. The relaunch
 * command is instead the path of the executable named after APPLICATION_NAME, e.g. C:\app\PHDB
 * Client.exe when user.dir is C:\app.
 */
package org.melrafen.phdbclient.preferences;

public class SystemPropertyForWindows extends BasicSystemProperty {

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
    return new StringBuilder(getResourceDir()).append(fname).toString();
  }
  
  @Override
  public String getBootstrap() {
    String separator = System.getProperty("file.separator");
    
    String bootstrap = new StringBuilder(System.getProperty("user.dir"))
        .append(separator)
        .append(SystemProperty.APPLICATION_NAME).append(".exe")
        .toString();
    
    return bootstrap;
  }

}
