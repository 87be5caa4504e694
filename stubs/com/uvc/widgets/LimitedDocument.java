// Stand-in for the host framework (com.uvc): a text document that refuses text beyond a maximum length.
package com.uvc.widgets;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedDocument extends PlainDocument {

    private final int maxLength;
    private final boolean digitsOnly;

    /**
     * @param maxLength  most characters the document holds
     * @param digitsOnly accept only digits
     */
    public LimitedDocument(int maxLength, boolean digitsOnly) {
        this.maxLength = maxLength;
        this.digitsOnly = digitsOnly;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        if (digitsOnly) {
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    return;
                }
            }
        }
        int room = maxLength - getLength();
        if (room <= 0) {
            return;
        }
        super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
    }
}
