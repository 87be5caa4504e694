// Stand-in for the host framework (com.uvc): viewport that can paint the theme's background behind its view.
package com.uvc.widgets;

import java.awt.*;
import javax.swing.*;

public class StyledViewport extends JViewport {

    private boolean styled;
    private boolean strong;

    public StyledViewport() {
        super();
    }

    /** styled: paint the theme background (the view is made see-through); strong: the stronger tone of the theme. */
    public void setBackgroundStyle(boolean styled, boolean strong) {
        this.styled = styled;
        this.strong = strong;
        setOpaque(true);
        if (getView() instanceof JComponent)
            ((JComponent) getView()).setOpaque(!styled);
        repaint();
    }

    public void setStyled(boolean styled, boolean strong) {
        setBackgroundStyle(styled, strong);
    }

    @Override
    public void setView(Component view) {
        super.setView(view);
        if (styled && view instanceof JComponent)
            ((JComponent) view).setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!styled) {
            super.paintComponent(g);
            return;
        }
        Color base = getBackground() != null ? getBackground() : Color.white;
        Color end = strong ? base.darker() : new Color(Math.max(0, base.getRed() - 16), Math.max(0, base.getGreen() - 16),
                Math.max(0, base.getBlue() - 8));
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setPaint(new GradientPaint(0, 0, base, 0, getHeight(), end));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }
}
