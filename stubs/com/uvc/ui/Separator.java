// Stand-in for the host framework (com.uvc): horizontal separator line between panel sections.
package com.uvc.ui;

import javax.swing.*;

public class Separator extends JSeparator {

    public Separator() {
        super(SwingConstants.HORIZONTAL);
    }
}
