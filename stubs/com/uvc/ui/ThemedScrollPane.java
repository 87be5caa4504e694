// Stand-in for the host framework (com.uvc): scroll pane whose viewport can paint the theme's background.
package com.uvc.ui;

import com.uvc.widgets.StyledScrollPane;

public class ThemedScrollPane extends StyledScrollPane {

    public ThemedScrollPane() {
        super();
    }

    public void setStyled(boolean styled, boolean strong) {
        setBackgroundStyle(styled, strong);
    }
}
