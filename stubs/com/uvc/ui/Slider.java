// Stand-in for the host framework (com.uvc): slider (0..100) that can show its current value next to the knob track.
package com.uvc.ui;

import java.awt.*;
import javax.swing.*;

public class Slider extends JSlider {

    private boolean showValue;

    public Slider() {
        super(0, 100, 0);
        addChangeListener(e -> {
            if (showValue)
                repaint();
        });
    }

    /** Whether the current value is painted at the end of the slider. */
    public void setShowValue(boolean show) {
        showValue = show;
        setBorder(show ? BorderFactory.createEmptyBorder(0, 0, 0, 36) : null);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!showValue)
            return;
        String text = Integer.toString(getValue());
        FontMetrics fm = g.getFontMetrics();
        g.setColor(getForeground());
        g.drawString(text, getWidth() - fm.stringWidth(text) - 4, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
    }
}
