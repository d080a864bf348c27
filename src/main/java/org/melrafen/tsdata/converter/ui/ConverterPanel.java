/*
 * Lays out a converter panel: a scroll pane fills the centre, and a right-aligned bar along the
 * bottom holds a label, a directory combo box, and Start and Clear buttons. Every widget is a
 * protected field so that other code can fill the scroll pane, load the combo box and attach
 * button actions.
 */
package org.melrafen.tsdata.converter.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ConverterPanel extends JPanel {
	protected JPanel panel;
	protected JPanel panel_2;
	protected JButton clearButton;
	protected JButton startButton;
	protected JComboBox dirComboBox;
	protected JLabel lblSaveConvertedMedia;
	protected JScrollPane scrollPane;

	/**
	 * Create the panel.
	 */
	public ConverterPanel() {
		initialize();
	}

	private void initialize() {
		// Zero gaps let the inner panel fill the whole area. The inner panel's own BorderLayout
		// then splits it into the scroll pane in the centre and the control bar below.
		setLayout(new BorderLayout(0, 0));

		panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 0));

		scrollPane = new JScrollPane();
		panel.add(scrollPane, BorderLayout.CENTER);

		panel_2 = new JPanel();
		panel.add(panel_2, BorderLayout.SOUTH);
		// Right alignment with 5-pixel gaps keeps the controls pinned to the lower-right corner
		// however wide the panel gets.
		panel_2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

		lblSaveConvertedMedia = new JLabel("Save converted data to :");
		lblSaveConvertedMedia.setFont(new Font("ＭＳ Ｐゴシック", Font.PLAIN, 12));
		panel_2.add(lblSaveConvertedMedia);

		dirComboBox = new JComboBox();
		dirComboBox.setFont(new Font("ＭＳ Ｐゴシック", Font.PLAIN, 12));
		panel_2.add(dirComboBox);

		startButton = new JButton("Start");
		startButton.setFont(new Font("ＭＳ Ｐゴシック", Font.PLAIN, 12));
		panel_2.add(startButton);

		clearButton = new JButton("Clear");
		clearButton.setFont(new Font("ＭＳ Ｐゴシック", Font.PLAIN, 12));
		panel_2.add(clearButton);

	}
}
