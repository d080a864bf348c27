package org.melrafen.phdbclient.form;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Icon that draws a cross.
 */
public class CrossIcon implements Icon {
    /**
     * Fixed icon size; padding is the inset of the cross from each edge.
     */
    private Dimension mSize;
    private int mPadding;

    public CrossIcon() {
        this(new Dimension(20, 20), 5);
    }

    public CrossIcon(Dimension size, int padding) {
        super();
        mSize = size;
        mPadding = padding;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        int w = this.getIconWidth();
        int h = this.getIconHeight();

        g2d.setColor(Color.WHITE);
        g2d.setColor(Color.DARK_GRAY);
        g2d.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The two diagonals of the padded square at (x,y): at the default 20x20 with padding 5,
        // they run from (x+15,y+5) to (x+5,y+15) and from (x+5,y+5) to (x+15,y+15).
        g2d.drawLine(x + w - mPadding, y + mPadding, x + mPadding, y + h - mPadding);
        g2d.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2d.drawLine(x + mPadding, y + mPadding, x + w - mPadding, y + h - mPadding);

    }

    @Override
    public int getIconWidth() {
        return mSize.width;
    }

    @Override
    public int getIconHeight() {
        return mSize.height;
    }
}
