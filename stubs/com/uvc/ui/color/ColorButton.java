// Stand-in for the host framework (com.uvc): a button that shows a colour and lets the user pick another one.
package com.uvc.ui.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

public class ColorButton extends JButton {

    private Color color = Color.white;

    public ColorButton() {
        super();
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(color);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(Color.darkGray);
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }

            @Override
            public int getIconWidth() {
                return 24;
            }

            @Override
            public int getIconHeight() {
                return 12;
            }
        });
        addActionListener(e -> {
            Color picked = JColorChooser.showDialog(this, getToolTipText(), color);
            if (picked != null) {
                setColor(picked, null);
            }
        });
    }

    /**
     * Shows color.
     * @param fallback shown instead when color is null
     */
    public void setColor(Color color, Color fallback) {
        Color shown = color != null ? color : fallback;
        this.color = shown != null ? shown : Color.white;
        repaint();
    }

    /** The colour as an RGB int (Color.getRGB). */
    public int getRgb() {
        return color.getRGB();
    }

    public void setRgb(int rgb) {
        setColor(new Color(rgb), null);
    }
}
