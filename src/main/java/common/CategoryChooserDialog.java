package common;

import com.uvc.core.AbstractApplication;
import com.uvc.data.CategoryData;
import com.uvc.data.CategoryData.ViewType;
import com.uvc.ui.DialogBase;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Chooses the categories of one or more items. Every category of the user is a check box: checked
 * when all items have it, half-shown (grey) when only some have it. Confirming gives each item its
 * new category string (comma-separated names): checked categories added, unchecked ones removed,
 * grey ones left as they were. Items given as null stay null in the result.
 */
public class CategoryChooserDialog extends DialogBase {

    private final String[] categories;
    private final CategoryData[] allCategories;
    /**
     * One JCheckBox per category, in the order of allCategories.
     */
    private final List boxes = new ArrayList();
    /**
     * Boxes still in the grey state. Confirm leaves their category as each item had it; a box
     * leaves this list on its first click.
     */
    private final List mixed = new ArrayList();
    private String[] result;

    public CategoryChooserDialog(Frame owner, boolean modal, ViewType viewType, String[] categories,
            AbstractApplication application) {
        super(owner, modal);
        this.categories = categories;
        CategoryData[] all = application.getUserPreferenceData().getCategoryData(viewType);
        // Without category data the dialog shows no boxes.
        this.allCategories = all == null ? new CategoryData[0] : all;
        setTitle(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Categories"));

        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        for (CategoryData category : allCategories) {
            int count = 0;
            // Counts only non-null items, so null items never turn a box grey or unchecked.
            int items = 0;
            for (String itemCategories : categories) {
                if (itemCategories == null) {
                    continue;
                }
                items++;
                if (contains(itemCategories, category.getName())) {
                    count++;
                }
            }
            JCheckBox box = new JCheckBox(category.getName());
            // Example: with 3 items, a category on 2 is grey and unchecked, on 3 it is checked.
            // When every item is null, no box is checked or grey.
            boolean some = count > 0 && count < items;
            box.setSelected(count > 0 && count == items);
            if (some) {
                box.setForeground(java.awt.Color.gray);
                // After the first click the box no longer keeps each item's own setting; its
                // checked state then applies to every item.
                box.addActionListener(e -> {
                    mixed.remove(box);
                    box.setForeground(null);
                });
                mixed.add(box);
            }
            boxes.add(box);
            JPanel row = new JPanel(new BorderLayout(4, 0));
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.add(box, BorderLayout.CENTER);
            if (category.getColor() != null) {
                row.add(new JLabel(new ColorIcon(category.getColor(), 12)), BorderLayout.LINE_START);
            }
            list.add(row);
        }
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(260, 300));
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);
    }

    @Override
    public boolean confirm() {
        // One slot per item; a null item keeps a null slot.
        result = new String[categories.length];
        for (int i = 0; i < categories.length; i++) {
            if (categories[i] == null) {
                continue;
            }
            String value = categories[i];
            for (int b = 0; b < boxes.size(); b++) {
                JCheckBox box = (JCheckBox) boxes.get(b);
                if (mixed.contains(box)) {
                    continue;
                }
                // Each non-grey box rewrites the string. Example: "a, b" with c checked and b
                // unchecked gives "a,c", rejoined without spaces.
                value = box.isSelected() ? addCategory(value, box.getText()) : removeCategory(value, box.getText());
            }
            result[i] = value;
        }
        // The result is filled before super.confirm, so it is ready once the dialog closes.
        return super.confirm();
    }

    /** The new category string of each item, after a confirm; null before. */
    public String[] getResult() {
        return result;
    }

    /** The new category string of the single (first) item, after a confirm; null before. */
    public String getCategories() {
        return result == null || result.length == 0 ? null : result[0];
    }

    /** categoryString with every category of categories added (no duplicates). */
    public static String addCategory(String categoryString, String categories) {
        Set names = split(categoryString);
        names.addAll(split(categories));
        // Names keep first-seen order: existing names first, added ones after.
        return String.join(",", names);
    }

    /** categoryString without the categories of categories. */
    public static String removeCategory(String categoryString, String categories) {
        Set names = split(categoryString);
        names.removeAll(split(categories));
        return String.join(",", names);
    }

    /** Adds category to categoryString when it is missing, removes it when present. */
    public static String toggleCategory(String categoryString, String category) {
        return contains(categoryString, category) ? removeCategory(categoryString, category)
                : addCategory(categoryString, category);
    }

    private static boolean contains(String categoryString, String category) {
        return split(categoryString).contains(category);
    }

    /**
     * Names are trimmed, empty ones dropped, repeats kept once; null gives an empty set. Example:
     * " a,,b ,a" gives {a, b}.
     */
    private static Set split(String value) {
        Set names = new LinkedHashSet();
        if (value != null) {
            for (String name : Arrays.asList(value.split(","))) {
                if (name.trim().length() > 0) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }
}
