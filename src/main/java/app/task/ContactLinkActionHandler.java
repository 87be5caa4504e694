package app.task;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.UserInfoData;
import com.uvc.mail.MailMessage;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.SaveRunnable;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.MenuItem;
import com.uvc.utils.ArrayMap;

import common.NoteFormatter;
import common.TaskRecord;

import java.awt.event.ActionEvent;

/**
 * Creates related tasks from a linked message.
 */
class ContactLinkActionHandler
    implements ModuleActionComponentLinkInterface {
  final TaskModule owner;

  /**
   * Map to store data
   */
  private ArrayMap itemData;

  ContactLinkActionHandler(TaskModule aParent) {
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
    // The single menu item fires the command "NewContactLinkTaskAction", which
    // moduleUILinkActionPerformed matches exactly; renaming one side stops the action from
    // running.
    MenuItem edit_menu = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo",
        "New_Task_for_Message...", "NewContactLinkTaskAction", null));
    item_data[0] = new ModuleActionComponentData(ModuleActionComponentInterface.ParentType.DEFAULT, -1, edit_menu);
    // The array is remembered per linked item, so updateModuleUILinkItems can enable the same item
    // later; releaseModuleUILinkItems drops the entry.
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
      // A nonzero default user code from the data service takes priority over the item type passed
      // in by the caller.
      if (owner.dataService.defaultUserCode != 0) {
        select_user = owner.dataService.defaultUserCode;
      }
      else {
        select_user = aItemType;
      }
      UserInfoData select_user_info = owner.findUser(select_user);
      // Falls back to the current user when the chosen user is unknown or its low access bits are
      // not 2, and it also has no visible users.
      if ( (select_user_info == null ||
            (select_user_info.getAccessType() & 0x0F) != 2) &&
          owner.collectFolders(select_user, true, false, false).isEmpty()) {
        select_user = owner.globalPool.getUserIDCode();
      }
      TaskEditorPanel window;
      if (selected_items.length > 0) {
        MailMessage selected_item = (MailMessage)
            selected_items[0];
        ContactInfoData[] select_contacts = null;
        String item_from = "";
        // For a message with a source user and at least one recipient, the first recipient's
        // address is used; otherwise the sender's address is used, if one is set.
        if(selected_item.getSrcUserIDCode() !=-1 && selected_item.getRecipients() !=null && selected_item.getRecipients().length != 0)
          item_from = selected_item.getRecipients()[0].getEmailAddress();
        else if(selected_item.isFromUserInfoSet())
          item_from = selected_item.getFrom()[0].getEmailAddress();
        // When no address is found, the contacts stay null and the task opens with no contacts.
        if (item_from.length() > 0) {
          select_contacts = owner.moduleHost.getAddressBookModule().getContactsFromEmail(item_from, true);
        }
        window = owner.openTaskDetail(null, (short) 0, select_user, 0, select_contacts, null, false, false);
        String item_subject_str = selected_item.getMessageString(2);
        // The message text is left out of the notes for protected messages and for command 120.
        if(selected_item.isProtected() ||selected_item.getCmd() == 120)
          item_subject_str = "";
        String note_str = NoteFormatter.format(
            selected_item, null, item_subject_str, false);
        window.setSubjectAndNotes(selected_item.getSubject(), note_str, selected_item.getMimeString());
        window.setRecipientInfo(new TaskRecord(0,
            selected_item.flags & 1, 2, 0, 100,
            selected_item.getDBCode(), owner.globalPool.getUserIDCode(),
            selected_item.isOutgoing() ? selected_item.getDestUserIDCode() :
            selected_item.getSrcUserIDCode(),
            selected_item.getReferenceCode()));
        // Attachments are copied only when bit 1 of the message flags is clear; the same bit is
        // also passed into the TaskRecord.
        if ( (selected_item.flags & 1) == 0) {
          window.setAttachments(selected_item.getFileAttachments());
        }
        window.applyFieldValue(13, selected_item.getCategoryLinks());
      }
      else {
        window = owner.openTaskDetail(null, (short) 0, select_user, 0, null, null, false, false);
      }
      // The save runnable is attached on both paths, with or without a selected message.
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
      // The menu item is enabled only while at least one item is selected.
      item_data[0].getComponent().setEnabled(aSelectedItems.length > 0);
    }
  }

}
