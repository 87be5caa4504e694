// Stand-in for the host framework (com.uvc): the host's check box (transparent, action driven).
package com.uvc.ui;

import com.uvc.widgets.ActionCheckBox;

public class BaseCheckBox extends ActionCheckBox {

    public BaseCheckBox() {
        super();
        setOpaque(false);
    }
}
