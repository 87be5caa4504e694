// Stand-in for the host framework (com.uvc): a list of TaskListCells with check boxes (the ticked rows are the selection).
package com.uvc.gui.list;

import com.uvc.ui.lists.CheckableList;

public class CheckBoxList extends CheckableList {

    /** @param showIcons show each cell's icon after its check box */
    public CheckBoxList(boolean showIcons) {
        super(showIcons);
    }
}
