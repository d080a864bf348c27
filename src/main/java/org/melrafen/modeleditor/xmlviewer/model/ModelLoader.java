/*
 * Lazily builds shared models by an integer label. It loads the preferences once, then creates and
 * caches the matching model. RECENT_FILE_MODEL is the only label handled; any other label returns
 * null.
 */
package org.melrafen.modeleditor.xmlviewer.model;

import java.io.IOException;
import java.util.prefs.Preferences;

import org.melrafen.modeleditor.logger.Log;
import org.melrafen.modeleditor.preferences.Preference;

public class ModelLoader {
	public static final int RECENT_FILE_MODEL = 0;

	static private Preferences prefs = null;
	static private RecentFileModel recentFileModel = null;

	private ModelLoader() {

	}

	static private void loadPreferences() {
		try {
			if (prefs == null)
				prefs = Preference.getPreferences();
		} catch (IOException ex) {
			// On failure the error is only logged and prefs stays null.
			Log.e(ModelLoader.class.getName(), ex.getMessage(), ex);
		}
	}

	static public Object load(int label) {
		loadPreferences();
		switch (label) {
		case RECENT_FILE_MODEL:
			// Created on the first request with room for 5 names, then the same instance is
			// returned each time.
			if (recentFileModel == null)
				recentFileModel = new RecentFileModel(5, prefs);
			return recentFileModel;
		default:
			break;
		}
		return null;
	}
}
