/*
 * Loads a task and its related data in the background for the editor panel, then fills the panel's
 * components on the Swing thread. run reads the stored task, its recipients and attachments, and
 * decides whether the task is new and whether alert and repeat defaults apply. It also builds the
 * checkable list of users and the owner choices. runSwingUpdate then uses those flags and lists to
 * add tabs, enable or disable fields and load values. run must finish first, since userEntries and
 * most flags pass between the two steps through this object and the shared panel fields.
 */
package app.task;

import common.items.TaskItem;
import com.uvc.data.UserInfoData;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.ListComboModel;
import com.uvc.ui.ResizableComboBox;
import com.uvc.ui.cells.TaskListCell;
import com.uvc.utils.LocaleUtils;

import common.SplitPaneLayout;
import common.TaskAlertModel;
import common.TaskRepeatModel;

import java.awt.Dimension;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

class TaskDataLoader
  implements BackgroundTask
{
  /**
   * Cells for the recipient list, added in this order: placeholders for assigned users missing
   * from the static list, then a copy of the first parent user if there is one, then every static
   * user.
   */
  private final ArrayList userEntries;
  final TaskEditorPanel panel;
  
  TaskDataLoader(TaskEditorPanel panel)
  {
    this.panel = panel;
    this.userEntries = new ArrayList();
  }
  
  public void run()
  {
    // Fetched once and used both to look up recipients and to build the cells.
    UserInfoData[] staticUsers = this.panel.application.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLISTSTATIC);
    // Only an existing item, one with a non-zero code, is loaded; a null item or code 0 skips
    // loading and counts as a new task below.
    if ((this.panel.taskItem != null) && (this.panel.taskItem.getItemCode() != 0))
    {
      this.panel.task.loadTask(this.panel.taskItem.getType(), this.panel.taskItem.getItemCode(), this.panel.taskItem.userCode, this.panel.taskItem.getFolderCode());
      this.panel.taskData.reserved = this.panel.taskItem.reserved;
      if (this.panel.readOnly) {
        // Rebuilt from the freshly loaded task, so the code, type and folder used below come
        // from the stored task and not from the caller's item.
        this.panel.taskItem = new TaskItem(this.panel.task, this.panel.taskItem.mode);
      }
      if (this.panel.taskData.taskRecipients.length() > 0) {
        // A non-empty recipient string means the task was sent to others, so its recipients are
        // loaded too.
        this.panel.task.loadRecipients(this.panel.taskItem.getType(), this.panel.taskItem.getItemCode(), this.panel.taskItem.getOwnerCode(), this.panel.taskItem.getFolderCode());
      }
      // Attachments are looked up by the code and user code of the loaded task data.
      this.panel.attachmentPanel.loadAttachments(this.panel.taskData.code, this.panel.taskData.userCode, 0, false);
      // An item opened in mode 2 switches to mode 1 when it is a ticket (tickets enabled for the
      // user, or bit 0x1 in the task flags) and the low three status bits equal 1. Example: mode
      // 0x12 has low bits 2, and status 9 has low bits 1, so the mode becomes 1. The whole mode is
      // replaced, including its high bits.
      if (((this.panel.taskItem.mode & 0xF) == 2) && ((this.panel.userData.ticketsEnabled) || ((this.panel.taskData.bitFlags & 0x1) > 0)) && ((this.panel.taskData.status & 0x7) == 1)) {
        this.panel.taskItem.mode = 1;
      }
      // The task belongs to a user other than the item's user. runSwingUpdate then locks most
      // fields and leaves out the Repeat tab, and the save stores the task under the item's user
      // code.
      if (this.panel.taskData.userCode != this.panel.taskItem.userCode) {
        this.panel.folderFilterDisabled = true;
      }
    }
    // With no item, taskData.code is never loaded here, so it decides newness together with the
    // null check.
    if ((this.panel.taskItem == null) || (this.panel.taskData.code == 0)) {
      this.panel.newTask = true;
    }
    // Repeat defaults apply to a new task or to one with no recurrence type. The alert check below
    // does the same for a reminder duration of 0.
    if ((this.panel.taskData.code == 0) || (this.panel.recurrence.type == 0)) {
      this.panel.useRepeatDefaults = true;
    }
    if ((this.panel.taskData.code == 0) || (this.panel.reminder.duration == 0)) {
      this.panel.useAlertDefaults = true;
    }
    // assigned users that are not in the static user list get a placeholder entry
    Iterator recipientIt = this.panel.task.recipientCodes.iterator();
    while (recipientIt.hasNext())
    {
      int recipientCode = ((Integer)recipientIt.next()).intValue();
      // The current user is skipped, so it never gets a placeholder.
      if (recipientCode != this.panel.globalPool.getUserIDCode())
      {
        // Used as a 0/1 flag for whether the recipient is among the static users.
        int found = 0;
        for (UserInfoData user : staticUsers) {
          if (user.getUserCode() == recipientCode)
          {
            found = 1;
            break;
          }
        }
        if (found == 0)
        {
          // Holds only the recipient code and the localized "<Assigned_User>" label; every other
          // field is null or 0.
          UserInfoData placeholder = new UserInfoData(0, recipientCode, this.panel.localeStrings.getString("<Assigned_User>"), null, null, null, 0, null, 0, 0);
          this.userEntries.add(new TaskListCell(placeholder.toString(), placeholder));
        }
      }
    }
    UserInfoData ownerUser;
    // Only the first parent item becomes an owner cell, and it is copied so the parent list itself
    // is left as it is.
    if ((this.panel.parentItems != null) && (this.panel.parentItems.size() > 0))
    {
      ownerUser = new UserInfoData((UserInfoData)this.panel.parentItems.get(0));
      this.userEntries.add(new TaskListCell(ownerUser.toString(), ownerUser, ownerUser.getIcon()));
    }
    for (UserInfoData user : staticUsers) {
      this.userEntries.add(new TaskListCell(user.toString(), user, user.getIcon()));
    }
    // For an existing task, a cell is checked when its user code equals the item's user code.
    // Otherwise it is checked when its code is among the recipient codes. If the same user appears
    // in more than one cell, each matching cell is checked.
    for (int i = 0; i < this.userEntries.size(); i++)
    {
      TaskListCell cell = (TaskListCell)this.userEntries.get(i);
      int checked = 0;
      if ((!this.panel.newTask) && (((UserInfoData)cell.getUserInfo()).getUserCode() == this.panel.taskItem.getUserCode())) {
        checked = 1;
      } else {
        for (Object code : this.panel.task.recipientCodes) {
          if (((UserInfoData)cell.getUserInfo()).getUserCode() == ((Integer)code).intValue())
          {
            checked = 1;
            break;
          }
        }
      }
      if (checked != 0) {
        cell.setChecked(true);
      }
    }
    // Reused to hold the owner choice whose user code equals the task's user code.
    ownerUser = null;
    ArrayList ownerChoices = new ArrayList();
    for (UserInfoData parent : (List<UserInfoData>)this.panel.parentItems)
    {
      // For a new task, parent users with no folders are left out of the owner choices.
      if ((this.panel.newTask) && (this.panel.getFolderItems(parent).isEmpty())) {
        continue;
      }
      // A clone is shown under its full name, leaving the parent entry unchanged.
      UserInfoData choice = (UserInfoData)parent.clone();
      choice.setName(choice.getFullName());
      ownerChoices.add(choice);
      if (parent.getUserCode() == this.panel.taskData.userCode) {
        ownerUser = choice;
      }
    }
    // If the task belongs to another user who is not among the choices, an "N/A" entry carrying
    // the task's user code is added, so the owner combo can still represent that owner.
    if ((this.panel.folderFilterDisabled) && (ownerUser == null)) {
      ownerChoices.add(new UserInfoData(0, this.panel.taskData.userCode, this.panel.mainLocaleStrings.getString("N/A"), this.panel.mainLocaleStrings.getString("N/A"), this.panel.mainLocaleStrings.getString("N/A"), null, 0, this.panel.mainLocaleStrings.getString("N/A"), 0, 0));
    }
    // Sized to the choices; with none, the combo gets an empty array.
    this.panel.ownerUsers = new UserInfoData[ownerChoices.size()];
    ownerChoices.toArray(this.panel.ownerUsers);
  }
  
  public void runSwingUpdate()
  {
    // Attachments of a repeating item cannot be edited.
    if ((this.panel.taskItem != null) && (this.panel.taskItem.isRepeating())) {
      this.panel.attachmentPanel.setEditable(false, false);
    }
    // Must run before any of the components below are touched.
    this.panel.setupComponents();
    // A new task cannot be forwarded, and its linked-item panel shows only when a link record
    // exists.
    if (this.panel.newTask)
    {
      this.panel.forwardMenuItem.setEnabled(false);
      this.panel.openLinkedPanel.setVisible(this.panel.taskRecord != null);
    }
    else
    {
      this.panel.userName = this.panel.task.senderName;
      this.panel.ownerCombo.setEnabled(false);
      // Kept so the save can tell when the status changes to 1 during this edit.
      this.panel.statusAtOpen = this.panel.taskData.status;
      // 0x180 covers bits 0x100 and 0x80, which the save worker sets for link records of kind 100
      // and 3.
      if ((this.panel.taskData.bitFlags & 0x180) > 0) {
        this.panel.openLinkedPanel.setVisible(true);
      }
    }
    // The ticket panel is always created because the save worker calls it on every successful
    // save; the tab is added only for tickets.
    this.panel.ticketPanel = new TicketPanel(this.panel.userData, this.panel.application);
    if (((this.panel.taskData.bitFlags & 0x1) > 0) || ((this.panel.taskRecord != null) && ((this.panel.taskRecord.flags & 0x1) > 0)))
    {
      this.panel.tabbedPane.addTab(LocaleUtils.getString("Resources/LocaleInfo", "Ticket"), new ImageIcon(getClass().getResource("/Icons/Ticket16.png")), this.panel.ticketPanel);
      this.panel.ticketPanel.setTicketContext(this.panel.taskItem, this.panel.taskRecord);
    }
    this.panel.recipientList.setListData(this.userEntries.toArray());
    SwingPluggableExtensions.installExtensions(this.panel.recipientList);
    // When option bit 0x4 is clear, both message boxes start checked; when it is set, both start
    // unchecked.
    this.panel.assignedMessageBox.setSelected((this.panel.userData.taskOptionFlags & 0x4) == 0);
    this.panel.assignedMessageDetailsBox.setSelected((this.panel.userData.taskOptionFlags & 0x4) == 0);
    this.panel.ownerCombo.setModel(new ListComboModel(this.panel.ownerUsers, true));
    // Built here from the default flags that run decided.
    this.panel.alertModel = new TaskAlertModel(this.panel.useAlertDefaults, this.panel.reminder, true);
    this.panel.repeatModel = new TaskRepeatModel(this.panel.useRepeatDefaults, this.panel.recurrence, true);
    this.panel.tabbedPane.addTab(this.panel.localeStrings.getString("Alert"), new ImageIcon(getClass().getResource("/Icons/alarm.gif")), this.panel.alertModel);
    // Users not subscribed to "GOLD1" cannot change recipients.
    if (!this.panel.application.getUserPreferenceData().isSubscribedUser("GOLD1", false, null, null)) {
      this.panel.recipientList.setEnabled(false);
    }
    // The Repeat tab appears for a new task or for one the user owns. For another user's task, bit
    // 0x10 clear also disables the main fields, and a taskType above 1 hides the file-under panel.
    if ((this.panel.newTask) || (!this.panel.folderFilterDisabled))
    {
      this.panel.tabbedPane.addTab(this.panel.localeStrings.getString("Repeat"), new ImageIcon(getClass().getResource("/Icons/Repeat.png")), this.panel.repeatModel);
    }
    else
    {
      this.panel.allowModificationsBox.setVisible(false);
      if ((this.panel.taskData.bitFlags & 0x10) == 0)
      {
        this.panel.subjectField.setEnabled(false);
        this.panel.startDateField.setEnabled(false);
        this.panel.dueDateField.setEnabled(false);
        this.panel.noDueDateBox.setEnabled(false);
        this.panel.priorityCombo.setEnabled(false);
        this.panel.privateBox.setEnabled(false);
        this.panel.recipientList.setEnabled(false);
      }
      this.panel.folderCombo.setEnabled(false);
      this.panel.linkedContactsButton.setEnabled(false);
      if (this.panel.taskData.taskType > 1) {
        this.panel.fileUnderPanel.setVisible(false);
      }
    }
    this.panel.addChangeListeners();
    // Null slots are skipped; each panel is initialized before it is added as a tab.
    for (PluggablePanelInterface pluggablePanel : this.panel.pluggablePanels) {
      if (pluggablePanel != null)
      {
        pluggablePanel.initialize(this.panel.parentFrame, this.panel);
        String title = pluggablePanel.getTitle();
        this.panel.tabbedPane.addTab(title, null, pluggablePanel.getPanel());
      }
    }
    this.panel.loadFieldsFromModel();
    this.panel.linkedContacts = this.panel.initialContacts;
    this.panel.updateDueDateEnabled(this.panel.noDueDateBox.isSelected());
    DateFormat dateFormat = LocaleUtils.getDateFormat();
    // A missing date shows as empty text.
    this.panel.createdDateField.setText(this.panel.task.createdDate == null ? "" : dateFormat.format(this.panel.task.createdDate));
    this.panel.modifiedDateField.setText(this.panel.task.lastModifiedDate == null ? "" : dateFormat.format(this.panel.task.lastModifiedDate));
    this.panel.createdByField.setText(this.panel.userName);
    ((ResizableComboBox)this.panel.ownerCombo).setPopupWidth(250);
    ((ResizableComboBox)this.panel.folderCombo).setPopupWidth(250);
    // Both date fields take the start field's preferred width plus 5 pixels, so they line up.
    int i = this.panel.startDateField.getTextField().getPreferredSize().width + 5;
    this.panel.startDateField.getTextField().setWidth(i);
    this.panel.dueDateField.getTextField().setWidth(i);
    this.panel.parentInterface.setupWindowLocation(true, 0);
    this.panel.updateDueDateState();
    this.panel.updatePriorityDisplay();
    // The user's alert setting applies only to a new task; an existing task passes 0.
    this.panel.alertModel.applySettings(this.panel.newTask ? this.panel.userData.taskAlertEnabled : 0, this.panel.userData.alertLeadDays, this.panel.userData.alertLeadHours, this.panel.userData.taskAlertMinutes, this.panel.userData.alertSound, this.panel.userData.alertRepeat, this.panel.userData.alertInterval);
    ((SplitPaneLayout)this.panel.splitPanel).restoreLayout(this.panel.userData.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE), "TaskFileAttachmentSplitPane", this.panel.notesEditor, this.panel.attachmentPanel);
    // Size limits are set after the saved split layout is restored.
    this.panel.splitPanel.setMinimumSize(new Dimension(100, 150));
    this.panel.splitPanel.setPreferredSize(new Dimension(100, 150));
  }
}
