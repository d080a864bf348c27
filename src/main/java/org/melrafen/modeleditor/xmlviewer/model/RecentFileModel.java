/*
 * Most-recent-first list of file names, capped at bufsize and kept in the "recent/item"
 * preferences node. Each change (push, remove, clear) goes through sync, which notifies the change
 * listeners and then rewrites the stored entries.
 */
package org.melrafen.modeleditor.xmlviewer.model;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentFileModel {
	private Preferences prefs = null;
	private int bufsize; // this value is set just once (in instantiate).
	private List<String> filenames = new ArrayList<String>();
	private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public RecentFileModel(int _bufsize, Preferences _prefs) {
		bufsize = _bufsize;
		prefs = _prefs.node("recent").node("item");
		loadFromPreferences();
	}

	/**
	 * Moves a name to the front without duplicates. Example with bufsize 3 and [a, b, c]:
	 * push("b") gives [b, a, c]; push("d") gives [d, b, a, c], and the last entry is dropped to
	 * give [d, b, a].
	 */
	public void push(String filename) {
		filenames.remove(filename);
		filenames.add(0, filename);
		if (filenames.size() > bufsize)
			filenames.remove(filenames.size() - 1);
		sync();
	}

	public String get(int index) {
		return (String) filenames.get(index);
	}

	public List<String> getRecents() {
		return filenames;
	}

	public void remove(String filename) {
		filenames.remove(filename);
		sync();
	}

	public void clear() {
		filenames.clear();
		sync();
	}

	public int size() {
		return filenames.size();
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each listener gets a new ChangeEvent; preferences are written after all listeners have run.
	 */
	public void sync() {
		for (ChangeListener listener : listeners) {
			ChangeEvent event = new ChangeEvent(this);
			listener.stateChanged(event);
		}
		storeToPreferences();
	}

	/**
	 * Reads keys "0", "1", … up to bufsize-1 and stops at the first missing key, so a gap hides
	 * every later entry.
	 */
	private void loadFromPreferences() {
		String tmp;
		for (int i = 0; i < bufsize; i++) {
			tmp = prefs.get(String.valueOf(i), null);
			if (tmp == null)
				break;
			filenames.add(tmp);
		}
	}

	/**
	 * Writes each entry under its index and removes the keys past the list's end. Without this,
	 * shortening the list would leave stale entries that reappear on the next load.
	 */
	private void storeToPreferences() {
		for (int i = 0; i < bufsize; i++) {
			if (i < filenames.size())
				prefs.put(String.valueOf(i), (String) filenames.get(i));
			else
				prefs.remove(String.valueOf(i));
		}
	}
}
