package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.ui.tree.FolderNode;
import com.uvc.ui.tree.TreeTable;

import common.item.BaseItem;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

/**
 * The task tree table of the task list view (the task side of TicketTable): right clicks go to the
 * panel's popup, a double click on a task row opens it, and selected task rows can be dragged onto
 * the folder tree (as TransferableItems).
 */
class TaskTable extends TreeTable implements DragGestureListener {

    final TaskPanel taskPanel;
    final AbstractApplication application;

    TaskTable(TaskTableModel model, TaskPanel screen, AbstractApplication application) {
        super(model, false);
        this.taskPanel = screen;
        this.application = application;
        // The recognizer reports drags that start on this table to dragGestureRecognized, for copy
        // or move.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        super.mousePressed(evt);
        // The popup is handed both press and release because the popup trigger comes on press on
        // some platforms and on release on others.
        taskPanel.handlePopup(evt);
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        super.mouseReleased(evt);
        taskPanel.handlePopup(evt);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        super.mouseClicked(event);
        if (event.getClickCount() == 2 && event.getButton() == MouseEvent.BUTTON1) {
            TreePath tp = getTree().getSelectionPath();
            // Only task rows open; group rows and the empty table do nothing.
            if (tp != null && tp.getLastPathComponent() instanceof TaskNode
                    && ((TaskNode) tp.getLastPathComponent()).item.getId() != 0) {
                taskPanel.openSelected();
            }
        }
    }

    /** The items of the selected task rows (group rows and the quick-add row left out). */
    BaseItem[] getSelectedItems() {
        TreePath[] paths = getTree().getSelectionPaths();
        ArrayList items = new ArrayList();
        if (paths != null) {
            for (TreePath path : paths) {
                if (path.getLastPathComponent() instanceof TaskNode
                        && ((TaskNode) path.getLastPathComponent()).item.getId() != 0) {
                    items.add(((TaskNode) path.getLastPathComponent()).item);
                }
            }
        }
        // The array is sized to the list, so an empty or missing selection gives an empty array
        // and never null.
        return (BaseItem[]) items.toArray(new BaseItem[items.size()]);
    }

    /** Starts dragging the selected task rows (not the quick-add row) when a drag begins on one. */
    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        // A drag inside a cell editor stays with the editor, so no row drag starts from it.
        if (isEditing()) {
            return;
        }
        Point origin = dge.getDragOrigin();
        int row = rowAtPoint(origin);
        // The drag has to begin on a row that is already selected, otherwise nothing is dragged.
        if (row < 0 || !isRowSelected(row)) {
            return;
        }
        TreePath[] paths = getTree().getSelectionPaths();
        if (paths == null) {
            return;
        }
        ArrayList nodes = new ArrayList();
        // This is the FolderNode above the first dragged task that has one. Tasks under other
        // folders don't change it, and it stays null if no task sits under a folder.
        FolderNode parent = null;
        for (TreePath path : paths) {
            if (path.getLastPathComponent() instanceof TaskNode) {
                TaskNode node = (TaskNode) path.getLastPathComponent();
                if (node.item.getId() == 0) {
                    continue;
                }
                nodes.add(node);
                if (parent == null && path.getParentPath() != null
                        && path.getParentPath().getLastPathComponent() instanceof FolderNode) {
                    parent = (FolderNode) path.getParentPath().getLastPathComponent();
                }
            }
        }
        // A selection that held only the quick-add row or group rows drags nothing.
        if (nodes.isEmpty()) {
            return;
        }
        TaskNode[] taskNodes = (TaskNode[]) nodes.toArray(new TaskNode[nodes.size()]);
        BaseItem[] items = new BaseItem[taskNodes.length];
        for (int i = 0; i < taskNodes.length; i++) {
            items[i] = taskNodes[i].item;
        }
        TransferableItems transfer = new TransferableItems(application, items, taskNodes, parent);
        transfer.startDrag(dge, this, null, origin, null, application.getDesktopExtensions().getGlassPaneParent(this));
    }
}
