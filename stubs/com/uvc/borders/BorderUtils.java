// Stand-in for the host framework (com.uvc): border helpers.
package com.uvc.borders;

import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;

public final class BorderUtils {

    private BorderUtils() {
    }

    /**
     * Gives c a line border on the chosen edges.
     * @param color the line colour, or null for a grey
     * @param alpha opacity 0..255 of the line
     */
    public static void setEdgeBorder(JComponent c, boolean top, boolean left, boolean bottom, boolean right,
                                     Color color, int alpha) {
        Color base = color != null ? color : Color.gray;
        c.setBorder(new EdgeBorder(top, left, bottom, right,
                new Color(base.getRed(), base.getGreen(), base.getBlue(), Math.max(0, Math.min(255, alpha)))));
    }

    /** The border drawn around a group of controls (an etched line). */
    public static Border getGroupBorder() {
        Border b = UIManager.getBorder("TitledBorder.border");
        return b != null ? b : BorderFactory.createEtchedBorder();
    }
}
