/*
 * Layout used with --garuda: everything lives in one fixed gadget directory under user.dir, which
 * also serves as the resource directory. The application directory ends with a separator, so
 * resources, the icon, screenshots and the launch command append names directly to it.
 */
package org.melrafen.modeleditor.preferences;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

public class SystemPropertyForGaruda extends BasicSystemProperty {

    @Override
    public String getApplicationDir() {
        final String separator = System.getProperty("file.separator");
        // e.g. user.dir /srv gives /srv/gadgets/<fixed id>/ with a trailing separator.
        return new StringBuilder(super.getApplicationDir()).append(separator).append("gadgets").append(separator)
                .append("efed1780-847c-11e2-9e96-0800200c9a66").append(separator).toString();
    }

    @Override
    public String getResourceDir() {
        return getApplicationDir();
    }

    @Override
    public String getResource(final String fname) {
        return new StringBuilder(getResourceDir()).append(fname).toString();
    }

    @Override
    public List<String> getScreenshotPaths() {
        final List<String> result = new ArrayList<String>();
        // The forward slashes go into the path literally rather than through the separator
        // property.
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
        // A whole command line, not a path: java -jar, the jar in the application directory, and
        // --garuda so the relaunch keeps this layout.
        final String bootstrap = new StringBuilder("java -jar").append(" ").append(getApplicationDir())
                .append("phdbclient.jar").append(" ").append("--garuda").toString();
        return bootstrap;
    }

    @Override
    public int getShortcutBaseKey() {
        if (SystemProperty.isMacOS()) {
            // macOS gets the Command modifier; any other OS keeps CTRL from the base class.
            return KeyEvent.META_MASK;
        }
        return super.getShortcutBaseKey();
    }

    @Override
    public String getLogFilePath() {
        // Relative, so it resolves against the process's current directory rather than the working
        // directory.
        return "logs/xmlviewer.log";
    }
}
