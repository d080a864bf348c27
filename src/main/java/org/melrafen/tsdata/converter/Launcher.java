/*
 * The entry point only schedules construction of a ConvertControl on the Swing event thread.
 */
package org.melrafen.tsdata.converter;

import javax.swing.SwingUtilities;

import org.melrafen.tsdata.converter.ui.ConvertControl;

public class Launcher implements Runnable {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Launcher());
	}

	@Override
	public void run() {
		new ConvertControl();
	}
}
