/*
 * Refreshes the dashboard task list in two steps that share tasksToShow. run() reloads the
 * selected folders and users when the panel marks its folders stale, then builds the list cells.
 * runSwingUpdate() installs them as a new list model and reselects the new task or the one that
 * was selected. It then clears the pending new task and resets the cursor.
 */
package app.task;

import common.items.TaskItem;
import shared.FolderTreeUtils;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.UserInfoData;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.ui.cells.TaskListCell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LoadDashboardTask implements com.uvc.ui.BackgroundTask {
  final DashboardTaskView panel;
  /**
   * Stays null until run() finishes; while null, runSwingUpdate() leaves the current model in
   * place.
   */
  private ArrayList tasksToShow;
  
  LoadDashboardTask(DashboardTaskView dv) {
    panel = dv;
    tasksToShow = null;
  }

  @Override
  public void run() {
    if (panel.foldersStale) {
      // Dashboard task folders have changed, reload selected folders
      synchronized (panel.recentlyChanged) {
        panel.recentlyChanged.clear();
      }
      List allFolders = panel.controller.getAllFolders();
      
      GroupFolderData personal = panel.controller.findFolder(panel.session.getGlobalPool().getUserIDCode(), RecordType.TASK);
      // The checked folders are read from the remote-store user properties under
      // "SelectedDashboardTaskFolders", with the user's personal task folder passed alongside.
      panel.activeFolders = FolderTreeUtils.loadCheckedFolders(personal, allFolders, panel.session.getUserPreferenceData().getUserProperties(StoreType.REMOTESTORE), "SelectedDashboardTaskFolders");

      // Collect the users whose folders are selected
      ArrayList users = new ArrayList();
      List usersList = panel.controller.getUsers();
      for (GroupFolderData activeFolder : panel.activeFolders) {
        TaskModule.addUserByCode(users, usersList, activeFolder.getUserCode());
      }
      panel.controller.setModuleSelectedUsers(ModuleType.DASHBOARD, (UserInfoData[])users.toArray(new UserInfoData[users.size()]), panel.activeFolders);
      // Cleared only after the new selection is applied, so later runs skip the reload until the
      // flag is set again.
      panel.foldersStale = false;
    }
    this.tasksToShow = panel.buildTaskItems(0);
  }

  public void runSwingUpdate() {
    panel.overlay.setVisible(false);
    if (panel.taskList.isEditing()) {
      // An open cell edit is stopped before its model is replaced.
      panel.taskList.getCellEditor().stopCellEditing();
    }
    if (tasksToShow != null) {
      // Read before setModel, because installing a new model clears the list's selection.
      TaskItem ts = panel.newTask != null ? panel.newTask : panel.getSelectedTask();

      panel.taskList.setModel(new TaskListModel(panel, tasksToShow));
      if (ts != null) {
        Iterator i = tasksToShow.iterator();
        while (i.hasNext()) {
          TaskListCell tlc = (TaskListCell)i.next();
          // Matched with TaskItem.equals; the first matching cell is selected and scrolled into
          // view.
          if (((TaskItem)tlc.getTask()).equals(ts)) {
            panel.taskList.setSelectedValue(tlc, true);
            break;
          }
        }
      }
    }
    // Cleared even when no list was built.
    panel.newTask = null;
    panel.setCursor(null);
  }
}
