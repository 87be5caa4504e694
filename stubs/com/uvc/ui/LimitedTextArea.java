// Stand-in for the host framework (com.uvc): the host's wrapping text area (its length limit comes from the document set on it).
package com.uvc.ui;

import javax.swing.JTextArea;

public class LimitedTextArea extends JTextArea {

    public LimitedTextArea() {
        super();
        setLineWrap(true);
        setWrapStyleWord(true);
    }
}
