// Stand-in for the host framework (com.uvc): a split pane with a thin divider.
package com.uvc.ui.split;

public class DividerSplitPane extends CollapsibleSplitPane {

    public DividerSplitPane() {
        super();
        setDividerSize(5);
    }
}
