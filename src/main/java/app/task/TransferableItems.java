package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.ui.dnd.DragSourceHandler;
import com.uvc.ui.tree.FolderNode;

import common.item.BaseItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;

/**
 * Helper class for transferring tasks through drag-n-drop.
 */
class TransferableItems
    extends DragSourceHandler
    implements Transferable {

  /**
   * Tasks being transferred.
   */
  BaseItem[] items;

  /**
   * Folders being transferred.
   */
  TaskNode[] folders;

  /**
   * Task list the drag started from.
   */
  TaskList sourceNode;

  /**
   * Parent of the folder being dragged.
   */
  FolderNode parentFolder;

  /**
   * Constructor.
   * @param aHost AbstractApplication
   * @param aItems BaseItem[] - Task objects being transferred.
   * @param aSourceNode TaskList - source task list.
   */
  TransferableItems(AbstractApplication aHost, BaseItem[] aItems, TaskList aSourceNode) {
    super(aHost);
    items = aItems;
    sourceNode = aSourceNode;
  }

  /**
   * Constructor.
   * @param aHost AbstractApplication
   * @param aItems BaseItem[] - Task objects being transferred.
   * @param aFolders TaskNode[]
   * @param aParentFolder FolderNode
   */
  TransferableItems(AbstractApplication aHost, BaseItem[] aItems, TaskNode[] aFolders, FolderNode aParentFolder) {
    super(aHost);
    items = aItems;
    folders = aFolders;
    parentFolder = aParentFolder;
  }

  /**
   * Resets the drag state of the source list or folder node when the drop ends.
   * @param aEvent DragSourceDropEvent
   */
  @Override
  public void dragDropEnd(DragSourceDropEvent aEvent) {
    super.dragDropEnd(aEvent);
    if (sourceNode != null) {
      // Resets the task list's pending and drop positions to -1 once the drag ends.
      sourceNode.pendingIndex = -1;
      sourceNode.dropIndex = -1;
    }
    else if (parentFolder != null) {
      // A folder drag clears both the dragged folder and the drop target on its parent.
      parentFolder.dragSource = null;
      parentFolder.dropTarget = null;
    }
  }

  @Override
  public Object getTransferData(DataFlavor aFlavor) throws
      UnsupportedFlavorException {
    // The only supported flavor is TASK_FLAVOR, and the data returned is this object itself.
    if (aFlavor.equals(TaskModule.TASK_FLAVOR)) {
      return this;
    }
    throw new UnsupportedFlavorException(aFlavor);
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor aFlavor) {
    return aFlavor.equals(TaskModule.TASK_FLAVOR);
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return TaskModule.TASK_FLAVORS;
  }

}
