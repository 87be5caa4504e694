// Stand-in for the host framework (com.uvc): a panel painted with a vertical gradient.
package com.uvc.ui.panels;

import com.uvc.ui.BasePanel;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class GradientPanel extends BasePanel {

    private final boolean inverted;
    private final boolean bottomLine;

    /**
     * @param inverted   dark at the top instead of at the bottom
     * @param bottomLine draw a separator line along the bottom edge
     */
    public GradientPanel(boolean inverted, boolean bottomLine) {
        super(false);
        this.inverted = inverted;
        this.bottomLine = bottomLine;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color base = getBackground();
        Color light = base.brighter();
        Graphics2D g2 = (Graphics2D) g.create();
        int h = getHeight();
        g2.setPaint(new GradientPaint(0, 0, inverted ? base : light, 0, h, inverted ? light : base));
        g2.fillRect(0, 0, getWidth(), h);
        if (bottomLine) {
            g2.setColor(base.darker());
            g2.drawLine(0, h - 1, getWidth(), h - 1);
        }
        g2.dispose();
        super.paintComponent(g);
    }
}
