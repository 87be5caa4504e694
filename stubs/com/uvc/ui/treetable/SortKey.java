// Stand-in for the host framework (com.uvc): sort value that keeps a ticket-table row at one end of the sorted rows.
package com.uvc.ui.treetable;

import com.uvc.ui.tree.SortPriority;

public class SortKey extends SortPriority {

    public SortKey(int priority) {
        super(priority);
    }
}
