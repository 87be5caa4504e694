// Stand-in for the host framework (com.uvc): column class that marks the tree column of a tree table (its cells are the nodes).
package com.uvc.ui.tree;

public abstract class TreeCell {
}
