// Stand-in for the host framework (com.uvc): a text document that refuses text beyond a maximum length.
package com.uvc.ui;

import com.uvc.widgets.LimitedDocument;

public class LengthLimitedDocument extends LimitedDocument {

    /** @param digitsOnly accept only digits */
    public LengthLimitedDocument(int maxLength, boolean digitsOnly) {
        super(maxLength, digitsOnly);
    }
}
