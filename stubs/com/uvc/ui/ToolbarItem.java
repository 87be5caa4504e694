// Stand-in for the host framework (com.uvc): item of a module toolbar (a button driven by an action; fires the action's own command String).
package com.uvc.ui;

import com.uvc.widgets.ToolbarButton;

public class ToolbarItem extends ToolbarButton {

    public ToolbarItem() {
        super();
    }
}
