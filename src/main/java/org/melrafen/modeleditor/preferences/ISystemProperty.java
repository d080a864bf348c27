/*
 * Contract for one platform's path layout; SystemProperty picks one implementation at startup and
 * forwards its static getters to it.
 */
package org.melrafen.modeleditor.preferences;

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
    public int getShortcutBaseKey();
    public String getLogFilePath();
}
