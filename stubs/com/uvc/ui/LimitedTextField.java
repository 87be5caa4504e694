// Stand-in for the host framework (com.uvc): a text field that holds at most a given number of characters.
package com.uvc.ui;

import javax.swing.JTextField;

public class LimitedTextField extends JTextField {

    public LimitedTextField(int maxLength) {
        super(new LengthLimitedDocument(maxLength, false), null, 0);
    }
}
