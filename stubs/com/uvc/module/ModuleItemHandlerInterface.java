// Stand-in for the host framework (com.uvc): a module that opens and deletes its items for other modules.
package com.uvc.module;

import com.uvc.data.ModuleItemData;

public interface ModuleItemHandlerInterface {

    /** Opens the item; false when this module does not handle it. */
    boolean openItem(ModuleItemData item, boolean readOnly, SaveRunnable saveRunnable);

    /** Deletes the items, then runs done; false when this module does not handle them. */
    boolean deleteItems(ModuleItemData[] items, Runnable done);
}
