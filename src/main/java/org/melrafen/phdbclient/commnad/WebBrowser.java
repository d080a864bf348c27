/*
 * Opens a URL by the first means available: the Desktop browse action, or else the platform's own
 * opening command, chosen from the OS checks.
 */
package org.melrafen.phdbclient.commnad;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.melrafen.modeleditor.logger.Log;
import org.melrafen.phdbclient.preferences.SystemProperty;

/**
 * Opens a page in the system's web browser.
 */
public class WebBrowser {

    /**
     * The page is opened straight from its URL, so tempDirPath is left unused.
     */
    public void open(String url, String tempDirPath) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } else if (SystemProperty.isMacOS()) {
                // The command is started and not waited for, so its exit status and output are
                // never checked.
                new ProcessBuilder("open", url).start();
            } else if (SystemProperty.isWinOS()) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (IOException ex) {
            // Only IOException is caught and logged; nothing is returned to say whether the page
            // opened.
            Log.e(getClass().getName(), ex.getMessage(), ex);
        }
    }
}
