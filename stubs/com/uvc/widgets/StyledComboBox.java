// Stand-in for the host framework (com.uvc): the host's themed combo box (popup may be wider than the box).
package com.uvc.widgets;

import com.uvc.ui.ResizableComboBox;

public class StyledComboBox extends ResizableComboBox {

    public StyledComboBox() {
        super();
        setOpaque(false);
    }
}
