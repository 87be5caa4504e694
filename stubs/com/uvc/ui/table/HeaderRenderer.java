// Stand-in for the host framework (com.uvc): a table header cell renderer (column title with the header's look).
package com.uvc.ui.table;

import java.awt.Component;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class HeaderRenderer extends DefaultTableCellRenderer {

    public HeaderRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        super.getTableCellRendererComponent(table, value, false, false, row, column);
        Icon icon = value instanceof ColumnInfo ? ((ColumnInfo) value).icon : null;
        setIcon(icon);
        if (icon != null) {
            setText("");
        }
        if (table != null && table.getTableHeader() != null) {
            setFont(table.getTableHeader().getFont());
            setForeground(table.getTableHeader().getForeground());
            setBackground(table.getTableHeader().getBackground());
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return this;
    }
}
