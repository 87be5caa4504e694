/*
 * Opens the item that a task is linked to. In the background, run builds a TaskRecord, either from
 * the panel's record for a new task, or by locking the item and reading the first row of a
 * TaskQuery. On the Swing thread, runSwingUpdate resets the cursor and offers the record to each
 * handler registered for its kind, stopping at the first one that opens it.
 */
package app.task;

import com.uvc.data.ModuleItemData;
import com.uvc.database.ResultSetInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.UVCLogger;

import common.TaskRecord;
import app.task.TaskQuery;

class TaskItemOpener
  implements BackgroundTask
{
  private TaskRecord taskRecord;
  final TaskEditorPanel panel;
  
  TaskItemOpener(TaskEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void run()
  {
    // a new task takes the linked item from the record it was created from
    if (this.panel.newTask)
    {
      // Needs panel.taskRecord to be set. The record gets id 0, flags 0, task code 0 and the
      // current user as its user code.
      this.taskRecord = new TaskRecord(0, 0, 2, 0, this.panel.taskRecord.kind, this.panel.taskRecord.linkedItemCode, this.panel.globalPool.getUserIDCode(), this.panel.taskRecord.linkedOwnerUserCode, this.panel.taskRecord.linkedFolderCode);
      return;
    }
    TaskQuery.lockItem(this.panel.globalPool, this.panel.taskItem.getItemCode());
    ResultSetInterface rs = new TaskQuery(0, 1, 2, this.panel.taskItem.getItemCode(), this.panel.taskItem.getUserCode(), this.panel.application).execute();
    if (rs != null)
    {
      if (rs.moveNext()) {
        try
        {
          // Read by position: id, kind, linked item, flags, linked owner, linked folder. Only the
          // first row is used.
          int recordId = rs.getLong(0);
          short kind = rs.getShort(1);
          int linkedItemCode = rs.getLong(2);
          short flags = rs.getShort(3);
          int linkedOwnerCode = rs.getLong(4);
          int linkedFolderCode = rs.getLong(5);
          this.taskRecord = new TaskRecord(recordId, flags, 2, this.panel.taskItem.getItemCode(), kind, linkedItemCode, this.panel.taskItem.getUserCode(), linkedOwnerCode, linkedFolderCode);
        }
        catch (Throwable e)
        {
          // On a read failure the error is logged and taskRecord stays null, so nothing is opened.
          UVCLogger.logException(e, null, true);
        }
      }
      // The result set is closed whether or not a row was read, since the catch handles every
      // Throwable.
      rs.close();
    }
  }
  
  public void runSwingUpdate()
  {
    // The cursor is reset even when there is no record.
    this.panel.setCursor(null);
    if (this.taskRecord != null)
    {
      ModuleItemHandlerInterface[] handlers = this.panel.application.getModuleItemHandlers(this.taskRecord.kind);
      int i = handlers.length;
      // Handlers are tried in order. The first that returns true ends the loop; if none does,
      // nothing else happens.
      for (int j = 0; j < i; j++)
      {
        ModuleItemHandlerInterface handler = handlers[j];
        if (handler.openItem(new ModuleItemData(this.taskRecord.userCode, this.taskRecord.linkedOwnerUserCode, this.taskRecord.linkedFolderCode, this.taskRecord.linkedItemCode, this.taskRecord.kind), false, null)) {
          break;
        }
      }
    }
  }
}
