// Stand-in for the host framework (com.uvc): button with a drop-down arrow; the button fires its action, the arrow opens a popup menu.
package com.uvc.widgets;

import java.awt.*;
import java.awt.event.MouseEvent;
import javax.swing.*;

public class SplitButton extends JButton {

    private static final int ARROW_WIDTH = 14;

    private JPopupMenu popupMenu;

    /** icon: shown instead of the action's icon when not null; showText: whether the action's text is shown. */
    public SplitButton(Action action, Icon icon, boolean showText) {
        super(action);
        if (icon != null)
            setIcon(icon);
        setHideActionText(!showText);
        setFocusable(false);
        Insets m = getMargin();
        setMargin(new Insets(m.top, m.left, m.bottom, m.right + ARROW_WIDTH));
    }

    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (popupMenu != null && isEnabled() && e.getX() >= getWidth() - ARROW_WIDTH) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED)
                popupMenu.show(this, 0, getHeight());
            e.consume();
            return;
        }
        super.processMouseEvent(e);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int cx = getWidth() - ARROW_WIDTH / 2 - 2;
        int cy = getHeight() / 2;
        g.setColor(isEnabled() ? getForeground() : Color.gray);
        g.fillPolygon(new int[] {cx - 4, cx + 4, cx}, new int[] {cy - 2, cy - 2, cy + 3}, 3);
        g.drawLine(getWidth() - ARROW_WIDTH - 2, 4, getWidth() - ARROW_WIDTH - 2, getHeight() - 5);
    }
}
