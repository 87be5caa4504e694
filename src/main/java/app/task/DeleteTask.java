/*
 * Carries out one DeleteEdit operation: a delete, a restore or a folder deletion. run does the
 * database work and records the outcome in edit.changed and show_warning. runSwingUpdate then
 * reads those fields to update the module, the undo list and the screen, so run must finish first.
 * The folder case uses edit.folder; the others use edit.items.
 */
package app.task;

import common.items.TaskItem;
import app.task.TaskQuery;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.services.WindowInterface;
import com.uvc.ui.BackgroundTask;

import common.db.FolderQuery;
import common.item.BaseItem;

class DeleteTask implements BackgroundTask {
  String folder_name = "";
  boolean show_warning = false;
  final DeleteEdit edit;
  final int opCode;

  DeleteTask(DeleteEdit aParent, int aActionValue) {
    edit = aParent;
    opCode = aActionValue;
  }

  @Override
  public void run() {
    switch (opCode) {
      case DeleteEdit.ACTION_DELETE:
        for (BaseItem task : edit.items) {
          if (task == null) {
            continue;
          }
          // An item counts only if it is a TaskItem and TaskQuery.delete reports success; null
          // entries and other item types are skipped, and a failed delete leaves changed and the
          // alerts untouched.
          if (task instanceof TaskItem &&
              TaskQuery.delete(edit.owner.globalPool,
                        task.getItemCode(),
                        task.getTypeCode(),
                        task.getUserCode(), task.getOwner(), true)) {
            edit.changed = true;
            // The alert display is refreshed when any deleted item had alerts, and alerts are
            // removed only for items that had them.
            show_warning |= task.hasAlerts();
            if (task.hasAlerts()) {
              edit.owner.dataService.removeAlerts(2, task.getItemCode());
            }
          }
        }
        // One update for the whole batch is sent, and only when at least one delete succeeded.
        if (edit.changed) {
          edit.owner.sendTaskUpdate(6, edit.items, null, 1);
        }
        break;
      case DeleteEdit.ACTION_RESTORE:
        for (BaseItem task : edit.items) {
          if (task == null) {
            continue;
          }
          if (task instanceof TaskItem &&
              TaskQuery.restore(edit.owner.globalPool, task.
              getItemCode(), task.getTypeCode(),
              task.getUserCode(), task.getOwner(), true)
              ) {
            edit.changed = true;
          }
        }
        edit.owner.sendTaskUpdate(6, edit.items, null, 0);
        break;
      case DeleteEdit.ACTION_FOLDER_REFRESH:
        // Here changed holds the result of deleting edit.folder, which gates the folder refresh
        // below.
        edit.changed = FolderQuery.deleteFolder(edit.owner.globalPool, edit.folder, true);
        break;
    }
  }

  public void runSwingUpdate() {
    // Nothing on screen changes when no operation succeeded, but the cursor is reset in every
    // case.
    if (edit.changed) {
      switch (opCode) {
        case DeleteEdit.ACTION_DELETE:
          for (BaseItem task : edit.items) {
            if (task == null) {
              continue;
            }
            if (task instanceof TaskItem) {
              // Every TaskItem in the batch is removed from the module, and any open editor window
              // for it is closed with doClose(false).
              edit.owner.removeTask( (TaskItem) task);
              WindowInterface window = edit.owner.findOpenWindow( (TaskItem)
                  task);
              if (window != null) {
                window.doClose(false);
              }
            }
          }
          if (show_warning) {
            // For several items the alerts of all users are refreshed (user code 0); for one
            // item those of that item's owner.
            if (edit.items.length > 1) {
              edit.owner.dataService.updateAlerts(2,
                                                         0, false,
                  true);
            }
            else {
              edit.owner.dataService.updateAlerts(2,
                                                         edit.items[0].getOwner(), false,
                  true);
            }
          }
          // Only a successful delete is added to the undo list, not one that redo ran; restores
          // never are.
          if (!edit.redone)
            edit.owner.moduleHost.getUndoManager().addEdit(edit);
          edit.owner.refreshScreen(RefreshType.NORMAL, null);
          break;
        case DeleteEdit.ACTION_RESTORE:
          for (BaseItem task : edit.items) {
            if (task == null) {
              continue;
            }
            if (task instanceof TaskItem) {
              // Restored tasks are saved back into the module with saveTask(task, true, false)
              // before the screen refresh.
              edit.owner.saveTask( (TaskItem) task, true, false);
            }
          }
          edit.owner.refreshScreen(RefreshType.NORMAL, null);
          break;
        case DeleteEdit.ACTION_FOLDER_REFRESH:
          // The preferred-folder refresh is bracketed by beginFolderUpdate and endFolderUpdate on
          // the data service.
          edit.owner.dataService.beginFolderUpdate();
          edit.owner.refreshScreen(RefreshType.UPDATEPREFFOLDERS, null);
          edit.owner.dataService.endFolderUpdate();
          break;
      }
    }
    edit.owner.setCursor(null);
  }
}
