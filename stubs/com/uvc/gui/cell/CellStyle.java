// Stand-in for the host framework (com.uvc): the look of a tree-table cell (colours, icon, font style).
package com.uvc.gui.cell;

import java.awt.Color;
import javax.swing.Icon;

public class CellStyle {

    public Color foreground;
    public Color background;
    public Icon icon;
    /** Icon used instead of icon when the table is printed. */
    public Icon printIcon;
    public boolean bold;
    public boolean italic;

    public CellStyle(Color foreground, Icon icon) {
        this.foreground = foreground;
        this.icon = icon;
    }

    public CellStyle(Color foreground, Color background, Icon icon, Icon printIcon, boolean bold, boolean italic) {
        this.foreground = foreground;
        this.background = background;
        this.icon = icon;
        this.printIcon = printIcon;
        this.bold = bold;
        this.italic = italic;
    }

    /** A copy of other (null: a plain style). */
    public CellStyle(CellStyle other) {
        if (other != null) {
            this.foreground = other.foreground;
            this.background = other.background;
            this.icon = other.icon;
            this.printIcon = other.printIcon;
            this.bold = other.bold;
            this.italic = other.italic;
        }
    }
}
