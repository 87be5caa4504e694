// Stand-in for the host framework (com.uvc): single-line field of plain text (pasted text loses its line breaks).
package com.uvc.ui;

import javax.swing.*;

public class PlainTextField extends JTextField {

    public PlainTextField() {
        super();
    }

    @Override
    public void replaceSelection(String content) {
        super.replaceSelection(content == null ? null : content.replaceAll("[\\r\\n\\t]+", " "));
    }
}
