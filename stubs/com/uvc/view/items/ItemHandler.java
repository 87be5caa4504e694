// Stand-in for the host framework (com.uvc): a tree node that handles the items grouped under it.
package com.uvc.view.items;

import com.uvc.ui.tree.TreeItem;

public abstract class ItemHandler extends TreeItem {

    protected ItemHandler(String name) {
        super(name);
    }
}
