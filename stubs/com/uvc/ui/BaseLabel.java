// Stand-in for the host framework (com.uvc): the host's label.
package com.uvc.ui;

import com.uvc.widgets.LocalizedLabel;

/** The same host label as LocalizedLabel (the module casts one to the other). */
public class BaseLabel extends LocalizedLabel {

    public BaseLabel() {
        super();
    }
}
