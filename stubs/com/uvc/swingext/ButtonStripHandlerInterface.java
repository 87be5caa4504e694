// Stand-in for the host framework (com.uvc): the maker of segmented button strips (a row of joined buttons).
package com.uvc.swingext;

import java.awt.event.ActionListener;
import javax.swing.AbstractButton;
import javax.swing.JComponent;

public interface ButtonStripHandlerInterface {

    /** A new, empty strip that lays out the buttons added to it in one row, in the order added. */
    JComponent createButtonStrip();

    /**
     * A toggle button with the localized text of key in bundle.
     * @param actionCommand the command it fires; null fires the key itself (the same String object)
     * @param leftEnd whether it is the strip's left end
     * @param rightEnd whether it is the strip's right end
     * @param listener told of every click
     * @param exclusive whether it forms an exclusive group with the other exclusive buttons made since the last strip
     * @param focusable whether it takes the keyboard focus
     */
    AbstractButton createButton(String bundle, String key, String actionCommand, boolean leftEnd, boolean rightEnd,
            ActionListener listener, boolean exclusive, boolean focusable);

    /** The same as createButton, for buttons that always keep one of their group selected. */
    AbstractButton createToggleButton(String bundle, String key, String actionCommand, boolean leftEnd,
            boolean rightEnd, ActionListener listener, boolean exclusive, boolean focusable);
}
