// Stand-in for the host framework (com.uvc): toolbar button driven by an action; fires the action's own command String.
package com.uvc.widgets;

import com.uvc.ui.buttons.ButtonStyle;
import java.awt.*;

public class ToolbarButton extends IconButton {

    private int fixedHeight;

    public ToolbarButton() {
        super();
        setFocusable(false);
    }

    /** A button that is height pixels high (quick-link buttons); the stand-in paints every style in the default look. */
    public ToolbarButton(ButtonStyle style, int height) {
        this();
        this.fixedHeight = height;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (fixedHeight > 0 && !isPreferredSizeSet())
            d.height = fixedHeight;
        return d;
    }

    /** The key under which the host records this button (its component name). */
    public void setCommandKey(String key) {
        setName(key);
    }
}
