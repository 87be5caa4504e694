// Stand-in for the host framework (com.uvc): a combo box over a ListComboModel.
package com.uvc.ui;

public class ListComboBox extends ComboBox {

    public ListComboBox() {
        super();
    }
}
