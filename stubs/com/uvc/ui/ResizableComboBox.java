// Stand-in for the host framework (com.uvc): combo box whose popup list can be wider than the box.
package com.uvc.ui;

import java.awt.*;
import javax.swing.*;
import javax.swing.plaf.basic.BasicComboPopup;

public class ResizableComboBox extends JComboBox {

    private int popupWidth;

    public ResizableComboBox() {
        super();
    }

    @Override
    public void firePopupMenuWillBecomeVisible() {
        widenPopup();
        super.firePopupMenuWillBecomeVisible();
    }

    /** The popup list is at least width pixels wide. */
    public void setPopupWidth(int width) {
        popupWidth = width;
    }

    private void widenPopup() {
        Object child = getAccessibleContext().getAccessibleChild(0);
        if (!(child instanceof BasicComboPopup))
            return;
        BasicComboPopup popup = (BasicComboPopup) child;
        int width = Math.max(getWidth(), popupWidth);
        Component scroller = popup.getComponent(0);
        Dimension size = scroller.getPreferredSize();
        scroller.setPreferredSize(new Dimension(width, size.height));
        scroller.setMaximumSize(new Dimension(width, size.height));
        popup.setPopupSize(width, popup.getPreferredSize().height);
    }
}
