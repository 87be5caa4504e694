// Stand-in for the host framework (com.uvc): renderer of the saved-search combo box; the entry "SEPARATOR" shows as a line.
package com.uvc.widgets.renderers;

import java.awt.*;
import javax.swing.*;

public class SavedSearchRenderer extends DefaultListCellRenderer {

    public static final String SEPARATOR = "SEPARATOR";

    private final JSeparator separator = new JSeparator();

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        if (SEPARATOR.equals(value))
            return separator;
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
