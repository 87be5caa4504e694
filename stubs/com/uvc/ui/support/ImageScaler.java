// Stand-in for the host framework (com.uvc): scales images.
package com.uvc.ui.support;

import java.awt.Image;
import javax.swing.ImageIcon;

public final class ImageScaler {

    private ImageScaler() {
    }

    /** icon drawn at width x height; smooth: use smooth (slower) scaling. */
    public static ImageIcon scale(ImageIcon icon, int width, int height, boolean smooth) {
        if (icon.getIconWidth() == width && icon.getIconHeight() == height) {
            return icon;
        }
        Image scaled = icon.getImage().getScaledInstance(width, height, smooth ? Image.SCALE_SMOOTH : Image.SCALE_FAST);
        return new ImageIcon(scaled);
    }
}
