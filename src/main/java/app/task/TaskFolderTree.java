/*
 * Checkable folder tree for the task module. It turns tick changes into a background selection
 * update, shows access levels in tooltips, prepares the folder popup menu and accepts task items
 * dragged onto folders. propertyChange walks the whole tree to gather ticked users, folders and
 * project owners, then passes them to TaskSelectionUpdate on the host thread pool. Dragging reads
 * the host's current drag object: dragOver marks a folder only when canDropOn accepts every
 * dragged item, and drop acts on the dropTargetNode that dragOver left, handing the move or copy
 * to the owner's runItemsInBackground.
 */
package app.task;

import common.TaskTree;
import common.item.BaseItem;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.UserInfoData;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.PopupUtils;
import com.uvc.gui.TreeRoot;
import com.uvc.gui.tree.CheckTreeNode;
import com.uvc.module.ModuleUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class TaskFolderTree extends TaskTree
        implements PropertyChangeListener, TreeSelectionListener
{
    final TaskModule owner;

    TaskFolderTree ( TaskModule owner, javax.swing.JScrollPane rootNode )
    {
        super ( "Task", rootNode );
        this.owner = owner;

        addPropertyChangeListener ( this );
        // The tree serves as its own property listener, drop target listener and selection
        // listener. The DropTarget attaches itself to the component, so no reference to it is
        // kept.
        new DropTarget ( this, this );

        addTreeSelectionListener ( this );
    }


    @Override
    public void valueChanged ( TreeSelectionEvent e )
    {
        CheckTreeNode node = ( CheckTreeNode ) this
                .getLastSelectedPathComponent ( );

        // A ticked TASK folder owned by someone other than the current user makes the owner
        // restore its tree selection. The title is updated after every selection change.
        if ( ( node != null && node.isChecked ( ) )
                && node.getUserObject ( ) instanceof GroupFolderData
                && ( ( GroupFolderData ) node.getUserObject ( ) )
                .getUserCode ( ) != this.owner
                .getCurrentUser ( ).getUserCode ( )
                && ( ( GroupFolderData ) node.getUserObject ( ) )
                .getRecordType ( ) == RecordType.TASK )
        {
            this.owner.restoreTreeSelection ( false, false );
        }

        this.owner.eventForwarder.updateTitle ( );
    }


    @Override
    public String getToolTipText ( MouseEvent me )
    {
        String s = "";

        Point p = me.getPoint ( );
        // Only folder nodes with access level 1 or 2 get the custom HTML tooltip. Other levels,
        // non-folder nodes and empty space fall back to the superclass.
        TreePath path = this.getPathForLocation ( p.x, p.y );

        if ( path != null )
        {
            CheckTreeNode node = ( CheckTreeNode ) path.getLastPathComponent ( );
            if ( ( node != null )
                    && ( node.getUserObject ( ) instanceof GroupFolderData ) )
            {
                GroupFolderData g = ( GroupFolderData ) node
                        .getUserObject ( );

                s = LocaleUtils.getString ( "Resources/LocaleInfo",
                        "Access_Level:" )
                        + " ";

                // low four bits hold the access level: 2 = full, 1 = read only
                if ( ( g.getUserAccess ( ) & 0xf ) == 2 )
                {
                    s += LocaleUtils.getString ( "Resources/Task/LocaleInfo",
                            "Full" );
                }
                else if ( ( g.getUserAccess ( ) & 0xf ) == 1 )
                {
                    s += LocaleUtils.getString ( "Resources/Task/LocaleInfo",
                            "Read_Only" );
                }
                else
                {
                    return super.getToolTipText ( me );
                }

                // The tooltip shows the folder name on one line and the access level on the next.
                return "<html>" + g.toString ( ) + "<br>" + s;
            }
        }

        return super.getToolTipText ( me );
    }


    @Override
    protected void showPopupMenu ( Component c, Point p, Object node )
    {
        // Cleared on each popup, so a folder from an earlier popup never lingers. It stays null
        // for non-folder nodes, for folders of other users and for ASSIGNEDTASK folders.
        this.owner.selectedFolder = null;

        if ( node instanceof GroupFolderData )
        {
            this.owner.selectedFolder = ( GroupFolderData ) node;
            if ( this.owner.selectedFolder.getUserCode ( ) != this.owner
                    .globalPool.getUserIDCode ( )
                    || this.owner.selectedFolder.getRecordType ( ) == RecordType.ASSIGNEDTASK )
            {
                this.owner.selectedFolder = null; // folders local to others
            }
        }

        // New folder depends on the GOLD1 check, made with false and no message or frame. Access
        // settings need a selected folder, and delete also needs a non-zero folder code.
        this.owner.newFolderItem
                .setEnabled ( this.owner.dataService.isSubscribedUser (
                        "GOLD1", false, null, null ) );

        this.owner.accessSettings
                .setEnabled ( this.owner.selectedFolder != null );

        this.owner.deleteFolderItem
                .setEnabled ( this.owner.selectedFolder != null
                        && this.owner.selectedFolder.getFolderCode ( ) != 0 );

        super.showPopupMenu ( c, p, node );
    }


    @Override
    public void propertyChange ( PropertyChangeEvent evt )
    {
        // Only CheckActionEvent is handled, and nothing is done while owner.ready is true.
        if ( evt.getPropertyName ( ).equals ( "CheckActionEvent" ) )
        {
            if ( this.owner.ready )
            {
                return;
            }

            // If the owner refuses to restore the selection, nothing is collected or saved. While
            // ticking is enabled (the tree is enabled), the ticks stay as they are; a check event
            // the code fires itself must not narrow them to the selected node.
            if ( !this.owner.restoreTreeSelection ( false, !this.isEnabled ( ) ) )
            {
                return;
            }

            // User changed user or folder selection
            ArrayList users = new ArrayList ( );
            ArrayList projects = new ArrayList ( );
            ArrayList folders = new ArrayList ( );
            // Records whether any tick was cleared during the walk.
            boolean removed = false;

            boolean goldEdition = this.owner.dataService
                    .isSubscribedUser ( "GOLD1", false, null, null );

            CheckTreeNode node = null;

            // Preorder walk over every node. users skips duplicates, folders are added as found,
            // and projects are filled through addUserByCode.
            Enumeration e = this.getRootNode ( )
                    .preorderEnumeration ( );
            while ( e.hasMoreElements ( ) )
            { // get all selected user codes

                node = ( CheckTreeNode ) e.nextElement ( );
                if ( node.isChecked ( ) && node.getUserObject ( ) != null )
                {
                    if ( node.getUserObject ( ) instanceof UserInfoData )
                    {
                        // Without GOLD1, only the current user's own node may stay ticked. Any
                        // other ticked user node is unticked and flagged.
                        if ( ( ( UserInfoData ) node.getUserObject ( ) )
                                .getUserCode ( ) != this.owner
                                .globalPool.getUserIDCode ( )
                                && !goldEdition )
                        {
                            node.setChecked ( false );
                            removed = true;
                        }
                        else if ( !users.contains ( node
                                .getUserObject ( ) ) )
                        {
                            users.add ( node.getUserObject ( ) );
                        }
                    }
                    if ( node.getUserObject ( ) instanceof GroupFolderData )
                    {
                        GroupFolderData f = ( GroupFolderData ) node
                                .getUserObject ( );
                        folders.add ( f );
                        // For a PROJECT folder, its owner is looked up by user code among the
                        // module's users and added to projects.
                        if ( f.getRecordType ( ) == RecordType.PROJECT )
                        {
                            TaskModule.addUserByCode ( projects,
                                    this.owner.getUsers ( ),
                                    f.getUserCode ( ) );
                        }
                    }
                }
            }

            if ( removed )
            {
                // After any tick was cleared, the GOLD1 check is repeated once, this time with
                // true, a message and the parent frame.
                this.owner.dataService.isSubscribedUser ( "GOLD1", true,
                        LocaleUtils
                                .getString ( "Resources/LocaleInfo",
                                        "This_feature_is_only_available_in_the_UVC_Gold_Edition." ),
                        DialogUtils.getFrameForComponent ( this.owner ) );
            }

            // The collected lists are handed to the background task and not used here again.
            this.owner.moduleHost.getThreadPool ( )
                    .invokeInBackground (
                            new TaskSelectionUpdate ( this, users,
                                    folders, evt, projects ) );
        }
    }


    @Override
    public void dragOver ( DropTargetDragEvent evt )
    {
        // Any drag whose object is not TransferableItems is refused outright.
        if ( ! ( this.owner.moduleHost.getDragObject ( ) instanceof TransferableItems ) )
        {
            evt.rejectDrag ( );
            return;
        }

        TransferableItems dragObject = ( TransferableItems ) this.owner.moduleHost
                .getDragObject ( );
        Point location = evt.getLocation ( );
        // A copy drop action counts as shiftDown, which canDropOn uses to allow cross-user copies.
        boolean shiftDown = ( evt.getDropAction ( ) == DnDConstants.ACTION_COPY );

        CheckTreeNode hoverNode = null;
        // The closest path is used, so hovering below the last row still targets the nearest row.
        TreePath newPath = this.getClosestPathForLocation ( location.x,
                location.y );
        if ( newPath != null )
        {
            hoverNode = ( CheckTreeNode ) newPath
                    .getLastPathComponent ( );
            if ( hoverNode == null
                    || ! ( hoverNode.getUserObject ( ) instanceof GroupFolderData ) )
            {
                hoverNode = null;
            }
            else
            {
                // check if dropping on similar folder is possible
                GroupFolderData targetFolder = ( GroupFolderData ) hoverNode
                        .getUserObject ( );
                // Null items are skipped. One refused item clears the target for the whole drag.
                for ( BaseItem tableItem : dragObject.items )
                {
                    if ( tableItem == null )
                    {
                        continue;
                    }

                    if ( !this.canDropOn ( tableItem, targetFolder, shiftDown ) )
                    {
                        hoverNode = null;
                        break;
                    }
                }
            }
        }

        // The highlight changes only when the hovered folder changes: the old mark is cleared, the
        // new path is marked, and nodeChanged repaints the node.
        if ( hoverNode != dropTargetNode )
        {
            this.clearDropTarget ( );
            dropTargetNode = hoverNode;
            if ( dropTargetNode != null )
            {
                this.markDropTarget ( newPath );
                ( ( DefaultTreeModel ) this.getModel ( ) )
                        .nodeChanged ( dropTargetNode );
            }
        }

        if ( hoverNode == null )
        {
            dragObject.setDropAction ( DragSource.DefaultCopyNoDrop );
            evt.rejectDrag ( );
            return;
        }

        // The drag cursor shows copy or move to match the action.
        dragObject.setDropAction ( shiftDown ? DragSource.DefaultCopyDrop
                : DragSource.DefaultMoveDrop );
        evt.acceptDrag ( evt.getDropAction ( ) );
    }


    boolean canDropOn ( BaseItem dropItem, GroupFolderData targetFolder, boolean shiftDown )
    {
        RecordType type = ModuleUtils.getRecordTypeFromTableRef ( dropItem.getTableRef ( ) );
        // Moves stay within one user's folders, while copies may go to any user's folder. Locked
        // items, read-only folders and folders whose record type differs from the item's type
        // (derived from its table ref) are refused. For example, an unlocked item of user 5 moved
        // without copy onto user 7's folder returns false.
        return (shiftDown || targetFolder.getUserCode ( ) == dropItem.getUserCode ( ))
                && !dropItem.isLocked ( )
                && targetFolder.getRecordType ( ) == type
                && ! targetFolder.isReadOnly ( );
    }


    @Override
    public void drop ( DropTargetDropEvent evt )
    {
        // The target is read before clearDropTarget runs, and the rest of the method uses this
        // copy.
        CheckTreeNode dropNode = dropTargetNode;

        try
        {
            this.clearDropTarget ( );

            if ( ! evt.isLocalTransfer ( ) )
            { // must be a local transfer
                PopupUtils.rejectDrop ( evt );
                return;
            }
            Transferable transferable = evt.getTransferable ( );
            // A drop needs a marked folder, the task data flavor and a TransferableItems drag
            // object.
            if ( dropNode == null
                    || ! ( transferable.isDataFlavorSupported ( TaskModule.TASK_FLAVOR ) )
                    || ! ( this.owner.moduleHost.getDragObject ( ) instanceof TransferableItems ) )
            {
                PopupUtils.rejectDrop ( evt );
                return;
            }

            // The drop is accepted and reported complete before any item moves. The move or copy
            // itself runs later in the background.
            evt.acceptDrop ( evt.getDropAction ( ) );
            evt.getDropTargetContext ( ).dropComplete ( true );
        }
        catch ( Throwable t )
        {
            // Any failure while checking or accepting is logged and the drop is rejected.
            UVCLogger.log ( t, t.toString ( ), false );
            PopupUtils.rejectDrop ( evt );
            return;
        }

        GroupFolderData targetFolder = ( GroupFolderData ) dropNode
                .getUserObject ( );

        TransferableItems dragObject = ( TransferableItems ) this.owner.moduleHost
                .getDragObject ( );
        // Move and copy make the same call and differ only in the last argument, false for a move
        // and true otherwise.
        if ( evt.getDropAction ( ) == DnDConstants.ACTION_MOVE )
        {
            this.owner.runItemsInBackground ( dragObject.items, targetFolder
                    .getUserCode ( ), targetFolder.getFolderCode ( ), true,
                    false );
        }
        else
        {
            this.owner.runItemsInBackground ( dragObject.items, targetFolder
                    .getUserCode ( ), targetFolder.getFolderCode ( ), true,
                    true );
        }
    }
}
