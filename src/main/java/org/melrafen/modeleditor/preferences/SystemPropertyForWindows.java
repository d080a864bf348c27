/*
 * Layout for Windows: as in the other-OS layout, resources sit directly in user.dir, but the
 * launch target is an executable in that directory, returned as a bare path rather than a command
 * line.
 */
package org.melrafen.modeleditor.preferences;

public class SystemPropertyForWindows extends BasicSystemProperty {

	@Override
	public String getApplicationDir() {
		return System.getProperty(SystemProperty.PROPERTY_USER_DIR);
	}

	@Override
	public String getResourceDir() {
		final String separator = System.getProperty("file.separator");
		String userDir = getApplicationDir();
		// The trailing separator lets getResource append the file name directly.
		userDir += separator;
		return userDir;
	}

	@Override
	public String getResource(final String fname) {
		return new StringBuilder(getResourceDir()).append(fname).toString();
	}

	@Override
	public String getBootstrap() {
		final String separator = System.getProperty("file.separator");
		final String bootstrap = new StringBuilder(System.getProperty(SystemProperty.PROPERTY_USER_DIR)).append(separator)
				.append("PHDB Client.exe").toString();
		return bootstrap;
	}
}
