package shared;

import com.uvc.data.CategoryData;

import common.ColorIcon;

import javax.swing.Icon;

/**
 * A category as an entry of a category combo: shows the category name, with a colour square of
 * the given size.
 */
public class CategoryItem {

    public final CategoryData category;
    private final Icon icon;

    public CategoryItem(CategoryData category, int iconSize) {
        this.category = category;
        // A category without a colour gets no icon, and the entry shows its name alone.
        this.icon = category.getColor() == null ? null : new ColorIcon(category.getColor(), iconSize);
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        // The combo shows this text, so it must stay the plain category name.
        return category.getName();
    }
}
