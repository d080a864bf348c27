/*
 * Path layout for a macOS application bundle named after APPLICATION_NAME inside user.dir, with
 * resources in its Contents/Resources folder and a relaunch command that opens the bundle.
 */
package org.melrafen.phdbclient.preferences;

public class SystemPropertyForMacOS extends BasicSystemProperty {

  @Override
  public String getApplicationDir() {
    String separator = System.getProperty("file.separator");
    String appDir = new StringBuilder(super.getApplicationDir()).append(separator)
        .append(SystemProperty.APPLICATION_NAME)
        .append(".app")
        .toString();
    
    return appDir;
  }
  
  @Override
  public String getResource(String fname) {
    return new StringBuilder(getResourceDir()).append(fname).toString();
  }
  
  @Override
  public String getResourceDir() {
    String separator = System.getProperty("file.separator");
    
    // With user.dir /Applications this yields /Applications/PHDB Client.app/Contents/Resources/,
    // ending in a separator so getResource can append the name directly.
    return new StringBuilder(getApplicationDir()).append(separator)
        .append("Contents").append(separator)
        .append("Resources").append(separator).toString();
  }
  
  @Override
  public String getBootstrap() {
    String tmp = new StringBuilder("open").append(" ").append(getApplicationDir())
        .toString();
    
    return tmp;
  }
  
}
