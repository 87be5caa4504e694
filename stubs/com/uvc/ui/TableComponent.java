// Stand-in for the host framework (com.uvc): the host's table component (fonts, grid lines, sorting and resizing switches).
package com.uvc.ui;

import java.awt.*;
import javax.swing.*;

public class TableComponent extends BaseTable {

    private boolean sortEnabled = true;

    public TableComponent() {
        super();
    }

    /** Sets the font of the cells and the row height. */
    public void setTableFont(Font font, int rowHeight) {
        if (font != null)
            setFont(font);
        setRowHeight(rowHeight);
    }

    public void setShowVerticalGrid(boolean show) {
        setShowVerticalLines(show);
    }

    public void setShowHorizontalGrid(boolean show) {
        setShowHorizontalLines(show);
    }

    /** Whether a click on a column header sorts by that column. */
    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public boolean isSortEnabled() {
        return sortEnabled;
    }

    /** Whether the user may resize the columns. */
    public void setResizeEnabled(boolean enabled) {
        if (getTableHeader() != null)
            getTableHeader().setResizingAllowed(enabled);
    }

    /** Whether the user is typing into a cell (an editor is open). */
    public boolean isInputActive() {
        return isEditing();
    }
}
