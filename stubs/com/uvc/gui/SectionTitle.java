// Stand-in for the host framework (com.uvc): title label of a section shown above a scroll pane's view.
package com.uvc.gui;

import com.uvc.ui.SectionHeader;

public class SectionTitle extends SectionHeader {

    public SectionTitle(boolean lineAbove, String bundle, String key) {
        super(lineAbove, bundle, key);
    }
}
