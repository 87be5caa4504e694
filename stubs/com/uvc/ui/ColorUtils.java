// Stand-in for the host framework (com.uvc): colour helpers.
package com.uvc.ui;

import java.awt.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** c with red, green and blue multiplied by factor (kept within 0..255), alpha unchanged. */
    public static Color scale(Color c, float factor) {
        return new Color(clamp(c.getRed() * factor), clamp(c.getGreen() * factor), clamp(c.getBlue() * factor),
                c.getAlpha());
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
