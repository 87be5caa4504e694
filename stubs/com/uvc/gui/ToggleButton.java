// Stand-in for the host framework (com.uvc): toolbar toggle button driven by an action; toggles and fires the action's own command String.
package com.uvc.gui;

import com.uvc.ui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;
import javax.swing.*;

public class ToggleButton extends JToggleButton {

    public ToggleButton() {
        super();
        setFocusable(false);
        setHideActionText(true);
    }

    /** Shows the named icon of the host's icon set. */
    public void setIconName(String iconName) {
        setIcon(IconLoader.getIcon(iconName));
    }

    /** Takes the tool tip from a string bundle. */
    public void setToolTipKey(String bundle, String key) {
        setToolTipText(LocaleUtils.getString(bundle, key));
    }
}
