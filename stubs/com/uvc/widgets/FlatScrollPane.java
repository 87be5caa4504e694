// Stand-in for the host framework (com.uvc): a scroll pane without a border.
package com.uvc.widgets;

import javax.swing.JScrollPane;

public class FlatScrollPane extends JScrollPane {

    /** @param transparent whether the pane and its viewport let the parent's background show */
    public FlatScrollPane(boolean transparent) {
        super();
        setBorder(null);
        setViewportBorder(null);
        setOpaque(!transparent);
        getViewport().setOpaque(!transparent);
    }
}
