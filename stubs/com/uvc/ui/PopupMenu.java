// Stand-in for the host framework (com.uvc): popup (context) menu.
package com.uvc.ui;

import javax.swing.*;

public class PopupMenu extends JPopupMenu {

    public PopupMenu() {
        super();
    }
}
