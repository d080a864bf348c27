/*
 * Default path layout, used as-is in development mode and as the base class for the per-platform
 * layouts. Paths are built from the user.home and user.dir system properties; the working
 * directory ends with a separator while the resource directory does not, which is why getResource
 * inserts one.
 */
package org.melrafen.modeleditor.preferences;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

public class BasicSystemProperty implements ISystemProperty {

	/**
	 * Protected so instances come from SystemProperty's factory or from subclasses.
	 */
	protected BasicSystemProperty() {
	}

	@Override
	public String getSystemWorkingDir() {
		final String separator = System.getProperty("file.separator");
		// e.g. home /home/u gives /home/u/.xmlviewer/ with its trailing separator.
		final String workingdir = System.getProperty(SystemProperty.PROPERTY_USER_HOME)
				+ separator + SystemProperty.BATIK_CONFIGURATION_SUBDIRECTORY + separator;
		return workingdir;
	}

	@Override
	public String getApplicationDir() {
		return System.getProperty(SystemProperty.PROPERTY_USER_DIR);
	}

	@Override
	public String getResourceDir() {
		final String separator = System.getProperty("file.separator");
		String userDir = getApplicationDir();
		userDir += separator;
		userDir += "resources";
		return userDir;
	}

	@Override
	public String getResource(final String fname) {
		final String separator = System.getProperty("file.separator");
		// e.g. user.dir /opt/app and "icon.png" give /opt/app/resources/icon.png.
		return new StringBuilder(getResourceDir()).append(separator).append(fname).toString();
	}

	@Override
	public List<String> getScreenshotPaths() {
		final List<String> result = new ArrayList<String>();
		// Built through getResource, so subclasses that override it relocate these paths too.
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
		final String separator = System.getProperty("file.separator");
		final String bootstrap = new StringBuilder(System.getProperty(SystemProperty.PROPERTY_USER_DIR)).append(separator).append("dist")
				.append(separator).append("PHDBClient.jar").toString();
		return bootstrap;
	}

	@Override
	public String getPropertyPath() {
		// No separator added: the working directory already ends with one.
		return getSystemWorkingDir() + SystemProperty.PROPERTY_PROPERTIES;
	}

	@Override
	public int getShortcutBaseKey() {
		return KeyEvent.CTRL_MASK;
	}

	@Override
	public String getLogFilePath() {
		// Goes through SystemProperty's installed implementation rather than this instance, so
		// SystemProperty.init must have run.
		return SystemProperty.getSystemWorkingDir() + "xmlviewer.log";
	}

}
