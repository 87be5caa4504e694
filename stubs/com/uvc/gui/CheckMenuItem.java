// Stand-in for the host framework (com.uvc): a check box menu item; it toggles and fires its action's command.
package com.uvc.gui;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

public class CheckMenuItem extends JCheckBoxMenuItem {

    public CheckMenuItem(Action action) {
        super(action);
    }
}
