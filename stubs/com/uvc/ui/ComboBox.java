// Stand-in for the host framework (com.uvc): the host's combo box; its popup can be wider than the box.
package com.uvc.ui;

import java.awt.Dimension;
import javax.swing.JComboBox;

public class ComboBox extends JComboBox {

    private int popupWidth = -1;
    private boolean layingOut;

    public ComboBox() {
        super();
    }

    /** Width of the popup list in pixels, when wider than the box. */
    public void setPopupWidth(int width) {
        this.popupWidth = width;
    }

    @Override
    public void doLayout() {
        layingOut = true;
        try {
            super.doLayout();
        } finally {
            layingOut = false;
        }
    }

    /** The popup takes its width from getSize(); the box itself is laid out at its real size. */
    @Override
    public Dimension getSize() {
        Dimension d = super.getSize();
        if (!layingOut && popupWidth > d.width) {
            d.width = popupWidth;
        }
        return d;
    }
}
