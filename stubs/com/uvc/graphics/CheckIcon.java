// Stand-in for the host framework (com.uvc): a painted check-box icon, ticked or not.
package com.uvc.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.Icon;

public class CheckIcon implements Icon {

    private final boolean checked;
    private Color color = Color.darkGray;
    private int size = 13;

    public CheckIcon(boolean checked) {
        this.checked = checked;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setIconSize(int size) {
        this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.drawRect(x + 1, y + 1, size - 3, size - 3);
        if (checked) {
            g2.setStroke(new BasicStroke(Math.max(1.5f, size / 8f)));
            g2.drawLine(x + size / 4, y + size / 2, x + size * 2 / 5, y + size * 3 / 4 - 1);
            g2.drawLine(x + size * 2 / 5, y + size * 3 / 4 - 1, x + size * 3 / 4, y + size / 4);
        }
        g2.dispose();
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
