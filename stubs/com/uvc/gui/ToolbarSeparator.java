// Stand-in for the host framework (com.uvc): separator between toolbar items.
package com.uvc.gui;

import javax.swing.*;

public class ToolbarSeparator extends JToolBar.Separator {

    public ToolbarSeparator() {
        super();
    }
}
