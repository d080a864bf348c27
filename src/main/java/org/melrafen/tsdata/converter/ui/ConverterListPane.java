/*
 * Vertical list of row components whose selection is tracked in a list selection model rather than
 * by the rows themselves. A left click maps the click point to a child index and updates the
 * selection following the usual plain, Command/Ctrl and Shift click rules. After each click every
 * row's background is repainted from the selection state. The adjusting flag is set at the start
 * of handling and cleared only after the repaint.
 */
package org.melrafen.tsdata.converter.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class ConverterListPane extends JPanel {
	private DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
	/**
	 * Anchor for Shift-click ranges; it is reset to 0 when a click lands outside every row.
	 */
	private int lastSelectedIndex = 0;

	public ConverterListPane() {
		// In single-interval mode, adding an index that is not adjacent to or overlapping the
		// current selection replaces the selection instead of extending it.
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		initComponent();
	}

	private void initComponent() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBackground(Color.LIGHT_GRAY);

		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent evt) {
				ConverterListPane.this.selectionModel.setValueIsAdjusting(true);

				switch (evt.getButton()) {
				case MouseEvent.BUTTON1:
					ConverterListPane.this.onClickedMouseLeftButton(evt);
					break;
				case MouseEvent.BUTTON3:
					ConverterListPane.this.onClickedMouseRightButton(evt);
					break;
				default:
					break;
				}

				ConverterListPane.this.renderComponents();
			}
		});
	}

	private void onClickedMouseLeftButton(MouseEvent evt) {
		// Returns -1 for a click on the pane background or outside any direct child, which clears
		// the selection.
		final int index = locationToIndex(evt.getPoint());

		if (index == -1) {
			selectionModel.clearSelection();
			lastSelectedIndex = 0;
		} else {
			final String osName = System.getProperty("os.name");
			final boolean isCommandKeyDown;

			// On macOS the Command key reports as Meta; elsewhere Ctrl plays that role.
			if (osName.equals("Mac OS X")) {
				isCommandKeyDown = evt.isMetaDown();
			} else {
				isCommandKeyDown = evt.isControlDown();
			}

			if (isCommandKeyDown) {
				if (selectionModel.isSelectedIndex(index)) {
					selectionModel.removeSelectionInterval(index, index);
				} else {
					selectionModel.addSelectionInterval(index, index);
					lastSelectedIndex = index;
				}
			} else if (evt.isShiftDown()) {
				// For example, anchor 2 and click 5 select rows 2 to 5; the anchor stays at 2, so
				// further Shift-clicks extend from the same row.
				final int startIndex = Math.max(lastSelectedIndex, index);
				final int endIndex = Math.min(lastSelectedIndex, index);
				selectionModel.setSelectionInterval(startIndex, endIndex);
			} else {
				selectionModel.setSelectionInterval(index, index);
				lastSelectedIndex = index;
			}
		}
	}

	private void onClickedMouseRightButton(MouseEvent evt) {
	}

	/**
	 * Only the selection flag changes the look: selected rows get a light grey background and the
	 * rest white.
	 */
	private void render(Component c, int index, boolean isSelected, boolean cellhasFocus) {
		if (isSelected) {
			c.setBackground(new Color(0xEE, 0xEE, 0xEE));
		} else {
			c.setBackground(Color.WHITE);
		}
	}

	private void renderComponents() {

		for (int i = 0, length = getComponentCount(); i < length; i++) {
			Component c = getComponent(i);
			this.render(c, i, selectionModel.isSelectedIndex(i), c.hasFocus());
		}

		selectionModel.setValueIsAdjusting(false);
	}

	public int locationToIndex(Point p) {
		// getComponentAt returns the pane itself for its background and null outside its bounds;
		// both count as no row.
		Component target = getComponentAt(p);

		if (target == this) {
			return -1;
		}

		if (target == null) {
			return -1;
		}

		for (int i = 0, length = getComponentCount(); i < length; i++) {
			Component c = getComponent(i);
			if (target == c) {
				return i;
			}
		}
		return -1;
	}
}
