// Stand-in for the host framework (com.uvc): separator line in menus and popup menus.
package com.uvc.ui;

import javax.swing.*;

public class MenuSeparator extends JPopupMenu.Separator {

    public MenuSeparator() {
        super();
    }
}
