// Stand-in for the host framework (com.uvc): a painted triangular arrow icon.
package com.uvc.widgets.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;
import javax.swing.Icon;
import javax.swing.SwingConstants;

public class ArrowIcon implements Icon {

    private final Color color;
    private final Color disabledColor;
    private final Color pressedColor;
    private final int size;
    private final int direction;

    /**
     * @param direction SwingConstants.NORTH, EAST, SOUTH or WEST
     */
    public ArrowIcon(Color color, Color disabledColor, Color pressedColor, int size, int direction) {
        this.color = color;
        this.disabledColor = disabledColor;
        this.pressedColor = pressedColor;
        this.size = size;
        this.direction = direction;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color fill = color;
        if (c != null && !c.isEnabled()) {
            fill = disabledColor;
        } else if (c instanceof javax.swing.AbstractButton && ((javax.swing.AbstractButton) c).getModel().isPressed()) {
            fill = pressedColor;
        }
        int s = size - 1;
        int h = size / 2;
        Polygon p = new Polygon();
        switch (direction) {
            case SwingConstants.NORTH:
                p.addPoint(x, y + s); p.addPoint(x + s, y + s); p.addPoint(x + h, y);
                break;
            case SwingConstants.SOUTH:
                p.addPoint(x, y); p.addPoint(x + s, y); p.addPoint(x + h, y + s);
                break;
            case SwingConstants.WEST:
                p.addPoint(x + s, y); p.addPoint(x + s, y + s); p.addPoint(x, y + h);
                break;
            default:
                p.addPoint(x, y); p.addPoint(x, y + s); p.addPoint(x + s, y + h);
                break;
        }
        g.setColor(fill);
        g.fillPolygon(p);
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
