// Stand-in for the host framework (com.uvc): scroll pane whose viewport can paint the theme's background.
package com.uvc.widgets;

import javax.swing.*;

public class StyledScrollPane extends JScrollPane {

    public StyledScrollPane() {
        super();
    }

    /** styled: start with the theme background painted. */
    public StyledScrollPane(boolean styled) {
        super();
        setBackgroundStyle(styled, false);
    }

    @Override
    protected JViewport createViewport() {
        return new StyledViewport();
    }

    public void setBackgroundStyle(boolean styled, boolean strong) {
        ((StyledViewport) getViewport()).setBackgroundStyle(styled, strong);
    }
}
