/*
 * Path layout for running inside the Garuda platform. The application directory is a fixed
 * subfolder of the gadgets folder under user.dir, and resources live directly in it. The relaunch
 * command passes --garuda again so the restarted program picks this layout.
 */
package org.melrafen.phdbclient.preferences;

import java.util.ArrayList;
import java.util.List;

public class SystemPropertyForGaruda extends BasicSystemProperty {

  @Override
  public String getApplicationDir() {
    String separator = System.getProperty("file.separator");
    // The trailing separator lets getResource and getBootstrap append names directly, e.g. giving
    // <user.dir>/gadgets/<id>/icons/phdbclient.png.
    return new StringBuilder(super.getApplicationDir()).append(separator)
        .append("gadgets").append(separator)
        .append("d7b0db00-8a1e-11e2-9e96-0800200c9a66").append(separator)
        .toString();
  }
  
  @Override
  public String getResourceDir() {
    return getApplicationDir();
  }

  @Override
  public String getResource(String fname) {
    return new StringBuilder(getResourceDir()).append(fname).toString();
  }
  
  @Override
  public List<String> getScreenshotPaths() {
    List<String> result = new ArrayList<String>();

    // These relative names use "/" whatever the platform separator is.
    result.add(getResource("snapshot/screenshot0.png"));
    result.add(getResource("snapshot/screenshot1.png"));
    
    return result;
  }
  
  @Override
  public String getIconPath() {
    return getResource("icons/phdbclient.png");
  }
  
  @Override
  public String getBootstrap() {
    String bootstrap = new StringBuilder("java -jar").append(" ")
        .append(getApplicationDir())
        .append("phdbclient.jar")
        .append(" ")
        .append("--garuda")
        .toString();
    
    return bootstrap;
  }
  
}
