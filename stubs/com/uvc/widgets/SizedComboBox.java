// Stand-in for the host framework (com.uvc): combo box whose preferred width stays between a minimum and a maximum.
package com.uvc.widgets;

import java.awt.*;
import javax.swing.*;

public class SizedComboBox extends JComboBox {

    private int minimumWidth;
    private int maximumWidth = Integer.MAX_VALUE;

    public SizedComboBox() {
        super();
    }

    public void setMinimumWidth(int width) {
        minimumWidth = width;
        revalidate();
    }

    public void setMaximumWidth(int width) {
        maximumWidth = width;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(Math.max(minimumWidth, Math.min(maximumWidth, d.width)), d.height);
    }
}
