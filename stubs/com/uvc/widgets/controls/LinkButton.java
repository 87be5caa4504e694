// Stand-in for the host framework (com.uvc): a borderless button drawn as a link (link colour, hand cursor).
package com.uvc.widgets.controls;

import com.uvc.ui.links.LinkStyle;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class LinkButton extends JButton {

    private int iconSize = -1;

    public LinkButton() {
        super();
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new java.awt.Insets(0, 0, 0, 0));
        setForeground(new Color(0, 0, 192));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /** @param iconSize icons are shown at most this many pixels high and wide */
    public LinkButton(LinkButtonStyle style, int iconSize) {
        this();
        this.iconSize = iconSize;
    }

    /** A link to a user or contact. @param iconSize icons are shown at most this many pixels high and wide */
    public LinkButton(LinkStyle style, int iconSize) {
        this();
        this.iconSize = iconSize;
    }

    @Override
    public void setIcon(Icon icon) {
        if (iconSize > 0 && icon instanceof ImageIcon
                && (icon.getIconWidth() > iconSize || icon.getIconHeight() > iconSize)) {
            int w = icon.getIconWidth();
            int h = icon.getIconHeight();
            double f = (double) iconSize / Math.max(w, h);
            icon = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(
                    Math.max(1, (int) (w * f)), Math.max(1, (int) (h * f)), Image.SCALE_SMOOTH));
        }
        super.setIcon(icon);
    }
}
