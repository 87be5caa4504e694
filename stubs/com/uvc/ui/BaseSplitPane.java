// Stand-in for the host framework (com.uvc): the host's split pane.
package com.uvc.ui;

import javax.swing.JSplitPane;

public class BaseSplitPane extends JSplitPane {

    public BaseSplitPane() {
        super();
        setBorder(null);
        setContinuousLayout(true);
    }
}
