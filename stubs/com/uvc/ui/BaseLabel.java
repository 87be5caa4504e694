// Stand-in for the host framework (com.uvc): the host's label.
package com.uvc.ui;

import javax.swing.JLabel;

public class BaseLabel extends JLabel {

    public BaseLabel() {
        super();
    }
}
