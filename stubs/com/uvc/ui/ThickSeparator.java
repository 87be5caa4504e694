// Stand-in for the host framework (com.uvc): horizontal separator of a given thickness.
package com.uvc.ui;

import java.awt.*;
import javax.swing.*;

public class ThickSeparator extends JSeparator {

    private final int thickness;

    public ThickSeparator(int thickness) {
        super(SwingConstants.HORIZONTAL);
        this.thickness = thickness;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(super.getPreferredSize().width, thickness);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, thickness);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color c = getForeground() != null ? getForeground() : Color.gray;
        g.setColor(c);
        g.fillRect(0, (getHeight() - thickness) / 2, getWidth(), thickness);
    }
}
