// Stand-in for the host framework (com.uvc): a list model whose items a list can enable and rename in place.
package com.uvc.ui;

public interface ItemSource {

    /** Whether the item at index may be edited. */
    boolean isItemEnabled(int index);

    /** Called when the user has renamed the item at index to newName. */
    void renameItem(Object newName, int index);
}
