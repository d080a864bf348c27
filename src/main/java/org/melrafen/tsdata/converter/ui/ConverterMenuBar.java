/*
 * Menu bar with a single File > Open item bound to the platform's menu shortcut key plus O
 * (Command-O or Ctrl-O). Because the bar listens only to that item, every action it receives is
 * forwarded straight to the Handler's openFilePerformed.
 */
package org.melrafen.tsdata.converter.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.EventListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ConverterMenuBar extends JMenuBar implements ActionListener {

	private JMenuItem itemOpenFile;
	private Handler handler;

	public ConverterMenuBar(Handler handler) {
		this.handler = handler;
		initComponents();
	}

	private void initComponents() {
		JMenu menuFile = new JMenu("File");

		itemOpenFile = new JMenuItem("Open");
		itemOpenFile.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		itemOpenFile.addActionListener(this);
		menuFile.add(itemOpenFile);

		add(menuFile);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		this.handler.openFilePerformed(evt);
	}

	/**
	 * Implemented by ConvertControl, which opens the file chooser in response.
	 */
	public interface Handler extends EventListener {

		public void openFilePerformed(ActionEvent evt);
	}
}
