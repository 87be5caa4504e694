// Stand-in for the host framework (com.uvc): column class that marks the tree column of a ticket tree table.
package com.uvc.ui.treetable;

import com.uvc.ui.tree.TreeCell;

public abstract class TreeColumn extends TreeCell {
}
