// Stand-in for the host framework (com.uvc): status line label (small text).
package com.uvc.ui;

import java.awt.*;
import javax.swing.*;

public class StatusLabel extends JLabel {

    public StatusLabel(LabelType type) {
        super(" ");
        Font f = getFont();
        if (f != null)
            setFont(f.deriveFont(f.getSize2D() - 1f));
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
    }
}
