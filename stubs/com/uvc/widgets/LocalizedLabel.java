// Stand-in for the host framework (com.uvc): a label whose text comes from a string bundle.
package com.uvc.widgets;

import com.uvc.utils.LocaleUtils;
import javax.swing.JLabel;

public class LocalizedLabel extends JLabel {

    public LocalizedLabel() {
        super();
    }

    public LocalizedLabel(LabelStyle style) {
        super();
        style.applyTo(this);
    }

    /** Shows the text of key in bundle. */
    public void setLocalizedText(String bundle, String key) {
        setText(LocaleUtils.getString(bundle, key));
    }
}
