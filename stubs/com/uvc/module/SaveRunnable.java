// Stand-in for the host framework (com.uvc): a job that the opener of an item runs after the item is saved.
package com.uvc.module;

import com.uvc.data.ModuleItemData;

public abstract class SaveRunnable implements Runnable {

    /** The identity of the saved item. */
    protected ModuleItemData savedModuleItemData;

    /** The saved item itself. */
    protected Object savedItem;

    /** Called by the saver before run(). */
    public void setSavedModuleItemData(ModuleItemData data, Object item) {
        this.savedModuleItemData = data;
        this.savedItem = item;
    }
}
