// Stand-in for the print library (com.klg.jclass.page): a ready-made look for a page table.
package com.klg.jclass.page;

import java.awt.Color;

public class JCTableStyle {

    /** Thin lines round every cell, a 2 point line under the headers, light grey header cells. */
    public static final JCTableStyle STYLE_1 = new JCTableStyle(JCDrawStyle.LINE, JCDrawStyle.LINE_2POINT, new Color(0xE0E0E0));

    private final JCDrawStyle borders;
    private final JCDrawStyle headerBorder;
    private final Color headerBackground;

    private JCTableStyle(JCDrawStyle borders, JCDrawStyle headerBorder, Color headerBackground) {
        this.borders = borders;
        this.headerBorder = headerBorder;
        this.headerBackground = headerBackground;
    }

    JCDrawStyle getBorders() {
        return borders;
    }

    JCDrawStyle getHeaderBorder() {
        return headerBorder;
    }

    Color getHeaderBackground() {
        return headerBackground;
    }
}
