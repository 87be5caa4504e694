/*
 * Rebuilds the Move menu from the task table's selection each time the menu opens. It picks a
 * reference item, then lists the folders of that item's user that a move can target. Each entry's
 * action command carries the folder's user code and folder code.
 */
package app.task;

import com.uvc.data.GroupFolderData;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.MenuItem;

import common.item.BaseItem;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu listener class used for creating the dynamic Move menu items.
 */
class MoveActionMenuListener
    implements MenuListener {
  final TaskModule owner;

  MoveActionMenuListener(TaskModule aParent) {
    owner = aParent;
  }

  @Override
  public void menuSelected(MenuEvent e) {
    JMenu move_menu = (JMenu) e.getSource();
    int folder_count, folder_index;
    GroupFolderData folder;
    move_menu.removeAll();
    BaseItem select_item = null;
    BaseItem[] select_items = owner.eventForwarder.getTaskTable().getSelectedItems();
    for (folder_index = 0; folder_index < select_items.length; folder_index++) {
      if (select_items[folder_index] == null) {
        continue;
      }
      if (select_items[folder_index].getItemCode() != 0) {
        // The reference is the first non-null, unlocked item with a nonzero item code. Locked
        // items, and later items whose type code or user code differs from it, are set to null in
        // the selection array.
        if (select_item == null && !select_items[folder_index].isLocked()) {
          select_item = select_items[folder_index];
        }
        else if ( (select_item != null &&
                   (select_item.
                    getTypeCode() !=
                    select_items[
                    folder_index].
                    getTypeCode() ||
                    select_item.getUserCode()!=select_items[ folder_index ].getUserCode())) ||
                 select_items[folder_index].isLocked()) {
          select_items[folder_index] = null;
          continue;
        }
      }
    }
    // With no reference item the menu stays empty, since it was cleared above.
    if (select_item == null) {
      return;
    }
    GroupFolderData[] folder_list = owner.folderData;
    GroupFolderData.RecordType folder_code_type = GroupFolderData.RecordType.TASK;
    if (select_item.getTypeCode()==5) { //project items use the shared folder list
      folder_list = owner.sharedFolders;
      folder_code_type = GroupFolderData.RecordType.PROJECT;
    }
    folder = owner.findFolder(select_item.getOwner(), folder_code_type);
    // The reference owner's folder comes first with folder code 0, for example MoveAction3_0 when
    // that folder's user code is 3.
    if (folder != null && !folder.isReadOnly()) {
      move_menu.add(new MenuItem(ActionFactory.createAction(null, folder.toString(),
          "MoveAction"+folder.getUserCode()+"_" + 0, owner)));
    }
    for (folder_index = 0, folder_count = folder_list.length;
         folder_index < folder_count; folder_index++) {
      // The other entries are non-read-only folders with a nonzero code owned by the reference
      // item's user; for example, user 3 with folder 9 gives MoveAction3_9.
      if (folder_list[folder_index].getFolderCode() !=0 &&
          folder_list[folder_index].getUserCode()==select_item.getUserCode() &&
                folder_list[folder_index].isReadOnly() == false) {
        move_menu.add(new MenuItem(ActionFactory.createAction(null,
            folder_list[folder_index].toString(),
            "MoveAction"+folder_list[folder_index].getUserCode()+"_"+folder_list[folder_index].getFolderCode(), owner)));
      }
    }
  }

  @Override
  public void menuDeselected(MenuEvent e) {}

  @Override
  public void menuCanceled(MenuEvent e) {}

}
