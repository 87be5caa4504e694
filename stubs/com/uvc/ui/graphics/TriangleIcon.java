// Stand-in for the host framework (com.uvc): triangle icon (expand/collapse arrow) painted with fill, edge and shadow colours.
package com.uvc.ui.graphics;

import java.awt.*;
import javax.swing.*;

public class TriangleIcon implements Icon {

    private final Color fill;
    private final Color edge;
    private final Color disabled;
    private final int size;
    private final int direction;

    /** direction: SwingConstants.NORTH (1), EAST (3), SOUTH (5) or WEST (7). */
    public TriangleIcon(Color fill, Color edge, Color disabled, int size, int direction) {
        this.fill = fill;
        this.edge = edge;
        this.disabled = disabled;
        this.size = size;
        this.direction = direction;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int s = size - 1;
        int[] xs;
        int[] ys;
        switch (direction) {
            case SwingConstants.NORTH: xs = new int[] {x, x + s, x + s / 2}; ys = new int[] {y + s, y + s, y}; break;
            case SwingConstants.SOUTH: xs = new int[] {x, x + s, x + s / 2}; ys = new int[] {y, y, y + s}; break;
            case SwingConstants.WEST: xs = new int[] {x + s, x + s, x}; ys = new int[] {y, y + s, y + s / 2}; break;
            default: xs = new int[] {x, x, x + s}; ys = new int[] {y, y + s, y + s / 2}; break;
        }
        Color old = g.getColor();
        boolean enabled = c == null || c.isEnabled();
        g.setColor(enabled ? fill : disabled);
        g.fillPolygon(xs, ys, 3);
        g.setColor(enabled ? edge : disabled);
        g.drawPolygon(xs, ys, 3);
        g.setColor(old);
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }
}
