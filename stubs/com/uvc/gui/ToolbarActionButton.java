// Stand-in for the host framework (com.uvc): main-toolbar button driven by an action; fires the action's own command String.
package com.uvc.gui;

import com.uvc.widgets.ToolbarButton;

public class ToolbarActionButton extends ToolbarButton {

    public ToolbarActionButton() {
        super();
    }
}
