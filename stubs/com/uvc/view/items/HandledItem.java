// Stand-in for the host framework (com.uvc): an item of a view that knows its handler (the node it is grouped under) and its holder.
package com.uvc.view.items;

public interface HandledItem {

    /** What holds the item's view state. */
    Object getHolder();

    /** The handler the item belongs to. */
    ItemHandler getHandler();
}
