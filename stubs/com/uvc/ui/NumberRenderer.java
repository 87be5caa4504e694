// Stand-in for the host framework (com.uvc): table cell renderer of numbers (right-aligned, optionally as a percentage).
package com.uvc.ui;

import java.text.NumberFormat;
import javax.swing.*;
import javax.swing.table.DefaultTableCellRenderer;

public class NumberRenderer extends DefaultTableCellRenderer {

    private final boolean percent;
    private final NumberFormat format = NumberFormat.getNumberInstance();

    /** percent: the number is shown with a percent sign. */
    public NumberRenderer(boolean percent) {
        super();
        this.percent = percent;
        format.setMaximumFractionDigits(1);
        setHorizontalAlignment(SwingConstants.TRAILING);
    }

    @Override
    protected void setValue(Object value) {
        if (value instanceof Number)
            setText(format.format(value) + (percent ? "%" : ""));
        else
            setText(value == null ? "" : value.toString());
    }
}
