// Stand-in for the host framework (com.uvc): the label a list cell renderer paints its parts with.
package com.uvc.ui.cells;

import javax.swing.JLabel;

public class CellLabel extends JLabel {

    public CellLabel() {
        super();
        setOpaque(false);
    }
}
