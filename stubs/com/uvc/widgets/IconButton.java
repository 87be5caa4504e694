// Stand-in for the host framework (com.uvc): a button that shows an icon of the host's icon set, chosen by name.
package com.uvc.widgets;

import com.uvc.ui.icons.IconLoader;
import javax.swing.JButton;

public class IconButton extends JButton {

    public IconButton() {
        super();
    }

    /** Shows the icon called name (see IconLoader). */
    public void setIconName(String name) {
        setIcon(IconLoader.getIcon(name));
    }
}
