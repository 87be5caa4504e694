// Stand-in for the host framework (com.uvc): check box whose text comes from a string bundle.
package com.uvc.ui;

import com.uvc.utils.LocaleUtils;
import javax.swing.*;

public class Workspace extends JCheckBox {

    public Workspace() {
        super();
        setOpaque(false);
    }

    public void setLocalizedText(String bundle, String key) {
        setText(LocaleUtils.getString(bundle, key));
    }
}
