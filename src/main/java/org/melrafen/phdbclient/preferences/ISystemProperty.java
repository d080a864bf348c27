/*
 * Contract for the path lookups that SystemProperty forwards to whichever platform implementation
 * it picks at startup; each method returns a path or a command string.
 */
package org.melrafen.phdbclient.preferences;

import java.util.List;

public interface ISystemProperty {
  public String getSystemWorkingDir();

  public String getApplicationDir();

  public String getResourceDir();

  public String getResource(String fname);

  public List<String> getScreenshotPaths();

  public String getIconPath();

  public String getBootstrap();

  public String getPropertyPath();
}
