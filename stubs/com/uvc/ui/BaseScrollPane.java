// Stand-in for the host framework (com.uvc): the host's scroll pane.
package com.uvc.ui;

import com.uvc.widgets.StyledScrollPane;

/** The same host scroll pane as StyledScrollPane (the module casts one to the other). */
public class BaseScrollPane extends StyledScrollPane {

    public BaseScrollPane() {
        super();
    }
}
