/*
 * Rebuilds the Duplicate menu from the task table's current selection each time the menu opens. It
 * picks a reference item, then gives each user with access a submenu of the folders that can take
 * the duplicate. Each entry's action command encodes the target user and folder, and the owning
 * TaskModule is passed to createAction.
 */
package app.task;

import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.MenuItem;
import com.uvc.ui.SubMenu;

import common.item.BaseItem;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu listener class used for creating the dynamic Duplicate menu items.
 */
class DuplicateActionMenuListener
    implements MenuListener {
  final TaskModule owner;

  DuplicateActionMenuListener(TaskModule aParent) {
    owner = aParent;
  }

  @Override
  public void menuSelected(MenuEvent e) {
    JMenu duplicate_menu = (JMenu) e.getSource();
    int folder_count, folder_index;
    GroupFolderData folder;
    // Old entries are cleared first, so the menu opens empty if no reference item is found.
    duplicate_menu.removeAll();
    BaseItem select_item = null;
    BaseItem[] select_items = owner.eventForwarder.getTaskTable().getSelectedItems();
    for (folder_index = 0; folder_index < select_items.length; folder_index++) {
      if (select_items[folder_index] == null) {
        continue;
      }
      // The first non-null item with a nonzero item code is the reference; later items with a
      // different type code are set to null in the selection array.
      if (select_items[folder_index].getItemCode() != 0) {
        if (select_item == null) {
          select_item = select_items[folder_index];
        }
        else if (select_item.getTypeCode() !=
                 select_items[folder_index].getTypeCode()) {
          select_items[folder_index] = null;
          continue;
        }
      }
    }
    if (select_item == null) {
      return;
    }
    for (UserInfoData user : (List<UserInfoData>) owner.taskList) {
      // Only users whose access type has nonzero low four bits get a submenu.
      if ( (user.getAccessType() & 0x0F) > 0) {
        SubMenu user_menu = new SubMenu(null, user.toString(), null, false);
        GroupFolderData[] folder_list = owner.folderData;
        GroupFolderData.RecordType folder_code_type = GroupFolderData.RecordType.TASK;
        if (select_item.getTypeCode() == 5) { //project items use the shared folder list
          folder_list = owner.sharedFolders;
          folder_code_type = GroupFolderData.RecordType.PROJECT;
        }
        folder = owner.
            findFolder(select_item.getOwner(),
                       folder_code_type);
        // The folder found from the reference item's owner heads every user's submenu with folder
        // code 0, for example DuplicateAction7_0 for user 7.
        if (folder != null && !folder.isReadOnly()) {
          user_menu.add(new MenuItem(ActionFactory.createAction(null, folder.
              toString(), "DuplicateAction"+user.getUserCode()+"_" +
              0, owner)));
        }
        for (folder_index = 0, folder_count = folder_list.length; folder_index < folder_count; folder_index++) {
          // The other entries are folders with a nonzero code that belong to this user and are not
          // read-only; for example, user 7 with folder 12 gives DuplicateAction7_12.
          if (folder_list[folder_index].getFolderCode() != 0 && folder_list[folder_index].getUserCode() == user.getUserCode() &&
                folder_list[folder_index].isReadOnly() == false) {
            user_menu.add(new MenuItem(ActionFactory.createAction(null, folder_list[folder_index].toString(),
                "DuplicateAction"+user.getUserCode()+"_"+ folder_list[folder_index].getFolderCode(), owner)));
          }
        }
        // Submenus that end up with no entries are left out.
        if (user_menu.getMenuComponentCount() > 0) {
          duplicate_menu.add(user_menu);
        }
      }
    }
  }

  @Override
  public void menuDeselected(MenuEvent e) {}

  @Override
  public void menuCanceled(MenuEvent e) {}

}
