// Stand-in for the host framework (com.uvc): styles of host labels (header text, status text).
package com.uvc.widgets;

import java.awt.Font;
import javax.swing.JLabel;

public enum LabelStyle {
    HEADER, STATUS;

    /** Gives label the font of this style: a header is bold and larger, a status text is smaller. */
    public void applyTo(JLabel label) {
        Font f = label.getFont();
        if (f == null) {
            return;
        }
        if (this == HEADER) {
            label.setFont(f.deriveFont(Font.BOLD, f.getSize2D() * 1.2f));
        } else {
            label.setFont(f.deriveFont(f.getSize2D() - 1f));
        }
    }
}
