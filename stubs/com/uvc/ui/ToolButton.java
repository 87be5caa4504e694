// Stand-in for the host framework (com.uvc): small tool button driven by an action; fires the action's own command String.
package com.uvc.ui;

import com.uvc.widgets.ToolbarButton;

public class ToolButton extends ToolbarButton {

    public ToolButton() {
        super();
    }
}
