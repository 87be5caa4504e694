// Stand-in for the host framework (com.uvc): menu item driven by an action; fires the action's own command String.
package com.uvc.ui;

import com.uvc.ui.icons.IconLoader;
import javax.swing.*;

public class MenuItem extends JMenuItem {

    public MenuItem() {
        super();
    }

    public MenuItem(Action action) {
        this(action, false);
    }

    /** showIcon: whether the item shows the action's icon (host menu items show text only by default). */
    public MenuItem(Action action, boolean showIcon) {
        super(action);
        if (!showIcon)
            setIcon(null);
    }

    /** Shows the named icon of the host's icon set. */
    public void setIconName(String iconName) {
        setIcon(IconLoader.getIcon(iconName));
    }
}
