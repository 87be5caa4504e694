// Stand-in for the host framework (com.uvc): a folder node, used in a folder tree (JTree) or as a group of rows in a tree table.
package com.uvc.ui.tree;

import com.uvc.gui.cell.CellStyle;
import com.uvc.gui.node.NodeRenderer;
import java.util.ArrayList;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * In a JTree the node's children are its tree children (add, children, ...). In a tree table its rows (groups and
 * row objects that need not be tree nodes) are the list getChildren(), and getParentNode() is the group above.
 */
public class FolderTreeNode extends DefaultMutableTreeNode implements NodeRenderer, TreeNodeInfo {

    /** Look of the group row in a tree table; null until set. */
    public CellStyle style;

    private final ArrayList<Object> rows = new ArrayList<>();
    private final FolderTreeNode parentNode;
    private final Comparable<?> sortValue;

    /** A folder-tree node for a folder (user object). */
    public FolderTreeNode(Object folder) {
        this(folder, null, null, null);
    }

    /**
     * A tree-table group.
     * @param code       what the group shows (user object)
     * @param parentNode the group above, null for the root
     * @param style      look of the group row, may be null
     * @param sortValue  what the group sorts by, null for its text
     */
    public FolderTreeNode(Object code, FolderTreeNode parentNode, CellStyle style, Comparable<?> sortValue) {
        super(code);
        this.parentNode = parentNode;
        this.style = style;
        this.sortValue = sortValue;
    }

    /** The rows of this group in a tree table (live list). */
    public ArrayList<Object> getChildren() {
        return rows;
    }

    /** The group above this one in a tree table, null for the root. */
    public FolderTreeNode getParentNode() {
        return parentNode;
    }

    /** What the group sorts by in a tree table: the value given, or its text. */
    public Comparable<?> getSortValue() {
        return sortValue != null ? sortValue : toString();
    }
}
