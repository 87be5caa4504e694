// Stand-in for the host framework (com.uvc): list / combo renderer of TaskListCell rows (icon and check mark optional).
package com.uvc.ui.table;

import com.uvc.ui.cells.TaskListCell;
import java.awt.*;
import javax.swing.*;

public class TaskListRenderer extends DefaultListCellRenderer {

    private final boolean showIcons;
    private final boolean showChecks;
    private final JCheckBox check = new JCheckBox();
    private final JPanel row = new JPanel(new BorderLayout(2, 0));

    public TaskListRenderer(boolean showIcons, boolean showChecks) {
        super();
        this.showIcons = showIcons;
        this.showChecks = showChecks;
        check.setOpaque(false);
        row.add(check, BorderLayout.LINE_START);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (!(value instanceof TaskListCell))
            return this;
        TaskListCell cell = (TaskListCell) value;
        setIcon(showIcons ? cell.getIcon() : null);
        if (!showChecks)
            return this;
        check.setSelected(cell.isChecked());
        row.setBackground(getBackground());
        row.add(this, BorderLayout.CENTER);
        return row;
    }
}
