// Stand-in for the host framework (com.uvc): a one-pixel line border on chosen edges.
package com.uvc.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

public class EdgeBorder extends AbstractBorder {

    private final boolean top, left, bottom, right;
    private final Color color;

    /** @param color the line colour, or null for the look and feel's separator colour */
    public EdgeBorder(boolean top, boolean left, boolean bottom, boolean right, Color color) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.color = color;
    }

    private Color lineColor() {
        if (color != null) {
            return color;
        }
        Color c = UIManager.getColor("Separator.foreground");
        return c != null ? c : Color.gray;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(lineColor());
        if (top) {
            g.drawLine(x, y, x + width - 1, y);
        }
        if (bottom) {
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        }
        if (left) {
            g.drawLine(x, y, x, y + height - 1);
        }
        if (right) {
            g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.top = top ? 1 : 0;
        insets.left = left ? 1 : 0;
        insets.bottom = bottom ? 1 : 0;
        insets.right = right ? 1 : 0;
        return insets;
    }
}
