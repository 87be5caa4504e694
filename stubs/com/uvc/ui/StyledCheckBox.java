// Stand-in for the host framework (com.uvc): the host's themed check box (see-through on themed panels).
package com.uvc.ui;

import javax.swing.*;

public class StyledCheckBox extends JCheckBox {

    public StyledCheckBox() {
        super();
        setOpaque(false);
    }
}
