// Stand-in for the host framework (com.uvc): image helpers.
package com.uvc.ui.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.swing.JComponent;

public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * A translucent picture of c (at its current size) on a background colour, shown under the mouse while dragging.
     * @param background fill behind the component, or null for none
     * @param alpha      opacity 0..1 of the picture
     */
    public static BufferedImage createDragImage(JComponent c, Color background, float alpha) {
        int w = Math.max(1, c.getWidth());
        int h = Math.max(1, c.getHeight());
        BufferedImage opaque = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = opaque.createGraphics();
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, w, h);
        }
        c.paint(g);
        g.dispose();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D r = result.createGraphics();
        r.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
        r.drawImage(opaque, 0, 0, null);
        r.dispose();
        return result;
    }
}
