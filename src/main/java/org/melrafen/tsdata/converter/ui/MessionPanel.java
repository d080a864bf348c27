/*
 * One list entry for a file to convert: a top line with the file name on the left and a combo box
 * of target conversion types on the right, and a progress bar below. Choosing a type in the combo
 * box writes it straight to the ConverterObject. Callers report progress through the bar's model,
 * from 0 to 100, returned by getProgress. A custom progress bar UI paints a horizontal gradient,
 * and a matte border around the bar follows the panel's background colour.
 */
package org.melrafen.tsdata.converter.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.melrafen.tsdata.converter.file.ConverterObject;

public class MessionPanel extends JPanel {

	/**
	 * getFile returns this field as a File, so ConverterObject is a File type. The same object is
	 * also returned by getConverter.
	 */
	ConverterObject _file;

	private JProgressBar progressBar;
	private JLabel labelFileName;
	private JComboBox cmbboxConvertableFileTypeList;

	public MessionPanel(ConverterObject file) {
		super(new GridLayout(2, 1));
		this._file = file;
		initComponents();
	}

	private void initComponents() {
		this.setOpaque(true);
		this.setBackground(Color.WHITE);
		this.setMaximumSize(new Dimension(Short.MAX_VALUE, 50));
		this.setMinimumSize(new Dimension(0, 50));
		this.setPreferredSize(new Dimension(300, 50));
		this.setSize(new Dimension(300, 50));
		// Two equal grid rows, about 25 pixels each at the preferred height of 50: the top pane
		// and the progress bar.
		this.setLayout(new GridLayout(2, 1));

		// Keeps the bar's 6-pixel margin the same colour as the panel when the background changes.
		// It must be registered after the setBackground call above, because progressBar is still
		// null until initProgressBar runs.
		this.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				Object newValue = evt.getNewValue();

				if ("background".equals(propertyName)) {
					progressBar
							.setBorder(BorderFactory.createMatteBorder(6, 6, 6,
									6, (Color) newValue));
				}
			}
		});

		labelFileName = new JLabel(this._file.getName());
		labelFileName.setBackground(Color.WHITE);

		cmbboxConvertableFileTypeList = new JComboBox();
		// Registered before the items are added. Adding the first item to the empty combo box
		// selects it, which fires SELECTED, so the file's conversion type starts as the first
		// convertible type.
		cmbboxConvertableFileTypeList.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				if (ItemEvent.SELECTED == evt.getStateChange()) {
					// Items are enum names stored as Strings, so the cast holds and valueOf turns
					// the name back into the constant.
					ConverterObject.FileType conversionFileType = ConverterObject.FileType
							.valueOf((String) evt.getItem());
					_file.setConversionFileType(conversionFileType);
				}
			}
		});
		for (ConverterObject.FileType convertableFileType : this._file.getConvertableFileTypes()) {
			cmbboxConvertableFileTypeList.addItem(convertableFileType.name());
		}

		progressBar = this.initProgressBar();
		// Starts white to match the panel background. Later changes come from the property
		// listener.
		progressBar.setBorder(BorderFactory.createMatteBorder(6, 6, 6, 6,
				Color.WHITE));

		JPanel topPane = new JPanel();
		topPane.setOpaque(false);
		topPane.setLayout(new BoxLayout(topPane, BoxLayout.LINE_AXIS));
		topPane.setPreferredSize(new Dimension(300, 30));
		topPane.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
		topPane.setMinimumSize(new Dimension(0, 30));
		topPane.setSize(new Dimension(300, 30));

		{
			JPanel topLeftPane = new JPanel();
			topLeftPane.setOpaque(false);
			FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
			flowLayout.setAlignOnBaseline(true);
			topLeftPane.setLayout(flowLayout);
			topLeftPane.setPreferredSize(new Dimension(150, 30));
			topLeftPane.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
			topLeftPane.setMinimumSize(new Dimension(0, 30));
			topLeftPane.setSize(new Dimension(150, 30));
			topLeftPane.add(labelFileName);
			topPane.add(topLeftPane);
		}
		{
			JPanel topRightPane = new JPanel();
			topRightPane.setOpaque(false);
			FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT, 0, 2);
			flowLayout.setAlignOnBaseline(true);
			topRightPane.setLayout(flowLayout);
			topRightPane.setPreferredSize(new Dimension(150, 30));
			topRightPane.setMaximumSize(new Dimension(Short.MAX_VALUE, 30));
			topRightPane.setMinimumSize(new Dimension(0, 30));
			topRightPane.setSize(new Dimension(150, 30));
			topRightPane.add(cmbboxConvertableFileTypeList);
			topPane.add(topRightPane);
		}

		this.add(topPane);
		this.add(progressBar);

	}

	private JProgressBar initProgressBar() {
		JProgressBar progressbar = new JProgressBar();
		progressbar.setOrientation(SwingConstants.HORIZONTAL);
		progressbar.setMinimum(0);
		progressbar.setMaximum(100);
		// Starts empty. Callers move the value within 0 to 100 through the model.
		progressbar.setValue(progressbar.getMinimum());
		progressbar.setStringPainted(true);
		progressbar.setMaximumSize(new Dimension(Short.MAX_VALUE, 20));
		progressbar.setMinimumSize(new Dimension(0, 20));
		progressbar.setPreferredSize(new Dimension(300, 20));
		progressbar.setSize(new Dimension(300, 20));
		progressbar.setBorderPainted(true);
		// Subclasses the basic UI to switch on anti-aliasing and quality hints before painting and
		// to replace the horizontal fill with a gradient.
		progressbar.setUI(new BasicProgressBarUI() {
			@Override
			public void paint(Graphics g, JComponent c) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				super.paint(g, c);
			}

			@Override
			protected void paintDeterminate(Graphics g, JComponent c) {
				// Vertical bars keep the stock rendering. Only horizontal bars get the gradient.
				if (progressBar.getOrientation() == SwingConstants.VERTICAL) {
					super.paintDeterminate(g, c);
					return;
				}
				Insets b = progressBar.getInsets(); // area for border
				int width = progressBar.getWidth();
				int height = progressBar.getHeight();
				// For example, a 300x20 bar with 6-pixel matte insets leaves a 288x8 fill area. At
				// value 50 of 100, getAmountFull gives half of 288, which is 144 pixels.
				int barRectWidth = width - (b.right + b.left);
				int barRectHeight = height - (b.top + b.bottom);

				int amountFull = getAmountFull(b, barRectWidth, barRectHeight);

				Graphics2D g2 = (Graphics2D) g;
				g2.setColor(progressBar.getBackground());
				// Clears the whole component in the background colour first, so the unfilled part
				// and the border area match the panel.
				g2.fillRect(0, 0, width - 1, height - 1);

				Color colord = new Color(55, 115, 220);//deep color
				Color colorl = new Color(192, 255, 255);//light color
				// The gradient spans the full component width, not just the filled part. At 50%
				// the fill goes from light to about the middle colour, and the deep colour shows
				// only near completion.
				GradientPaint gradient = new GradientPaint(
						0,// start point x
						height / 2,// start point y 
						colorl,//  first color
						width, //  end point x
						height / 2,//  end point y 
						colord, // second color
						false // repeat pattern
				);
				g2.setPaint(gradient);

				// Amount of progress to draw.
				g2.fillRect(b.left, b.top, amountFull - 1, barRectHeight - 1);

				// Draws the percentage text over the fill, using the same inner rectangle.
				if (progressBar.isStringPainted()) {
					paintString(g, b.left, b.top, barRectWidth, barRectHeight,
							amountFull, b);
				}
			}
		});
		return progressbar;
	}

	public BoundedRangeModel getProgress() {
		// Returns the live model, so setting its value repaints this bar directly.
		return this.progressBar.getModel();
	}

	public File getFile() {
		return this._file;
	}

	public ConverterObject getConverter() {
		return this._file;
	}
}
