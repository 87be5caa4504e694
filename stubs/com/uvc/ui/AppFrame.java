// Stand-in for the host framework (com.uvc): the application frame and its shared display settings.
package com.uvc.ui;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import javax.swing.Icon;
import javax.swing.JFrame;

public class AppFrame extends JFrame {

    /** Host setting: show work and duration values as plain numbers instead of formatted times. */
    public static boolean numericValues = false;


    /** icon painted at 40% opacity (the look of an inactive icon). */
    public static Icon createFadedIcon(Icon icon) {
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                icon.paintIcon(c, g2, x, y);
                g2.dispose();
            }

            @Override
            public int getIconWidth() {
                return icon.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return icon.getIconHeight();
            }
        };
    }
}
