/*
 * Moves task items to another folder as an undoable edit, or copies them there when inPlace is
 * set. The constructor notifies the item handlers and sets the wait cursor, and run performs the
 * database moves or inserts. runSwingUpdate resets the cursor and, if anything changed, records
 * the move for undo, sends the task update and refreshes the modules and the screen. Undo and redo
 * each queue a new MoveEdit in the background.
 */
package app.task;

import common.items.TaskItem;
import app.task.TaskQuery;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.services.WindowInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.DialogUtils;
import com.uvc.utils.LocaleUtils;

import common.items.ContactLinks;
import common.items.TaskPanelInterface;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.undo.AbstractUndoableEdit;

class MoveEdit
    extends AbstractUndoableEdit implements BackgroundTask {
  private ContactLinks[] items;
  /**
   * Used for moves only: maps each moved item to the record key taken just before its move. It is
   * sent with the task update and becomes returnFolders of the move that undoes this one.
   */
  private HashMap originalValues;
  private int targetFolderCode;
  private int targetUserCode;
  private boolean notifyHandlers;
  private boolean inPlace;
  /**
   * Moves queued by undo and redo pass false, so they are not added to the undo list again.
   */
  private boolean addToUndo;
  /**
   * Holds the copies whose insert succeeded; runSwingUpdate sends and saves these instead of the
   * originals.
   */
  private ArrayList movedCopies = new ArrayList();
  /** For the move that undoes another: the folder each item came from (that move's originalValues). */
  private HashMap returnFolders;
  final TaskModule owner;

  /**
   * Set true when the move or copy succeeded.
   */
  boolean changed = false;

  MoveEdit(TaskModule aParent, ContactLinks[] aItems, int aTargetFolderCode, int aTargetUserCode,
                boolean aNotifyHandlers, boolean aInPlace, boolean aAddToUndo) {
    super();
    owner = aParent;
    items = aItems;
    targetFolderCode = aTargetFolderCode;
    targetUserCode = aTargetUserCode;
    notifyHandlers = aNotifyHandlers;
    inPlace = aInPlace;
    addToUndo = aAddToUndo;
    if (!inPlace) {
      originalValues = new HashMap(items.length);
    }
    // notify the item handlers
    if (notifyHandlers) {
      int handlerCount;
      // Only handlers that implement TaskPanelInterface are notified, once each, before any
      // database work.
      ModuleItemHandlerInterface[] handlers = owner.moduleHost.getModuleItemHandlers(5);
      for (handlerCount = 0; handlerCount < handlers.length; handlerCount++) {
        if (handlers[handlerCount] instanceof TaskPanelInterface) {
          // A move notifies handlers with handleItems and the target user; a copy uses
          // handleItemsWithFlag and also passes the target folder.
          if (!inPlace) {
            ( (TaskPanelInterface) handlers[handlerCount]).handleItems(items,
                DialogUtils.getFrameForComponent(owner),
                                                              aTargetUserCode);
          }
          else {
            ( (TaskPanelInterface) handlers[handlerCount]).handleItemsWithFlag(items,
                DialogUtils.getFrameForComponent(owner),
                                                              aTargetFolderCode,
                                                              aTargetUserCode);
          }
        }
      }
    }
    // runSwingUpdate clears this cursor, including when nothing changed.
    owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  @Override
  public void run() {
    int item_index;
    ContactLinks select_item;
    ContactLinks select_item_data = null;
    for (item_index = 0; item_index < items.length; item_index++) {
      select_item = items[item_index];
      // For a move, the first usable item (a non-null TaskItem with a nonzero code) sets the type
      // and user code, and later items that differ in either, or are locked, are skipped. A copy
      // takes every usable item.
      if (select_item != null && select_item.getItemCode() !=
          0 && select_item instanceof TaskItem) {
        if (select_item_data == null) {
          select_item_data = select_item;
        }
        else if (!inPlace &&
          (select_item_data.getTypeCode() !=
           select_item.getTypeCode() || select_item_data.getUserCode()!=select_item.getUserCode() ||
           select_item.isLocked())) {
          continue;
        }
        if (!inPlace) {
          // The record key is stored before moveItem runs, so it reflects the item before moveItem
          // changes folderCode.
          originalValues.put(select_item, select_item.getRecordKey());
          moveItem(select_item);
        }
        else {
          copyItem(select_item);
        }
      }
    }
  }

  private void moveItem(ContactLinks aTask) {
    // Only a successful TaskQuery.move changes the item or marks the edit changed; after a failure
    // the item stays as it was.
    if (TaskQuery.move(owner.globalPool,
                         2,
                         aTask.getItemCode(),
                         aTask.getUserCode(),
                         aTask.parentCode,
                         targetFolder(aTask),
                         null, null, aTask.getOwner(), true)
        ) {
      // After a successful move, folderCode is set to the target folder code.
      aTask.folderCode = targetFolder(aTask);
      changed = true;
    }
  }

  /** The folder a task moves to: the chosen one, or for an undo the one it came from. */
  private int targetFolder(ContactLinks aTask) {
    return returnFolders != null ? (Integer) returnFolders.get(aTask) : targetUserCode;
  }

  private void copyItem(ContactLinks aTask) {
    TaskItem copy_item = new TaskItem( (TaskItem) aTask);
    copy_item.flags = copy_item.flags & ~0x1000;
    if (TaskQuery.insert(owner.globalPool,
                         0,
                         copy_item,
                         0,
                         targetFolderCode,
                         targetUserCode, true)
        ) {
      copy_item.globalId = "";
      copy_item.ownerCode = targetFolderCode;
      copy_item.userCode = targetFolderCode;
      copy_item.folderCode = targetUserCode;
      movedCopies.add(copy_item);
      changed = true;
    }
  }

  public void runSwingUpdate() {
    owner.setCursor(null);
    if (!changed) {
      return;
    }
    if (!inPlace) {

      if (addToUndo) {
        owner.moduleHost.getUndoManager().addEdit(this);
      }
      // The update carries originalValues; after it, each TaskItem's open editor window is closed
      // and the task is saved with saveTask(task, false, false).
      owner.sendTaskUpdate(6, items, originalValues, 1);
      WindowInterface window;
      for (ContactLinks item : items) {
        if (item != null && item instanceof TaskItem) {
          TaskItem task = (TaskItem) item;
          window = owner.findOpenWindow(task);
          if (window != null) {
            window.doClose(false);
          }
          owner.saveTask(task, false, false);
        }
      }
      owner.refreshAllModules();
      owner.refreshScreen(RefreshType.NORMAL, null);
    }
    else {
      // Copies are sent with no original values and saved with saveTask(task, true, false); only
      // copies whose insert succeeded reach this point.
      TaskItem[] task_arr = new TaskItem[movedCopies.size()];
      movedCopies.toArray(task_arr);
      owner.sendTaskUpdate(6, task_arr, null, 0);
      for (TaskItem task : task_arr) {
        owner.saveTask(task, true, false);
      }
      owner.refreshAllModules();
      owner.refreshScreen(RefreshType.NORMAL, null);
    }
  }

  @Override
  public void undo() {
    super.undo();
    // A copy is not undone here; only moves queue a reverse move, and redo likewise only repeats
    // moves.
    if (!inPlace) {
      // Undo moves each item back to the folder it came from, with in-place and undo recording
      // both off.
      MoveEdit back = new MoveEdit(owner, items,
          targetFolderCode, targetUserCode,
          notifyHandlers, false, false);
      // Passing originalValues makes targetFolder look up each item's stored value instead of the
      // chosen target.
      back.returnFolders = originalValues;
      owner.moduleHost.getThreadPool().invokeInBackground(back);
    }
  }

  @Override
  public void redo() {
    super.redo();
    if (!inPlace) {
      // Redo runs the same move again, with in-place and undo recording both off.
      owner.moduleHost.getThreadPool().invokeInBackground(new MoveEdit(owner, items,
          targetFolderCode, targetUserCode,
          notifyHandlers, false, false));
    }
  }

  @Override
  public String getPresentationName() {
    // A copy gets an empty name. A move reads, for example, Move to "Archive" with the localized
    // prefix, cut to 50 characters plus "..." when longer; if the folder is not found, only the
    // prefix and a space remain.
    String presentation_name = "";
    String folder_list = "";
    GroupFolderData folder = owner.findGroupFolder(targetFolderCode, targetUserCode);
    if (folder != null) {
      folder_list = '\"' + folder.toString() + '\"';
    }
    if (!inPlace) {
      presentation_name = LocaleUtils.getString("Resources/LocaleInfo", "Move_to") +
          ' ' + folder_list;
    }
    if (presentation_name.length() > 50) {
      presentation_name = presentation_name.substring(0, 50) + "...";
    }
    return (presentation_name);
  }

}
