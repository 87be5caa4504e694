// Stand-in for the host framework (com.uvc): check list of the users a task can be assigned to (TaskListCell rows).
package com.uvc.widgets.controls;

import com.uvc.ui.cells.TaskListCell;
import com.uvc.ui.lists.CheckableList;
import javax.swing.*;

public class RecipientList extends CheckableList {

    public RecipientList(boolean showIcons) {
        super(showIcons);
    }

    /** Every row of the list (checked or not), in list order. */
    public TaskListCell[] getRecipients() {
        ListModel model = getModel();
        TaskListCell[] cells = new TaskListCell[model.getSize()];
        for (int i = 0; i < cells.length; i++)
            cells[i] = (TaskListCell) model.getElementAt(i);
        return cells;
    }
}
