// Stand-in for the host framework (com.uvc): an item of a tree table that is a node (a group row) rather than a data row.
package com.uvc.ui.tree;

public abstract class TreeItem {

    /** The shown name of the node. */
    protected String name;

    protected TreeItem(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
