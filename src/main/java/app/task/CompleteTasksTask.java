/*
 * Marks a batch of task records complete or not complete in two steps that share only the changed
 * flag. run() writes one store update per task item and notes whether any succeeded.
 * runSwingUpdate() then, if any did, saves each task through the owning module and closes any
 * window open on it. It always resets the cursor.
 */
package app.task;

import common.items.TaskItem;
import app.task.TaskQuery;
import common.items.ContactLinks;

import com.uvc.services.WindowInterface;

import java.util.Calendar;

class CompleteTasksTask implements com.uvc.ui.BackgroundTask {
  final TaskModule owner;
  final ContactLinks[] tasks;
  final boolean complete;
  /**
   * Set by run() and read by runSwingUpdate(); it stays false when every update fails or no
   * element is a TaskItem.
   */
  boolean changed;

  CompleteTasksTask(TaskModule aParent, ContactLinks[] aTasks, boolean complete) {
    owner = aParent;
    tasks = aTasks;
    this.complete = complete;
    changed = false;
  }

  @Override
  public void run() {
    for (int i = 0; i < tasks.length; i++) {
      ContactLinks l = tasks[i];
      // Elements that are not TaskItem are skipped here and again in runSwingUpdate().
      if (l instanceof TaskItem) {
        TaskItem ti = (TaskItem)l;
        // Records are updated one by one with the item's term and dates; changed is set if any update
        // succeeds, and only those tasks get a completion date when they are completed.
        if (TaskQuery.updateTask(owner.globalPool, complete ? 0 : 1, ti.getItemCode(), ti.getFolderCode(), ti.userCode, ti.taskType, ti.priority, ti.status, ti.getPercentComplete(), ti.getStartDate(), ti.getDueDate(), true)) {
          if (complete)
            ti.setCompletedDate(Calendar.getInstance().getTime());
          changed = true;
        }
      }
    }
  }

  public void runSwingUpdate() {
    // When nothing changed, no task is saved and no window is closed, but the cursor below is
    // still reset.
    if (changed) {
      owner.moduleHost.getUndoManager().setLastOperationNotUndoableEdit();
      for (int i = 0; i < tasks.length; i++) {
        ContactLinks l = tasks[i];
        if (l instanceof TaskItem) {
          TaskItem ti = (TaskItem)l;
          // Each TaskItem in the batch is saved and its window closed, including any whose own
          // update failed in run().
          owner.saveTask(ti, false, true);
          WindowInterface w = owner.findOpenWindow(ti);
          if (w != null) {
            w.doClose(false);
          }
        }
      }
    }
    owner.setCursor(null);
  }
}
