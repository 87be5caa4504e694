// Stand-in for the host framework (com.uvc): the look of a ticket-table cell (colours, icon, font style).
package com.uvc.ui.table;

import com.uvc.gui.cell.CellStyle;
import java.awt.Color;
import javax.swing.Icon;

public class IconSet extends CellStyle {

    public IconSet(Color foreground, Icon icon) {
        super(foreground, icon);
    }

    public IconSet(Color foreground, Color background, Icon icon, Icon printIcon, boolean bold, boolean italic) {
        super(foreground, background, icon, printIcon, bold, italic);
    }
}
