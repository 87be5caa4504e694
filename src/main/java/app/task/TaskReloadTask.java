/*
 * Rebuilds the task rows for TaskPanel in two steps that share the loadedNodes field. run builds
 * the rows; runSwingUpdate swaps them into the tree, re-sorts, restores collapsed nodes and
 * selection, and hides the loading indicator. runSwingUpdate relies on run having finished, and if
 * loadedNodes is still null the tree is left empty.
 */
package app.task;

import common.items.TaskItem;

import com.uvc.ui.BackgroundTask;

import java.util.ArrayList;

class TaskReloadTask implements BackgroundTask {
    final TaskItem[] selectedGroups;
    private ArrayList loadedNodes;

    TaskReloadTask(TaskPanel taskPanel, TaskItem[] taskItemArr) {
        owner = taskPanel;
        this.selectedGroups = taskItemArr;
        loadedNodes = null;
    }

    final TaskPanel owner;

    public void run() {
        loadedNodes = owner.treeModel.buildRows(0);
    }

    public void runSwingUpdate() {
        if (owner.taskTable.isEditing()) {
            owner.taskTable.getCellEditor().stopCellEditing();
        }
        owner.treeModel.getRootNode().getChildren().clear();
        // Grouping is switched on except in groupings 1 and 5.
        owner.taskTable.setGroupingEnabled(true, (owner.actions.getGroupByIndex() != 1 && owner.actions.getGroupByIndex() != 5));
        if (loadedNodes != null) {
            owner.treeModel.getRootNode().getChildren().addAll(loadedNodes);
        }
        owner.tableHeader.reset();
        boolean asc = true;
        boolean defaultSort = owner.actions.getGroupBySortOffset() == 0;
        int sortIndex = owner.tableHeader.getSortIndex();
        // With no sort column (-1), the rows sort ascending.
        if (sortIndex != -1) {
            asc = owner.tableHeader.isAscending();
        }
        owner.treeModel.reload(sortIndex, asc, false, (owner.actions.getGroupByIndex() > 0), defaultSort);
        Object[] paths = new Object[1];
        paths[0] = owner.treeModel.getRoot();
        owner.treeModel.fireStructureChanged(owner.treeModel, paths, null, null);
        owner.restoreCollapsedNodes();
        owner.loadingOverlay.setVisible(false);
        owner.setCursor(null);
        // Each previously selected task is looked up again in the new tree.
        TaskNode[] tn = new TaskNode[selectedGroups.length];
        for (int i = 0; i < selectedGroups.length; i++) {
            tn[i] = owner.treeModel.findRowForTask(selectedGroups[i], owner.treeModel.getRootNode());
        }
        owner.taskTable.setSelectedNodes(tn);
        owner.updateStatus();
        owner.actions.updateToolbarState();
    }
}
