package app.task;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.UserInfoData;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.SaveRunnable;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.MenuItem;
import com.uvc.utils.ArrayMap;

import common.LinkCodes;
import common.TaskRecord;
import common.note.Note;

import java.awt.event.ActionEvent;

/**
 * Creates related tasks from a linked note.
 */
class NoteLinkActionHandler
    implements ModuleActionComponentLinkInterface {
  final TaskModule owner;

  /**
   * Map to store data
   */
  private ArrayMap itemData;

  NoteLinkActionHandler(TaskModule aParent) {
    owner = aParent;
    itemData = new ArrayMap();
  }

  /**
   * <p>Gets the items to be added to the menu for the task module.</p>
   * @arg the link type
   * @arg a reference to the linked item
   * @return the items to be added to the menu for the task module
   */
  @Override
  public ModuleActionComponentData[] getModuleUILinkItems(ModuleActionComponentLinkInterface.ItemType aItemType,
      Object aLinkedItem) {
    int item_count = 1;
    ModuleActionComponentData[] item_data = new ModuleActionComponentData[item_count];
    // This handler uses the same command string as the message handler, and its own action method
    // checks for that exact string.
    MenuItem edit_menu = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo",
        "New_Task_for_Note...", "NewContactLinkTaskAction", null));
    item_data[0] = new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.DEFAULT, -1, edit_menu);
    itemData.put(aLinkedItem, item_data);
    return item_data;
  }

  public void releaseModuleUILinkItems(ModuleActionComponentLinkInterface.ItemType aItemType,
      Object aLinkedItem) {
    itemData.remove(aLinkedItem);
  }

  /**
   * <p>Allows to module to perform action when an item is selected.</p>
   * @arg e the action that was triggered
   * @arg the link type
   * @arg a reference to the linked item
   */
  @Override
  public void moduleUILinkActionPerformed(ActionEvent e, int aItemType,
      Object[] selected_items, SaveRunnable aSaveRunnable) {
    if (e.getActionCommand().equals("NewContactLinkTaskAction")) {
      int select_user;
      if (owner.dataService.defaultUserCode != 0) {
        select_user = owner.dataService.defaultUserCode;
      }
      else {
        select_user = aItemType;
      }
      UserInfoData select_user_info = owner.findUser(select_user);
      if ( (select_user_info == null ||
            (select_user_info.getAccessType() & 0x0F) != 2) &&
          owner.collectFolders(select_user, true, false, false).isEmpty()) {
        select_user = owner.globalPool.getUserIDCode();
      }
      TaskEditorPanel window;
      if (selected_items.length > 0) {
        Note note = (Note) selected_items[0];
        // The task's contacts are taken from the link codes stored on the note.
        ContactInfoData[] select_contacts = LinkCodes.toContacts(note.linkCodes);
        window = owner.openTaskDetail(null, (short) 0, select_user, 0, select_contacts, null, false, false);
        // A note with code 0 opens an empty task, with no subject, notes, record or categories
        // copied from it.
        if (selected_items.length > 0 && note.noteCode!=0) {
          // A null note text becomes an empty string before it is passed to the panel.
          window.setSubjectAndNotes(note.subject, note.text == null ? "" : note.text, null);
          window.setRecipientInfo(new TaskRecord(0, 0,
              2, 0, 3, note.noteCode,
              owner.globalPool.getUserIDCode(), note.userCode, 0));
          window.applyFieldValue(13, note.categoryLinks);
        }
      }
      else {
        window = owner.openTaskDetail(null, (short) 0, select_user, 0, null, null, false, false);
      }
      window.setSaveRunnable(aSaveRunnable);
    }
  }

  /**
   * <p>Allows the module to update the state of items it adds to the menu.</p>
   * @arg the link type
   * @arg a reference to the linked item
   * @arg the number of items selected
   */
  @Override
  public void updateModuleUILinkItems(ModuleActionComponentLinkInterface.ItemType aItemType,
      Object aLinkedItem, int aSelectedCount, Object[] aSelectedItems) {
    ModuleActionComponentData[] item_data = (ModuleActionComponentData[]) itemData.get(aLinkedItem);
    if (item_data != null) {
      // Enabled only when the first selected item is a Note with a nonzero code; a selected item
      // of another type would throw a ClassCastException here.
      item_data[0].getComponent().setEnabled(aSelectedItems.length > 0 &&
                                             ( (Note) aSelectedItems[0]).noteCode !=
        0);
    }
  }

}
