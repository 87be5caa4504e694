// Stand-in for the host framework (com.uvc): the description of a tree-table column (title, width, shown by default).
package com.uvc.ui.table;

import com.uvc.utils.LocaleUtils;

public class ColumnSpec {

    public final String bundle;
    public final String key;
    public int width;
    public int minWidth;
    /** Whether the column is shown when no saved column set says otherwise. */
    public boolean visible;

    public ColumnSpec(String bundle, String key, int width, int minWidth, boolean visible) {
        this.bundle = bundle;
        this.key = key;
        this.width = width;
        this.minWidth = minWidth;
        this.visible = visible;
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
