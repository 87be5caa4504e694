// Stand-in for the host framework (com.uvc): tree table component that module tables extend (mouse events come to overridable methods).
package com.uvc.ui.tree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class TreeTable extends TreeTableComponent {

    /** rootVisible: whether the root node has a row of its own. */
    public TreeTable(TreeTableModel model, boolean rootVisible) {
        super(model, rootVisible);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TreeTable.this.mousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                TreeTable.this.mouseReleased(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                TreeTable.this.mouseClicked(e);
            }
        });
    }

    /** A press on a row that is not selected selects it first (so a popup acts on the row under the mouse). */
    public void mousePressed(MouseEvent evt) {
        int row = rowAtPoint(evt.getPoint());
        if (row >= 0 && !isRowSelected(row) && (evt.isPopupTrigger() || javax.swing.SwingUtilities.isRightMouseButton(evt)))
            setRowSelectionInterval(row, row);
    }

    public void mouseReleased(MouseEvent evt) {
        int row = rowAtPoint(evt.getPoint());
        if (row >= 0 && !isRowSelected(row) && evt.isPopupTrigger())
            setRowSelectionInterval(row, row);
    }

    public void mouseClicked(MouseEvent evt) {
        // Plain clicks are handled by the table (selection) and the tree column (handles).
        if (evt.getClickCount() == 2 && !evt.isConsumed()) {
            int row = rowAtPoint(evt.getPoint());
            if (row >= 0 && !getTree().getModel().isLeaf(getNodeForRow(row))) {
                javax.swing.tree.TreePath path = getTree().getPathForRow(row);
                int column = columnAtPoint(evt.getPoint());
                if (column >= 0 && TreeCell.class.isAssignableFrom(getColumnClass(column))) {
                    if (getTree().isExpanded(path))
                        getTree().collapsePath(path);
                    else
                        getTree().expandPath(path);
                }
            }
        }
    }
}
