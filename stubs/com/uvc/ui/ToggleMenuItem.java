// Stand-in for the host framework (com.uvc): check-box menu item driven by an action; toggles and fires the action's own command String.
package com.uvc.ui;

import javax.swing.*;

public class ToggleMenuItem extends JCheckBoxMenuItem {

    public ToggleMenuItem(Action action) {
        super(action);
    }
}
