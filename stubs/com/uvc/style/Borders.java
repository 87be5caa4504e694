// Stand-in for the host framework (com.uvc): border factory of the style package.
package com.uvc.style;

import com.uvc.borders.BorderUtils;
import javax.swing.border.Border;

public final class Borders {

    private Borders() {
    }

    /** The border drawn around a group of controls. */
    public static Border createGroupBorder() {
        return BorderUtils.getGroupBorder();
    }
}
