package common;

import shared.CategoryItem;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo and list renderer for category entries: a CategoryItem shows its colour square beside its
 * name; other entries (such as "All") show as text, indented to line up with the categories when
 * alignText is true.
 */
public class CategoryRenderer extends DefaultListCellRenderer {

    private final boolean alignText;

    public CategoryRenderer(boolean alignText) {
        this.alignText = alignText;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof CategoryItem) {
            setIcon(((CategoryItem) value).getIcon());
            setIconTextGap(4);
        } else {
            setIcon(null);
            setIconTextGap(4);
            // A combo's closed display is rendered with index -1, so it is left unindented.
            if (alignText && index >= 0) {
                // Set after super, which resets the border on every call.
                setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 19, 1, 1));
            }
        }
        return this;
    }
}
