// Stand-in for the host framework (com.uvc): label in one of the host's text styles (header, status).
package com.uvc.ui;

import com.uvc.widgets.LabelStyle;
import com.uvc.widgets.LocalizedLabel;

public class StyledLabel extends LocalizedLabel {

    public StyledLabel(LabelStyle style) {
        super(style);
    }
}
