/*
 * Immutable menu event that carries a name plus an optional data object; the two-argument
 * constructor leaves the data null.
 */
package org.melrafen.modeleditor.xmlviewer.menu;

import java.util.EventObject;

public class MenuEvent extends EventObject {
	private final String mName;
	private final Object mData;
	public MenuEvent(Object source, String name) {
		super(source);
		mName = name;
		mData = null;
	}
	public MenuEvent(Object source, String name, Object data) {
		super(source);
		mName = name;
		mData = data;
	}
	public String getName() {
		return mName;
	}
	public Object getData() {
		return mData;
	}
}
