// Stand-in for the host framework (com.uvc): toggle button of a module toolbar.
package com.uvc.ui;

public class ToolbarToggleButton extends ToolbarToggle {

    public ToolbarToggleButton() {
        super();
    }
}
