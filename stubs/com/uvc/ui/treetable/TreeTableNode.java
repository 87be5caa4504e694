// Stand-in for the host framework (com.uvc): a node (group) of a tree table: name, parent, children, icon set and group sort key.
package com.uvc.ui.treetable;

import com.uvc.gui.node.NodeRenderer;
import com.uvc.ui.table.IconSet;
import com.uvc.ui.tree.TreeItem;
import com.uvc.ui.tree.TreeNodeInfo;
import java.util.ArrayList;
import java.util.List;

public class TreeTableNode extends com.uvc.view.items.ItemHandler implements TreeNodeInfo, NodeRenderer {

    private final TreeTableNode parent;
    private final List children = new ArrayList();
    /** The look of the node's row (may be null). */
    public IconSet icon;
    private final Comparable sortKey;

    public TreeTableNode(String name, TreeTableNode parent) {
        this(name, parent, null, null);
    }

    /** sortKey: the value groups are ordered by (null: by name). */
    public TreeTableNode(String name, TreeTableNode parent, IconSet icon, Comparable sortKey) {
        super(name);
        this.parent = parent;
        this.icon = icon;
        this.sortKey = sortKey;
    }

    public TreeTableNode getParentNode() {
        return parent;
    }

    /** The live list of child rows and nodes. */
    public List getChildren() {
        return children;
    }

    public void add(Object child) {
        children.add(child);
    }

    /** The value the node is ordered by among its siblings: its sort key, else its name. */
    public Comparable getSortKey() {
        return sortKey != null ? sortKey : toString();
    }
}
