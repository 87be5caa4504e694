/*
 * Loads a ticket's folders and ticket data in the background, then fills a TicketPanel's folder
 * tree and fields from them. run stores the folder list and the loaded ticket in the owner's
 * package-visible fields, and runSwingUpdate reads those fields back to build the tree model, fill
 * the text fields and select the ticket's folder. The two methods share state only through the
 * owner, so runSwingUpdate relies on run having stored its values first. A ticket whose status is
 * 1 is shown read-only.
 */
package app.task;

import workflow.TicketData;

import com.uvc.data.GroupFolderData;
import com.uvc.styling.ScrollPaneStyler;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.FolderTree;
import com.uvc.ui.ProblemTypeField;
import com.uvc.ui.tree.FolderCellRenderer;
import com.uvc.ui.tree.FolderTreeNode;
import com.uvc.utils.LocaleUtils;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class TicketLoadTask implements BackgroundTask {

    final TicketPanel owner;

    TicketLoadTask(TicketPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Folders are fetched before the ticket branch, so the tree can still be built when no
        // ticket is found.
        owner.folders = owner.session.getFolders();
        // The ticket mapped to the task of the context (record type 2) takes priority.
        // Otherwise the ticket is loaded from the selected record. If neither is available, the
        // ticket keeps its earlier value.
        if (owner.context != null && owner.context.getItemCode() != 0) {
            // The context branch passes the context's folder and user codes, where the selection
            // branch passes 0 for the folder and the pool's own user code.
            owner.ticket = TicketData.load(owner.application.getGlobalPool(), (short) 2, owner.context.getItemCode(), 0, owner.context.getFolderCode(), owner.context.getUserCode());
        } else if (owner.selection != null && owner.selection.linkedItemCode != 0) {
            // The selection's kind is used as the record type, narrowed to short.
            owner.ticket = TicketData.load(owner.application.getGlobalPool(), (short) owner.selection.kind, owner.selection.linkedItemCode, 0, 0, owner.application.getGlobalPool().getUserIDCode());
        }
    }

    public void runSwingUpdate() {
        // Clears the wait cursor that startLoading set before scheduling this task.
        owner.setCursor(null);
        // A fresh placeholder root replaces the one from buildUi; buildFolderTree hangs folders
        // whose parent code is 0 directly under it.
        owner.rootNode = new FolderTreeNode(new GroupFolderData(0, 0, 0, "root", 0, GroupFolderData.RecordType.DEFAULT));
        FolderCellRenderer renderer = new FolderCellRenderer();
        renderer.showIcons = true;
        owner.folderTree.setCellRenderer(renderer);
        owner.folderTree.setToggleClickCount(1);
        owner.folderTree.setShowsRootHandles(true);
        ((FolderTree) owner.folderTree).attachTo(owner.treeScroll);
        ScrollPaneStyler.style(owner.treeScroll, true, true, true, true, null, 160);
        owner.problemTypeField = new ProblemTypeField(false, null, LocaleUtils.getString("Resources/LocaleInfo", "Problem_Type"));
        owner.problemTypeField.attachTo(owner.treeScroll);
        // The model has to exist before buildFolderTree, which ends with treeModel.reload.
        owner.treeModel = new DefaultTreeModel(owner.rootNode);
        owner.folderTree.setModel(owner.treeModel);
        owner.buildFolderTree(owner.folders);
        // With no ticket the tree is still built, but the fields keep their empty defaults and
        // stay editable.
        if (owner.ticket == null) {
            return;
        }
        owner.titleLabel.setText(LocaleUtils.getString("Resources/LocaleInfo", "Ticket") + " #" + owner.ticket.number);
        owner.nextActionField.setText(owner.ticket.subject);
        owner.notesArea.setText(owner.ticket.notes);
        owner.forwardCheckBox.setSelected(owner.ticket.forward);
        owner.forwardToField.setText(owner.ticket.redirectPath);
        // The forward target is editable only when forwarding is on and the status is not 1, e.g.
        // forward true with status 0 enables it, with status 1 it stays disabled.
        owner.forwardToField.setEnabled(owner.forwardCheckBox.isSelected() && owner.ticket.status != 1);
        // A folder code of 0 means no folder, so nothing is selected; otherwise a preorder scan
        // selects and scrolls to the first node with a matching code and stops there.
        if (owner.ticket.folderCode != 0) {
            Enumeration<?> nodeEnum = owner.rootNode.preorderEnumeration();
            while (nodeEnum.hasMoreElements()) {
                FolderTreeNode node = (FolderTreeNode) nodeEnum.nextElement();
                GroupFolderData gfd = (GroupFolderData) node.getUserObject();
                if (gfd.getFolderCode() != owner.ticket.folderCode) continue;
                TreeNode[] pathNodes = owner.treeModel.getPathToRoot(node);
                owner.folderTree.setSelectionPath(new TreePath(pathNodes));
                owner.folderTree.scrollPathToVisible(new TreePath(pathNodes));
                break;
            }
        }
        // Status 1 locks every editable widget; isModified and saveTicket also treat this status
        // as unchangeable.
        if (owner.ticket.status == 1) {
            owner.nextActionField.setEditable(false);
            owner.notesArea.setEditable(false);
            owner.folderTree.setEnabled(false);
            owner.forwardCheckBox.setEnabled(false);
        }
    }
}
