// Stand-in for the host framework (com.uvc): model of a tree table: tree of nodes and rows, column values, sorting, change events.
package com.uvc.ui.tree;

import com.uvc.ui.treetable.TreeTableNode;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Nodes are TreeTableNode and FolderTreeNode instances (their getChildren() lists hold nodes and rows); every other
 * object is a row (a leaf). Subclasses give the columns and the cell values.
 */
public abstract class TreeTableModel implements TreeModel {

    private final Object root;
    private final List<TreeModelListener> listeners = new ArrayList<>();
    private javax.swing.JTable table;
    private boolean lastByKey;
    private boolean lastGrouped;
    private boolean lastGroupsAscending = true;

    protected TreeTableModel(Object root) {
        this.root = root;
    }

    // ---- columns and cells (the subclass) ----

    public abstract int columnCount();

    public abstract String columnName(int column);

    /** The class of the column's values; TreeCell (or a subclass) marks the tree column. */
    public abstract Class columnClass(int column);

    public abstract Object getValueAt(Object node, int column);

    /** Nodes and rows from the root down to node (node last); depth is the number of slots below the one being filled. */
    public abstract Object[] getPathToRoot(Object node, int depth);

    public boolean isEditable(Object node, int column) {
        return false;
    }

    /** Whether a click on the cell flips its boolean value (check-box columns). */
    public boolean isToggleable(Object node, int column) {
        return false;
    }

    /** Stores an edited cell value; only called for cells that isEditable allows, so a read-only model refuses it. */
    public void setValueAt(Object value, Object node, int column) {
        throw new UnsupportedOperationException("The tree table model is read-only");
    }

    /** The table that shows this model; an edit in it is committed before the rows are sorted again. */
    public void setTable(javax.swing.JTable table) {
        this.table = table;
    }

    // ---- sorting ----

    /**
     * The value the node sorts by in the column: with byKey a node (group) sorts by its sort key, every other value by
     * its cell value.
     */
    public Object getSortValue(Object value, int index, boolean ascending, boolean byKey) {
        if (byKey && isNode(value))
            return sortKeyOf(value);
        return getValueAt(value, index);
    }

    /**
     * Sorts the children of every node. Rows sort by the column's sort values (getSortValue with byKey) in the given
     * direction. With grouped, the nodes at the top level are groups: they sort by their sort key, ascending when
     * groupsAscending, whatever the column (a SortPriority value of a group still pins it), ahead of loose rows.
     */
    public void reload(int column, boolean ascending, boolean byKey, boolean grouped, boolean groupsAscending) {
        if (table != null && table.isEditing())
            table.getCellEditor().stopCellEditing();
        lastByKey = byKey;
        lastGrouped = grouped;
        lastGroupsAscending = groupsAscending;
        sortChildren(root, column, ascending, byKey, grouped, groupsAscending);
    }

    /** Sorts again by another column, with the grouping settings of the last reload. */
    public void resort(int column, boolean ascending) {
        reload(column, ascending, lastByKey, lastGrouped, lastGroupsAscending);
    }

    private void sortChildren(Object parent, int column, boolean ascending, boolean byKey, boolean grouped,
                              boolean groupsAscending) {
        if (!isNode(parent))
            return;
        List children = childrenOf(parent);
        Comparator<Object> order = (a, b) -> {
            boolean groupA = grouped && isNode(a);
            boolean groupB = grouped && isNode(b);
            if (groupA && groupB) {
                Object pa = getSortValue(a, column, groupsAscending, false);
                Object pb = getSortValue(b, column, groupsAscending, false);
                if (pa instanceof SortPriority || pb instanceof SortPriority)
                    return groupsAscending ? compareValues(pa, pb) : -compareValues(pa, pb);
                int c = compareValues(sortKeyOf(a), sortKeyOf(b));
                return groupsAscending ? c : -c;
            }
            Object va = getSortValue(a, column, ascending, byKey);
            Object vb = getSortValue(b, column, ascending, byKey);
            if (groupA != groupB && !(va instanceof SortPriority) && !(vb instanceof SortPriority))
                return groupA ? -1 : 1;
            int c = compareValues(va, vb);
            return ascending ? c : -c;
        };
        children.sort(order);
        for (Object child : children)
            sortChildren(child, column, ascending, byKey, false, groupsAscending);
    }

    /** Compares two sort values in ascending order: a SortPriority above 0 is below everything, below 0 above everything; nulls first; then Comparable, numbers, and text by collation. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static int compareValues(Object a, Object b) {
        if (a instanceof SortPriority || b instanceof SortPriority) {
            int pa = a instanceof SortPriority ? ((SortPriority) a).priority : 0;
            int pb = b instanceof SortPriority ? ((SortPriority) b).priority : 0;
            return Integer.compare(pb, pa);
        }
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String)
            return Collator.getInstance().compare(a, b);
        if (a instanceof Comparable && a.getClass().isInstance(b))
            return ((Comparable) a).compareTo(b);
        return Collator.getInstance().compare(a.toString(), b.toString());
    }

    // ---- events ----

    /** Tells the views that the subtree under path changed in structure (children added, removed or reordered). */
    public void fireStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : new ArrayList<>(listeners))
            l.treeStructureChanged(e);
    }

    /**
     * Tells the views that the given children of path changed their values; without child indices the whole subtree
     * under path is taken as changed (its structure is reloaded).
     */
    public void fireNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        if (childIndices == null) {
            fireStructureChanged(source, path, null, null);
            return;
        }
        TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
        for (TreeModelListener l : new ArrayList<>(listeners))
            l.treeNodesChanged(e);
    }

    // ---- javax.swing.tree.TreeModel ----

    public Object getRoot() {
        return root;
    }

    private static boolean isNode(Object node) {
        return node instanceof TreeTableNode || node instanceof FolderTreeNode;
    }

    private static List childrenOf(Object node) {
        if (node instanceof TreeTableNode)
            return ((TreeTableNode) node).getChildren();
        if (node instanceof FolderTreeNode)
            return ((FolderTreeNode) node).getChildren();
        return Collections.emptyList();
    }

    private static Object sortKeyOf(Object node) {
        return node instanceof TreeTableNode ? ((TreeTableNode) node).getSortKey() : ((FolderTreeNode) node).getSortValue();
    }

    public Object getChild(Object parent, int index) {
        return childrenOf(parent).get(index);
    }

    public int getChildCount(Object parent) {
        return childrenOf(parent).size();
    }

    public boolean isLeaf(Object node) {
        return !isNode(node);
    }

    public int getIndexOfChild(Object parent, Object child) {
        List children = childrenOf(parent);
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child)
                return i;
        }
        return -1;
    }

    /** An edit of the tree column: stored through setValueAt and reported as changed. */
    public void valueForPathChanged(TreePath path, Object newValue) {
        for (int c = 0; c < columnCount(); c++) {
            if (TreeCell.class.isAssignableFrom(columnClass(c))) {
                setValueAt(newValue, path.getLastPathComponent(), c);
                TreePath parent = path.getParentPath();
                if (parent != null) {
                    Object node = path.getLastPathComponent();
                    fireNodesChanged(this, parent.getPath(), new int[] {getIndexOfChild(parent.getLastPathComponent(), node)},
                            new Object[] {node});
                }
                return;
            }
        }
    }

    /** Listeners are told in the order they were added (so a JTree view updates before the table rows over it). */
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }
}
