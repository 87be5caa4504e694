package app.task;

import com.uvc.ui.tree.TreeTable;

class TicketTable extends TreeTable {

    final TicketPanel2 ticketPanel;

    TicketTable(TicketPanel2 screen, TicketTableModel tmodel) {
        super(tmodel, false);
        ticketPanel = screen;
    }

    /**
     * Each mouse event first goes to the tree table, then to the popup check.
     */
    @Override
    public void mousePressed(java.awt.event.MouseEvent evt) {
        super.mousePressed(evt);
        ticketPanel.handlePopup(evt);
    }

    @Override
    public void mouseReleased(java.awt.event.MouseEvent evt) {
        super.mouseReleased(evt);
        ticketPanel.handlePopup(evt);
    }

    @Override
    public void mouseClicked(java.awt.event.MouseEvent event) {
        super.mouseClicked(event);

        if (event.getClickCount() == 2) {
            javax.swing.tree.TreePath tp = getTree().getSelectionPath();
            // A double-click does nothing when no row is selected or the selected row is a
            // TreeItem, so the open action only runs for other rows.
            if (tp == null || tp.getLastPathComponent() instanceof com.uvc.ui.tree.TreeItem) {
                return;
            }
            ticketPanel.openSelectedItem();
        }
    }

}
