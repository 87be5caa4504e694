// Stand-in for the host framework (com.uvc): a table cell renderer that shows a check icon for true values.
package com.uvc.render;

import com.uvc.graphics.CheckIcon;
import java.awt.Color;
import java.awt.Component;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer {

    private final CheckIcon checkedIcon = new CheckIcon(true);
    private final CheckIcon uncheckedIcon;

    /** @param showUnchecked show an empty box for false values (otherwise nothing) */
    public CellRenderer(boolean showUnchecked) {
        uncheckedIcon = showUnchecked ? new CheckIcon(false) : null;
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public void setColor(Color color) {
        checkedIcon.setColor(color);
        if (uncheckedIcon != null) {
            uncheckedIcon.setColor(color);
        }
    }

    /** Size of the check icon in pixels. */
    public void setSize(int size) {
        checkedIcon.setIconSize(size);
        if (uncheckedIcon != null) {
            uncheckedIcon.setIconSize(size);
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        setIcon(Boolean.TRUE.equals(value) ? checkedIcon : uncheckedIcon);
        return this;
    }
}
