// Stand-in for the host framework (com.uvc.printing): a text pane for styled text that is printed, not shown (no margins, not opaque).
package com.uvc.printing;

import java.awt.Insets;

import javax.swing.JTextPane;

public class PrintableTextPane extends JTextPane {

    public PrintableTextPane() {
        setMargin(new Insets(0, 0, 0, 0));
        setBorder(null);
        setOpaque(false);
    }
}
