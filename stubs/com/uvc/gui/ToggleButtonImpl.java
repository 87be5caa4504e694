// Stand-in for the host framework (com.uvc): the host's concrete toolbar toggle button.
package com.uvc.gui;

import com.uvc.ui.ToolbarToggleButton;

public class ToggleButtonImpl extends ToolbarToggleButton {

    public ToggleButtonImpl() {
        super();
    }
}
