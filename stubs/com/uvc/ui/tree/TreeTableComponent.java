// Stand-in for the host framework (com.uvc): tree table (a JTable whose tree column shows the model's nodes with expand/collapse).
package com.uvc.ui.tree;

import com.uvc.ui.TableComponent;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.*;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * The rows of the table are the visible rows of a JTree over the model; the tree itself paints the tree column, so a
 * node's row shows its expand/collapse handle. Table and tree share one selection.
 */
public class TreeTableComponent extends TableComponent {

    private final TreeTableModel nodeModel;
    private final TreeRenderer tree;
    private final RowModel rows;

    public TreeTableComponent(TreeTableModel model, boolean rootVisible) {
        super();
        this.nodeModel = model;
        this.tree = new TreeRenderer(model);
        tree.setRootVisible(rootVisible);
        tree.setShowsRootHandles(true);
        this.rows = new RowModel();
        setModel(rows);
        SharedSelection selection = new SharedSelection();
        tree.setSelectionModel(selection);
        setSelectionModel(selection.getRowSelection());
        setDefaultRenderer(TreeCell.class, tree);
        setDefaultEditor(TreeCell.class, new TreeCellEditor());
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setRowHeight(18);
    }

    /** The tree that holds the expansion state and the selection (as tree paths). */
    public JTree getTree() {
        return tree;
    }

    /** The node or row shown in the table row. */
    public Object getNodeForRow(int row) {
        TreePath path = tree.getPathForRow(row);
        return path == null ? null : path.getLastPathComponent();
    }

