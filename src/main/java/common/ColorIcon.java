/*
 * Paints a square icon of the given size: the colour fills the inside and a darker one-pixel
 * outline is drawn around it.
 */
package common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A square icon filled with one colour and a darker one-pixel outline.
 */
public class ColorIcon implements Icon {

    private final Color color;
    private final int size;

    public ColorIcon(Color color, int size) {
        this.color = color;
        this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color old = g.getColor();
        g.setColor(color);
        // Inset by one pixel on each side so the fill sits inside the outline; for size 12 it
        // fills 10 by 10 pixels.
        g.fillRect(x + 1, y + 1, size - 2, size - 2);
        g.setColor(color.darker());
        // drawRect covers width plus one pixels, so size - 1 keeps the outline within size pixels.
        g.drawRect(x, y, size - 1, size - 1);
        // Restores the caller's colour so later painting with the same Graphics is unaffected.
        g.setColor(old);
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
