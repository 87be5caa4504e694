// Stand-in for the host framework (com.uvc): a localized caption shown as the titled border of a component.
package com.uvc.gui;

import com.uvc.utils.LocaleUtils;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

public class LocalizedCaption {

    private final boolean bold;
    private final String text;

    /** @param bold show the caption in bold */
    public LocalizedCaption(boolean bold, String bundle, String key) {
        this.bold = bold;
        this.text = LocaleUtils.getString(bundle, key);
    }

    /** Puts the caption on top of c, around its current border. */
    public void install(JComponent c) {
        TitledBorder title = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), text);
        if (bold) {
            Font f = c.getFont();
            if (f != null) {
                title.setTitleFont(f.deriveFont(Font.BOLD));
            }
        }
        c.setBorder(c.getBorder() == null ? title : BorderFactory.createCompoundBorder(title, c.getBorder()));
    }
}
