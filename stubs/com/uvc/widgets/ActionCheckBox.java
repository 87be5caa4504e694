// Stand-in for the host framework (com.uvc): a check box driven by an action.
package com.uvc.widgets;

import javax.swing.JCheckBox;

public class ActionCheckBox extends JCheckBox {

    public ActionCheckBox() {
        super();
    }
}
