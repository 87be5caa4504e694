// Stand-in for the host framework (com.uvc): title of a form section, shown above a scroll pane's view.
package com.uvc.widgets;

import com.uvc.ui.SectionHeader;

public class TitledSection extends SectionHeader {

    public TitledSection(boolean lineAbove, String bundle, String key) {
        super(lineAbove, bundle, key);
    }
}
