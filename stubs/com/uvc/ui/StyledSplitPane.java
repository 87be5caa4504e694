// Stand-in for the host framework (com.uvc): split pane with a themed divider of a given size.
package com.uvc.ui;

public class StyledSplitPane extends BaseSplitPane {

    /** dividerSize: width of the divider in pixels; oneTouch: whether the divider shows one-touch expand arrows. */
    public StyledSplitPane(int dividerSize, boolean oneTouch) {
        super();
        setDividerSize(dividerSize);
        setOneTouchExpandable(oneTouch);
    }
}
