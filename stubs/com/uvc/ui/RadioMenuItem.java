// Stand-in for the host framework (com.uvc): radio-button menu item driven by an action; fires the action's own command String.
package com.uvc.ui;

import javax.swing.*;

public class RadioMenuItem extends JRadioButtonMenuItem {

    public RadioMenuItem(Action action) {
        super(action);
    }
}
