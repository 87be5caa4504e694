// Stand-in for the host framework (com.uvc): scales icons.
package com.uvc.ui.icons;

import com.uvc.ui.support.ImageScaler;
import javax.swing.ImageIcon;

public final class IconScaler {

    private IconScaler() {
    }

    /** icon drawn at width x height; smooth: use smooth (slower) scaling. */
    public static ImageIcon scale(ImageIcon icon, int width, int height, boolean smooth) {
        return ImageScaler.scale(icon, width, height, smooth);
    }
}
