// Stand-in for the host framework (com.uvc): toggle item of a module toolbar.
package com.uvc.ui;

import com.uvc.gui.ToggleButton;

public class ToolbarToggle extends ToggleButton {

    public ToolbarToggle() {
        super();
    }
}
