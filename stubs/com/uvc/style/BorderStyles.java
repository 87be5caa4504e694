// Stand-in for the host framework (com.uvc): border helpers of the style package.
package com.uvc.style;

import com.uvc.borders.BorderUtils;
import java.awt.Color;
import javax.swing.JComponent;

public final class BorderStyles {

    private BorderStyles() {
    }

    /** Gives c a line border on the chosen edges, colour (null: grey) with opacity alpha 0..255. */
    public static void apply(JComponent c, boolean top, boolean left, boolean bottom, boolean right,
                             Color color, int alpha) {
        BorderUtils.setEdgeBorder(c, top, left, bottom, right, color, alpha);
    }
}
