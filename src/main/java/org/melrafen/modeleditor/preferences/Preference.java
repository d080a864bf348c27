/*
 * Returns the user-level preferences node "xmlviewer", first storing the properties file path
 * under "path" when that key is absent or empty; SystemProperty.init must have run.
 */
package org.melrafen.modeleditor.preferences;

import java.io.IOException;
import java.util.prefs.Preferences;

public class Preference {
	private static final String PREF_NAME = "xmlviewer";

	public static Preferences getPreferences() throws IOException {
		final Preferences prefs = Preferences.userRoot().node(PREF_NAME);
		final String path = "path";
		if (prefs.get(path, "").equals("")) {
			prefs.put(path, SystemProperty.getPropertyPath());
		}

		return prefs;
	}
}
