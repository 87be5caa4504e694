// Stand-in for the host framework (com.uvc): a named folder of a tree table (e.g. its root).
package com.uvc.ui.tree;

public class FolderNode extends FolderTreeNode {

    /** While rows of this folder are dragged: the dragged row (or rows), else null. */
    public Object dragSource;
    /** While a drag is over this folder: the row the drop would go to, else null. */
    public Object dropTarget;
    /** While a drag is over this folder: the path of the drop target, else null. */
    public javax.swing.tree.TreePath dropPath;

    public FolderNode(String name, FolderTreeNode parentNode) {
        super(name, parentNode, null, null);
    }

    /** A tree-table group under parentNode; style and sortValue as in FolderTreeNode. */
    public FolderNode(Object code, FolderTreeNode parentNode, com.uvc.gui.cell.CellStyle style, Comparable<?> sortValue) {
        super(code, parentNode, style, sortValue);
    }
}
