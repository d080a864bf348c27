/*
 * Builds a popup whose four items all act on the one text component passed to the constructor,
 * with a separator between the clipboard actions and Select All.
 */
package org.melrafen.modeleditor.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Right-click menu of a text field: cut, copy, paste and select all.
 */
public class TextPopMenu extends JPopupMenu {

	public TextPopMenu(final JTextComponent textField) {
		// add(String) creates the menu item and returns it, so each listener is attached to its
		// own item, in menu order.
		add("Cut").addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				textField.cut();
			}
		});
		add("Copy").addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				textField.copy();
			}
		});
		add("Paste").addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				textField.paste();
			}
		});
		addSeparator();
		add("Select All").addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				textField.selectAll();
			}
		});
	}
}