    @Override
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (tree != null && tree.getRowHeight() != rowHeight)
            tree.setRowHeight(rowHeight);
    }

    /** Sets the cell font and the row height (the task table's name for setTableFont). */
    public void setColumnMetrics(Font font, int rowHeight) {
        setTableFont(font, rowHeight);
    }

    // ---- tree mode ----

    /** showHandles: nodes show expand/collapse handles at the top level; indentRows: rows are indented under their node. */
    public void setGroupingEnabled(boolean showHandles, boolean indentRows) {
        tree.setShowsRootHandles(showHandles);
        DefaultTreeCellRenderer r = (DefaultTreeCellRenderer) tree.getCellRenderer();
        r.setLeafIcon(indentRows ? UIManager.getIcon("Tree.leafIcon") : null);
        Object ui = tree.getUI();
        if (ui instanceof javax.swing.plaf.basic.BasicTreeUI)
            ((javax.swing.plaf.basic.BasicTreeUI) ui).setRightChildIndent(indentRows ? 13 : 0);
        rows.refresh();
    }

    public void setTreeMode(boolean showHandles, boolean indentRows) {
        setGroupingEnabled(showHandles, indentRows);
    }

    // ---- sorting ----

    /** Sorts the rows by the column (model index, -1: unsorted order); expansion and selection are kept. */
    public void sortBy(int column, boolean ascending) {
        String collapsed = getCollapsedNodes();
        TreePath[] selected = tree.getSelectionPaths();
        nodeModel.resort(column, ascending);
        nodeModel.fireStructureChanged(nodeModel, new Object[] {nodeModel.getRoot()}, null, null);
        setCollapsedNodes(nodeModel.getRoot(), collapsed);
        if (selected != null)
            tree.setSelectionPaths(selected);
    }

    // ---- selection ----

    /** Selects the rows of the given nodes (null entries and nodes not in the tree are skipped). */
    public void setSelectedNodes(Object[] nodes) {
        List<TreePath> paths = new ArrayList<>();
        if (nodes != null) {
            for (Object node : nodes) {
                if (node == null)
                    continue;
                Object[] path = nodeModel.getPathToRoot(node, 0);
                if (path != null && path.length > 0 && path[0] == nodeModel.getRoot())
                    paths.add(new TreePath(path));
            }
        }
        for (TreePath p : paths)
            tree.makeVisible(p);
        tree.setSelectionPaths(paths.toArray(new TreePath[0]));
        if (!paths.isEmpty()) {
            int row = tree.getRowForPath(paths.get(0));
            if (row >= 0)
                scrollRectToVisible(getCellRect(row, 0, true));
        }
    }

    // ---- expansion state ----

    /** The collapsed nodes, as their name paths from the root ("a/b;c"), for storing in the user's properties. */
    public String getCollapsedNodes() {
        StringBuilder buf = new StringBuilder();
        collectCollapsed(new TreePath(nodeModel.getRoot()), buf);
        return buf.toString();
    }

    public String getExpansionState() {
        return getCollapsedNodes();
    }

    private void collectCollapsed(TreePath path, StringBuilder buf) {
        Object node = path.getLastPathComponent();
        for (int i = 0; i < nodeModel.getChildCount(node); i++) {
            Object child = nodeModel.getChild(node, i);
            if (nodeModel.isLeaf(child))
                continue;
            TreePath childPath = path.pathByAddingChild(child);
            if (!tree.isExpanded(childPath)) {
                if (buf.length() > 0)
                    buf.append(';');
                buf.append(encodePath(childPath));
            }
            collectCollapsed(childPath, buf);
        }
    }

    /** Expands every node under root, then collapses the nodes named in state (as getCollapsedNodes gives it). */
    public void setCollapsedNodes(Object root, String state) {
        Set<String> collapsed = new HashSet<>();
        if (state != null && !state.isEmpty()) {
            for (String p : state.split(";"))
                collapsed.add(p);
        }
        TreePath rootPath = new TreePath(nodeModel.getPathToRoot(root, 0));
        List<TreePath> toCollapse = new ArrayList<>();
        expandAll(rootPath, collapsed, toCollapse);
        for (int i = toCollapse.size() - 1; i >= 0; i--)
            tree.collapsePath(toCollapse.get(i));
        rows.refresh();
    }

    public void restoreExpansionState(Object root, String state) {
        setCollapsedNodes(root, state);
    }

    private void expandAll(TreePath path, Set<String> collapsed, List<TreePath> toCollapse) {
        Object node = path.getLastPathComponent();
        if (nodeModel.isLeaf(node))
            return;
        tree.expandPath(path);
        if (path.getPathCount() > 1 && collapsed.contains(encodePath(path)))
            toCollapse.add(path);
        for (int i = 0; i < nodeModel.getChildCount(node); i++)
            expandAll(path.pathByAddingChild(nodeModel.getChild(node, i)), collapsed, toCollapse);
    }

    private static String encodePath(TreePath path) {
        StringBuilder buf = new StringBuilder();
        Object[] nodes = path.getPath();
        for (int i = 1; i < nodes.length; i++) {
            if (i > 1)
                buf.append('/');
            buf.append(URLEncoder.encode(String.valueOf(nodes[i]), StandardCharsets.UTF_8));
        }
        return buf.toString();
    }

    // ---- mouse: handles of the tree column and check-box cells ----

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) && handlePress(e)) {
            e.consume();
            return;
        }
        super.processMouseEvent(e);
    }

    /** A press on a node's handle toggles it; a press on a toggleable cell flips its value. */
    private boolean handlePress(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        int column = columnAtPoint(e.getPoint());
        if (row < 0 || column < 0)
            return false;
        int modelColumn = convertColumnIndexToModel(column);
        TreePath path = tree.getPathForRow(row);
        if (path == null)
            return false;
        Object node = path.getLastPathComponent();
        if (TreeCell.class.isAssignableFrom(nodeModel.columnClass(modelColumn))) {
            Rectangle cell = getCellRect(row, column, true);
            Rectangle bounds = tree.getPathBounds(path);
            if (!nodeModel.isLeaf(node) && bounds != null && e.getX() - cell.x < bounds.x) {
                if (tree.isExpanded(path))
                    tree.collapsePath(path);
                else
                    tree.expandPath(path);
                return true;
            }
            return false;
        }
        if (nodeModel.isToggleable(node, modelColumn) && e.getClickCount() == 1) {
            Object value = nodeModel.getValueAt(node, modelColumn);
            nodeModel.setValueAt(Boolean.valueOf(!Boolean.TRUE.equals(value)), node, modelColumn);
            rows.fireTableRowsUpdated(row, row);
            return false;
        }
        return false;
    }

    /**
     * Edits the text of a tree-column cell (a node's label, e.g. the subject of a quick-add row) in a text field. Typing
     * or an explicit editCellAt starts it, with the text selected, so what is typed replaces it; mouse clicks keep
     * selecting, expanding and opening rows.
     */
    private static final class TreeCellEditor extends DefaultCellEditor {

        TreeCellEditor() {
            super(new JTextField());
        }

        @Override
        public boolean isCellEditable(java.util.EventObject e) {
            return !(e instanceof MouseEvent);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            Component field = super.getTableCellEditorComponent(table, value, isSelected, row, column);
            ((JTextField) field).selectAll();
            return field;
        }
    }

    // ---- the table rows: the visible rows of the tree ----

    private final class RowModel extends AbstractTableModel {

        RowModel() {
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent event) {
                    refresh();
                }

                public void treeCollapsed(TreeExpansionEvent event) {
                    refresh();
                }
            });
            nodeModel.addTreeModelListener(new TreeModelListener() {
                public void treeNodesChanged(TreeModelEvent e) {
                    refresh();
                }

                public void treeNodesInserted(TreeModelEvent e) {
                    refresh();
                }

                public void treeNodesRemoved(TreeModelEvent e) {
                    refresh();
                }

                public void treeStructureChanged(TreeModelEvent e) {
                    refresh();
                }
            });
        }

        /** Rebuilds the table rows from the tree's rows and keeps the tree's selection. */
        void refresh() {
            TreePath[] selected = tree.getSelectionPaths();
            fireTableDataChanged();
            if (selected != null) {
                List<TreePath> still = new ArrayList<>();
                for (TreePath p : selected) {
                    if (tree.getRowForPath(p) >= 0)
                        still.add(p);
                }
                tree.setSelectionPaths(still.toArray(new TreePath[0]));
            }
        }

        public int getRowCount() {
            return tree.getRowCount();
        }

        public int getColumnCount() {
            return nodeModel.columnCount();
        }

        @Override
        public String getColumnName(int column) {
            return nodeModel.columnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return nodeModel.columnClass(column);
        }

        public Object getValueAt(int row, int column) {
            Object node = getNodeForRow(row);
            return node == null ? null : nodeModel.getValueAt(node, column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            Object node = getNodeForRow(row);
            return node != null && !nodeModel.isToggleable(node, column) && nodeModel.isEditable(node, column);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Object node = getNodeForRow(row);
            if (node != null)
                nodeModel.setValueAt(value, node, column);
        }
    }

    // ---- the tree: paints the tree column of one row at a time ----

    private final class TreeRenderer extends JTree implements TableCellRenderer {

        private int visibleRow;

        TreeRenderer(TreeTableModel model) {
            super(model);
            setCellRenderer(new DefaultTreeCellRenderer() {
                @Override
                public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                                                              boolean leaf, int row, boolean hasFocus) {
                    super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
                    Object cell = cellValue(value);
                    if (cell instanceof com.uvc.ui.table.CellValue) {
                        com.uvc.ui.table.CellValue cv = (com.uvc.ui.table.CellValue) cell;
                        setText(cv.text);
                    }
                    setBackgroundNonSelectionColor(TreeTableComponent.this.getBackground());
                    setBackgroundSelectionColor(TreeTableComponent.this.getSelectionBackground());
                    setTextSelectionColor(TreeTableComponent.this.getSelectionForeground());
                    setTextNonSelectionColor(TreeTableComponent.this.getForeground());
                    setFont(TreeTableComponent.this.getFont());
                    return this;
                }
            });
        }

        /** The model's value of the tree column for the node. */
        private Object cellValue(Object node) {
            for (int c = 0; c < nodeModel.columnCount(); c++) {
                if (TreeCell.class.isAssignableFrom(nodeModel.columnClass(c)))
                    return nodeModel.getValueAt(node, c);
            }
            return node;
        }

        @Override
        public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                         boolean hasFocus) {
            Object cell = cellValue(value);
            return cell == null ? "" : cell.toString();
        }

        @Override
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, 0, w, TreeTableComponent.this.getHeight());
        }

        @Override
        public void paint(Graphics g) {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    }

    // ---- one selection for tree and table ----

    private final class SharedSelection extends DefaultTreeSelectionModel {

        private boolean updatingRows;

        SharedSelection() {
            listSelectionModel.addListSelectionListener(this::rowsChanged);
        }

        ListSelectionModel getRowSelection() {
            return listSelectionModel;
        }

        @Override
        public void resetRowSelection() {
            if (!updatingRows) {
                updatingRows = true;
                try {
                    super.resetRowSelection();
                } finally {
                    updatingRows = false;
                }
            }
        }

        private void rowsChanged(ListSelectionEvent e) {
            if (updatingRows)
                return;
            updatingRows = true;
            try {
                List<TreePath> paths = new ArrayList<>();
                int min = listSelectionModel.getMinSelectionIndex();
                int max = listSelectionModel.getMaxSelectionIndex();
                for (int row = min; min != -1 && row <= max; row++) {
                    if (listSelectionModel.isSelectedIndex(row)) {
                        TreePath path = tree.getPathForRow(row);
                        if (path != null)
                            paths.add(path);
                    }
                }
                setSelectionPaths(paths.toArray(new TreePath[0]));
            } finally {
                updatingRows = false;
            }
        }
    }
}
