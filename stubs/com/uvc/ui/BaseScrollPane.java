// Stand-in for the host framework (com.uvc): the host's scroll pane.
package com.uvc.ui;

import javax.swing.JScrollPane;

public class BaseScrollPane extends JScrollPane {

    public BaseScrollPane() {
        super();
    }
}
