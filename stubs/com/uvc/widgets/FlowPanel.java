// Stand-in for the host framework (com.uvc): a panel that lays its children out in a row.
package com.uvc.widgets;

import com.uvc.ui.BasePanel;
import java.awt.FlowLayout;

public class FlowPanel extends BasePanel {

    /**
     * @param leading children start at the leading edge (otherwise centred)
     * @param gap     gap between children and around the row, in pixels
     */
    public FlowPanel(boolean leading, int gap) {
        super(false);
        setLayout(new FlowLayout(leading ? FlowLayout.LEADING : FlowLayout.CENTER, gap, gap));
    }
}
