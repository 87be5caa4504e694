// Stand-in for the host framework (com.uvc): base of tree-table models written against the get... names (columns, cell values, path, sort value).
package com.uvc.ui.treetable;

import com.uvc.ui.tree.TreeTableModel;

/** Maps the tree-table model contract onto the get... methods that subclasses of this base implement. */
public abstract class AbstractTreeTableModel extends TreeTableModel {

    protected AbstractTreeTableModel(Object root) {
        super(root);
    }

    public abstract int getColumnCount();

    public abstract String getColumnName(int column);

    public abstract Class getColumnClass(int column);

    /** Nodes and rows from the root down to node (node last); depth is the number of slots below the one being filled. */
    public abstract Object[] getChildren(Object node, int depth);

    public abstract Object getCellValue(Object node, int column);

    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    /**
     * The value node sorts by in the column; useSuper: the plain rule (a group by its sort key when byKey, everything
     * else by its cell value). Subclasses override it to pin rows.
     */
    public Object getRenderer(Object node, int column, boolean ascending, boolean useSuper) {
        return super.getSortValue(node, column, ascending, useSuper);
    }

    /** Sorts the rows again: see TreeTableModel.reload. */
    public void refreshRows(int column, boolean ascending, boolean byKey, boolean grouped, boolean groupsAscending) {
        reload(column, ascending, byKey, grouped, groupsAscending);
    }

    @Override
    public int columnCount() {
        return getColumnCount();
    }

    @Override
    public String columnName(int column) {
        return getColumnName(column);
    }

    @Override
    public Class columnClass(int column) {
        return getColumnClass(column);
    }

    @Override
    public Object getValueAt(Object node, int column) {
        return getCellValue(node, column);
    }

    @Override
    public Object[] getPathToRoot(Object node, int depth) {
        return getChildren(node, depth);
    }

    @Override
    public boolean isEditable(Object node, int column) {
        return isCellEditable(node, column);
    }

    @Override
    public Object getSortValue(Object value, int index, boolean ascending, boolean byKey) {
        return getRenderer(value, index, ascending, byKey);
    }
}
