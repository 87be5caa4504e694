// Stand-in for the host framework (com.uvc): a horizontal separator line with space above and below.
package com.uvc.widgets;

import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.BorderFactory;
import javax.swing.JSeparator;

public class LineSeparator extends JSeparator {

    /** @param gap space above and below the line, in pixels */
    public LineSeparator(int gap) {
        super(HORIZONTAL);
        setBorder(BorderFactory.createEmptyBorder(gap, 0, gap, 0));
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(d.width, d.height + getInsets().top + getInsets().bottom);
    }

    /** The look and feel draws the line at the top edge; it is drawn below the gap instead. */
    @Override
    protected void paintComponent(Graphics g) {
        int top = getInsets().top;
        g.translate(0, top);
        super.paintComponent(g);
        g.translate(0, -top);
    }
}
