// Stand-in for the host framework (com.uvc): gives scroll panes the host's edge lines and minimum width.
package com.uvc.styling;

import java.awt.*;
import javax.swing.*;

public final class ScrollPaneStyler {

    private ScrollPaneStyler() {
    }

    /**
     * Draws one-pixel lines on the chosen edges (color null: the theme's shadow colour) and keeps the pane at least
     * minWidth wide.
     */
    public static void decorate(JScrollPane pane, boolean top, boolean left, boolean bottom, boolean right, Color color,
                                int minWidth) {
        Color c = color != null ? color : UIManager.getColor("controlShadow");
        if (c == null)
            c = Color.gray;
        pane.setBorder(BorderFactory.createMatteBorder(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0, c));
        Dimension min = pane.getMinimumSize();
        pane.setMinimumSize(new Dimension(Math.max(min.width, minWidth), min.height));
    }

    public static void style(JScrollPane pane, boolean top, boolean left, boolean bottom, boolean right, Color color,
                             int minWidth) {
        decorate(pane, top, left, bottom, right, color, minWidth);
    }
}
