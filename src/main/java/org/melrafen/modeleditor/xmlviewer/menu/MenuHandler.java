/*
 * Callback that receives each MenuEvent through handle.
 */
package org.melrafen.modeleditor.xmlviewer.menu;

public abstract class MenuHandler {
	public abstract void handle(MenuEvent e);
}
