// Stand-in for the host framework (com.uvc): bold header label of a section; can sit as the column header of a scroll pane.
package com.uvc.ui;

import com.uvc.utils.LocaleUtils;
import java.awt.*;
import javax.swing.*;

public class SectionHeader extends JLabel {

    public SectionHeader() {
        this(false, null, "");
    }

    /**
     * @param lineAbove whether a separator line is drawn above the text
     * @param bundle    string bundle of the text, or null when key is the text itself
     * @param key       key of the text (or the text)
     */
    public SectionHeader(boolean lineAbove, String bundle, String key) {
        super(bundle != null ? LocaleUtils.getString(bundle, key) : key);
        setFont(getFont().deriveFont(Font.BOLD));
        setBorder(BorderFactory.createCompoundBorder(
                lineAbove ? BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground"))
                          : BorderFactory.createEmptyBorder(),
                BorderFactory.createEmptyBorder(3, 5, 3, 5)));
    }

    public void setTitle(String title) {
        setText(title);
    }

    /** Shows this header above the scroll pane's view (as its column header). */
    public void attachTo(JScrollPane scrollPane) {
        scrollPane.setColumnHeaderView(this);
    }
}
