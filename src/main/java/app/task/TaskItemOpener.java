package app.task;

import com.uvc.data.ModuleItemData;
import com.uvc.database.ResultSetInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.UVCLogger;

import common.TaskRecord;
import app.task.TaskQuery;

/**
 * Opens the item a task is linked to, using the matching module handler.
 */
class TaskItemOpener
  implements BackgroundTask
{
  private TaskRecord taskRecord;
  final TaskDetailPanel2 panel;
  
  TaskItemOpener(TaskDetailPanel2 panel)
  {
    this.panel = panel;
  }
  
  public void run()
  {
    // a new task takes the linked item from the record it was created from
    if (this.panel.newTask)
    {
      // A new task has no stored record, so its link is built from recordInfo; this needs
      // recordInfo to be non-null.
      this.taskRecord = new TaskRecord(0, 0, 2, 0, this.panel.taskRecord.kind, this.panel.taskRecord.linkedItemCode, this.panel.globalPool.getUserIDCode(), this.panel.taskRecord.linkedOwnerUserCode, this.panel.taskRecord.linkedFolderCode);
      return;
    }
    // The item is locked before it is queried.
    TaskQuery.lockItem(this.panel.globalPool, this.panel.taskItem.getItemCode());
    ResultSetInterface localResultSetInterface = new TaskQuery(0, 1, 2, this.panel.taskItem.getItemCode(), this.panel.taskItem.getUserCode(), this.panel.application).execute();
    if (localResultSetInterface != null)
    {
      if (localResultSetInterface.moveNext()) {
        // Read errors are logged and leave taskRecord null, so runSwingUpdate opens nothing.
        try
        {
          int i = localResultSetInterface.getLong(0);
          short s1 = localResultSetInterface.getShort(1);
          int j = localResultSetInterface.getLong(2);
          short s2 = localResultSetInterface.getShort(3);
          int k = localResultSetInterface.getLong(4);
          int m = localResultSetInterface.getLong(5);
          this.taskRecord = new TaskRecord(i, s2, 2, this.panel.taskItem.getItemCode(), s1, j, this.panel.taskItem.getUserCode(), k, m);
        }
        catch (Throwable localThrowable)
        {
          UVCLogger.logException(localThrowable, null, true);
        }
      }
      // The result set is closed whether or not a row was read.
      localResultSetInterface.close();
    }
  }
  
  public void runSwingUpdate()
  {
    this.panel.setCursor(null);
    if (this.taskRecord != null)
    {
      ModuleItemHandlerInterface[] arrayOfModuleItemHandlerInterface = this.panel.application.getModuleItemHandlers(this.taskRecord.kind);
      int i = arrayOfModuleItemHandlerInterface.length;
      // Handlers are tried in order, and the first one that opens the item ends the loop.
      for (int j = 0; j < i; j++)
      {
        ModuleItemHandlerInterface localModuleItemHandlerInterface = arrayOfModuleItemHandlerInterface[j];
        if (localModuleItemHandlerInterface.openItem(new ModuleItemData(this.taskRecord.userCode, this.taskRecord.linkedOwnerUserCode, this.taskRecord.linkedFolderCode, this.taskRecord.linkedItemCode, this.taskRecord.kind), false, null)) {
          break;
        }
      }
    }
  }
}
