/*
 * Layout for a macOS application bundle named after APPLICATION_NAME inside user.dir, with
 * resources under Contents/Resources. The inherited icon and screenshot getters call the
 * overridden getResource, so they resolve inside the bundle, e.g. user.dir /Apps gives /Apps/XML
 * Viewer.app/Contents/Resources/icon.png.
 */
package org.melrafen.modeleditor.preferences;

import java.awt.event.KeyEvent;

public class SystemPropertyForMacOS extends BasicSystemProperty {

	@Override
	public String getApplicationDir() {
		final String separator = System.getProperty("file.separator");
		final String appDir = new StringBuilder(super.getApplicationDir()).append(separator).append(SystemProperty.APPLICATION_NAME).append(".app").toString();
		return appDir;
	}

	@Override
	public String getResource(final String fname) {
		// No separator here because getResourceDir already ends with one.
		return new StringBuilder(getResourceDir()).append(fname).toString();
	}

	@Override
	public String getResourceDir() {
		final String separator = System.getProperty("file.separator");
		return new StringBuilder(getApplicationDir()).append(separator).append("Contents")
				.append(separator).append("Resources").append(separator).toString();
	}

	@Override
	public String getBootstrap() {
		// Launches the bundle with the macOS open command; the quotes keep the space in its path.
		return new StringBuilder("open \"").append(getApplicationDir()).append("\"").toString();
	}

	@Override
	public int getShortcutBaseKey() {
		// The Command key modifier, used in place of CTRL.
		return KeyEvent.META_MASK;
	}
}
