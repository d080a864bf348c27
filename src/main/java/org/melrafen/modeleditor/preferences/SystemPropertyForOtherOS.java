/*
 * Layout for systems other than macOS and Windows: resources sit directly in user.dir rather than
 * a resources subdirectory, e.g. /opt/app/icon.png, and the launch command runs the jar there with
 * java -jar.
 */
package org.melrafen.modeleditor.preferences;

public class SystemPropertyForOtherOS extends BasicSystemProperty {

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
		final String bootstrap = new StringBuilder("java -jar").append(" ").append(System.getProperty(SystemProperty.PROPERTY_USER_DIR))
				.append(separator).append("phdbclient.jar").toString();
		return bootstrap;
	}
}
