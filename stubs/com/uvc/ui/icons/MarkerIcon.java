// Stand-in for the host framework (com.uvc): small triangular marker icon (drop position indicator).
package com.uvc.ui.icons;

import java.awt.*;
import javax.swing.*;

public class MarkerIcon implements Icon {

    private final int size;
    private final boolean pointLeft;
    private final boolean outlined;

    /** size: half-height of the marker in pixels; pointLeft: tip to the left; outlined: draw the outline only. */
    public MarkerIcon(int size, boolean pointLeft, boolean outlined) {
        this.size = size;
        this.pointLeft = pointLeft;
        this.outlined = outlined;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = getIconWidth();
        int h = getIconHeight();
        int[] xs = pointLeft ? new int[] {x + w - 1, x + w - 1, x} : new int[] {x, x, x + w - 1};
        int[] ys = {y, y + h - 1, y + h / 2};
        Color old = g.getColor();
        g.setColor(c != null ? c.getForeground() : Color.black);
        if (outlined)
            g.drawPolygon(xs, ys, 3);
        else
            g.fillPolygon(xs, ys, 3);
        g.setColor(old);
    }

    public int getIconWidth() {
        return size + 1;
    }

    public int getIconHeight() {
        return size * 2 + 1;
    }
}
