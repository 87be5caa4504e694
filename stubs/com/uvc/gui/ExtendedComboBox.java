// Stand-in for the host framework (com.uvc): the host's combo box of the gui package.
package com.uvc.gui;

import com.uvc.ui.ComboBox;

public class ExtendedComboBox extends ComboBox {

    public ExtendedComboBox() {
        super();
    }
}
