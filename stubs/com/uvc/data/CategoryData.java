// Stand-in for the host framework (com.uvc): a category of the user, with its colour.
package com.uvc.data;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ImageIcon;

public class CategoryData {

    public enum ViewType { TASK }

    private static final int SQUARE = 10, GAP = 2;

    private final String name;
    private final Color color;

    public CategoryData(String name, Color color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Color getColor() {
        return color;
    }

    /**
     * The categories named in names, in that order: a comma-separated list, or with single one name.
     * Names that are not categories are left out.
     */
    public static CategoryData[] getCategoriesFromString(CategoryData[] all, String names, boolean single) {
        List<CategoryData> found = new ArrayList<>();
        if (all == null || names == null)
            return new CategoryData[0];
        String[] parts = single ? new String[] { names } : names.split(",");
        for (String part : parts) {
            String n = part.trim();
            for (CategoryData c : all) {
                if (c.name != null && c.name.equalsIgnoreCase(n) && !found.contains(c)) {
                    found.add(c);
                    break;
                }
            }
        }
        return found.toArray(new CategoryData[0]);
    }

    /** A row of the categories' colour squares no wider than maxWidth; null when there are none. */
    public static ImageIcon getIcon(CategoryData[] categories, int maxWidth) {
        if (categories == null || categories.length == 0)
            return null;
        int count = Math.max(1, Math.min(categories.length, (maxWidth + GAP) / (SQUARE + GAP)));
        BufferedImage image = new BufferedImage(count * (SQUARE + GAP) - GAP, SQUARE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < count; i++) {
            Color c = categories[i].color != null ? categories[i].color : Color.lightGray;
            g.setColor(c);
            g.fillRect(i * (SQUARE + GAP), 0, SQUARE, SQUARE);
            g.setColor(c.darker());
            g.drawRect(i * (SQUARE + GAP), 0, SQUARE - 1, SQUARE - 1);
        }
        g.dispose();
        return new ImageIcon(image);
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
