// Stand-in for the host framework (com.uvc): title label installed as the column header of a scroll pane.
package com.uvc.ui;

import javax.swing.*;

public class ScrollPaneTitle extends SectionHeader {

    public ScrollPaneTitle(boolean lineAbove, String bundle, String key) {
        super(lineAbove, bundle, key);
    }

    public void install(JScrollPane scrollPane) {
        attachTo(scrollPane);
    }
}
