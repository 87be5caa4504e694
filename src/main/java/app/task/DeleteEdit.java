/*
 * Represents a deletion of task items or of a folder as an undoable edit: runOperation queues a
 * DeleteTask on the host thread pool to do the work, and undo and redo each build a fresh
 * DeleteEdit over the same items to restore them or delete them again.
 */
package app.task;

import com.uvc.data.GroupFolderData;
import com.uvc.ui.OperationHandler;
import com.uvc.utils.LocaleUtils;

import common.item.BaseItem;

import java.awt.Cursor;

import javax.swing.undo.AbstractUndoableEdit;

class DeleteEdit
    extends AbstractUndoableEdit
    implements OperationHandler {
  final TaskModule owner;

  final static int ACTION_DELETE = 1;
  final static int ACTION_RESTORE = 2;
  final static int ACTION_FOLDER_REFRESH = 20;
  final static int SOURCE_UNDO = 100;
  BaseItem[] items;
  GroupFolderData folder;
  boolean changed = false;
  boolean redone = false;

  DeleteEdit(TaskModule aParent, BaseItem[] aItems) {
    super();
    owner = aParent;
    items = aItems;
  }

  DeleteEdit(TaskModule aParent, GroupFolderData aFolder) {
    super();
    owner = aParent;
    folder = aFolder;
  }

  /**
   * Only sources 0 and SOURCE_UNDO start work; any other source is ignored.
   * DeleteTask.runSwingUpdate clears the wait cursor set here.
   */
  public void runOperation(int action, int source) {
    if(source == 0 || source == SOURCE_UNDO)
      {
    owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    owner.moduleHost.getThreadPool().invokeInBackground(new DeleteTask(this, action));
      }
  }

  @Override
  public void undo() {
    super.undo();
    new DeleteEdit(owner, items).runOperation(ACTION_RESTORE, SOURCE_UNDO);
  }

  @Override
  public void redo() {
    super.redo();
    // Redo deletes the same items again through a new edit, which is not added to the undo list.
    DeleteEdit edit = new DeleteEdit(owner, items);
    edit.redone = true;
    edit.runOperation(ACTION_DELETE, SOURCE_UNDO);
  }

  @Override
  public String getPresentationName() {
    // Builds a name such as Delete "Report" from the first item, then cuts anything over 50
    // characters to its first 50 plus "...", so a 70-character name becomes 53 characters.
    String presentation_name = items != null && items[0] != null ? '\"' +
        items[0].toString() + '\"' : "";
    presentation_name = LocaleUtils.getString(
          "Resources/MainPackage/LocaleInfo", "Delete") +
        ' ' + presentation_name;
    if (presentation_name.length() > 50) {
      presentation_name = presentation_name.substring(0, 50) + "...";
    }
    return presentation_name;
  }

}
