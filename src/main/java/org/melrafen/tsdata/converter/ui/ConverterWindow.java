/*
 * Sets up the main frame: its title, a menu bar whose actions go to the given handler, the icon,
 * and a 600 by 400 size.
 */
package org.melrafen.tsdata.converter.ui;

import java.awt.Dimension;

import javax.swing.JFrame;

import org.melrafen.tsdata.converter.resources.Resource;

/**
 * The converter's main window; ConvertControl fills it and handles its closing.
 */
public class ConverterWindow extends JFrame {

	public ConverterWindow(ConverterMenuBar.Handler handler) {
		super("Converter");
		setJMenuBar(new ConverterMenuBar(handler));
		setIconImage(Resource.getApplicationIcon().getImage());
		setSize(new Dimension(600, 400));
		// A null argument centres the frame on the screen, which needs the size to be set first.
		setLocationRelativeTo(null);
	}
}
