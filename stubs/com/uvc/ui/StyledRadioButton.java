// Stand-in for the host framework (com.uvc): the host's themed radio button (see-through on themed panels).
package com.uvc.ui;

import javax.swing.*;

public class StyledRadioButton extends JRadioButton {

    public StyledRadioButton() {
        super();
        setOpaque(false);
    }
}
