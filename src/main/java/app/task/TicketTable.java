/*
 * Tree table for ticket rows that lets selected tickets be dragged as links, passes mouse presses
 * and releases to the panel's popup handling, and opens the selected item on a double-click. It
 * keeps the owning panel so that menus, opening and the drag host all go through it.
 */
package app.task;

import com.uvc.ui.tree.TreeTable;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.util.ArrayList;

class TicketTable extends TreeTable implements DragGestureListener {

    final TicketPanel2 ticketPanel;

    TicketTable(TicketPanel2 screen, TicketTableModel tmodel) {
        super(tmodel, false);
        ticketPanel = screen;
        // Registers the default recognizer for copy or move, with this table as the listener.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    /**
     * A drag that starts on a selected ticket row carries the selected tickets as TicketLinks (the
     * link items the module's handleLinks takes); group rows are left out.
     */
    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        int row = rowAtPoint(dge.getDragOrigin());
        javax.swing.tree.TreePath[] paths = getTree().getSelectionPaths();
        // Dragging is ignored unless it starts on a selected row and the tree has a selection.
        if (row < 0 || !isRowSelected(row) || paths == null) {
            return;
        }
        ArrayList links = new ArrayList();
        for (javax.swing.tree.TreePath path : paths) {
            // Only Booking rows with a non-zero id become links, so group rows and id 0 rows are
            // dropped.
            if (path.getLastPathComponent() instanceof Booking && ((Booking) path.getLastPathComponent()).getId() != 0) {
                Booking ticket = (Booking) path.getLastPathComponent();
                links.add(new TicketLink(ticket.getId(), ticket.ownerCode, ticket.subject));
            }
        }
        // If no ticket rows were selected, no drag starts.
        if (links.isEmpty()) {
            return;
        }
        com.uvc.ClientSession host = ticketPanel.ticketPanel.host;
        TicketDragTransferable transfer = new TicketDragTransferable(host,
                (TicketLink[]) links.toArray(new TicketLink[links.size()]), null, null);
        transfer.startDrag(dge, this, null, dge.getDragOrigin(), null, host.getDesktopExtensions().getGlassPaneParent(this));
    }

    @Override
    public void mousePressed(java.awt.event.MouseEvent evt) {
        // Both press and release go to handlePopup, because platforms differ on which of the two
        // is the popup trigger.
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
            // TreeItem; any other row is opened.
            if (tp == null || tp.getLastPathComponent() instanceof com.uvc.ui.tree.TreeItem) {
                return;
            }
            ticketPanel.openSelectedItem();
        }
    }

}
