// Stand-in for the host framework (com.uvc): text field that takes at most a given number of characters.
package com.uvc.widgets;

import javax.swing.*;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class TextInputField extends JTextField {

    public TextInputField() {
        super();
    }

    /** A field that refuses text beyond maxLength characters. */
    public TextInputField(int maxLength) {
        super();
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs)
                    throws BadLocationException {
                replace(fb, offset, 0, text, attrs);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                String t = text == null ? "" : text;
                int room = maxLength - (fb.getDocument().getLength() - length);
                if (room <= 0) {
                    if (length > 0)
                        fb.remove(offset, length);
                    return;
                }
                fb.replace(offset, length, t.length() > room ? t.substring(0, room) : t, attrs);
            }
        });
    }
}
