// Stand-in for the host framework (com.uvc): the description of a table column (title, width, header icon, editor).
package com.uvc.ui.table;

import com.uvc.utils.LocaleUtils;
import javax.swing.Icon;
import javax.swing.table.TableCellEditor;

public class ColumnInfo {

    public final String bundle;
    public final String key;
    public int width;
    public boolean resizable = true;
    public int minWidth;
    /** Whether the column is shown when no saved column set says otherwise. */
    public boolean visible;
    /** Header icon, shown instead of the title. */
    public Icon icon;
    /** Name of the column in saved column sets, null for its key. */
    public String name;
    /** Editor of the column's cells, null when they are read-only. */
    public TableCellEditor editor;

    public ColumnInfo(String bundle, String key, int width, int minWidth, boolean visible) {
        this.bundle = bundle;
        this.key = key;
        this.width = width;
        this.minWidth = minWidth;
        this.visible = visible;
    }

    /**
     * A column with a header icon.
     * @param resizable  whether the user may resize the column
     * @param toolTipKey key of the header tool tip
     * @param name       name of the column in saved column sets
     * @param printName  title of the column in printouts
     * @param alignment  alignment code of the cells, -1 for the default
     */
    public ColumnInfo(String bundle, String key, int width, boolean resizable, int minWidth, boolean visible,
                      Icon icon, String toolTipKey, String name, String printName, int alignment) {
        this(bundle, key, width, minWidth, visible);
        this.resizable = resizable;
        this.icon = icon;
        this.name = name;
    }

    /** The column title: the key's text in the bundle, or the key itself when there is no bundle. */
    @Override
    public String toString() {
        if (key == null || key.isEmpty() || bundle == null) {
            return key == null ? "" : key;
        }
        return LocaleUtils.getString(bundle, key);
    }
}
