/*
 * Saves the edited task in the background, then on the Swing thread closes the window, notifies
 * users and updates the task list. run writes the task, ticket, pluggable panels, attachments and
 * link record, and sets handler.saved. runSwingUpdate always hides the glass pane. It runs the
 * follow-up steps only when saved is true; otherwise it shows an error unless run turned errors
 * off. Both steps read and change the handler's shared panel.
 */
package app.task;

import common.items.TaskItem;
import com.uvc.data.ModuleItemData;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.cells.TaskListCell;
import com.uvc.ui.lists.CheckableList;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import app.task.TaskQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.JComponent;

class TaskSaveWorker
  implements BackgroundTask
{
  /**
   * Turned off only when the first attachment check fails; in that case no dialog is shown.
   */
  private boolean showErrors;
  /**
   * Null means the generic "Add/Update_Failed" text is shown.
   */
  private String errorMessage;
  final JComponent glassPane;
  final int actionType;
  final TaskActionHandler handler;
  
  TaskSaveWorker(TaskActionHandler handler, JComponent glassPane, int actionType)
  {
    super();
    this.handler = handler;
    this.glassPane = glassPane;
    this.actionType = actionType;
    this.showErrors = true;
    this.errorMessage = null;
  }
  
  public void run()
  {
    // If the attachment check fails, the worker stops quietly and shows no error dialog.
    if (!this.handler.panel.attachmentPanel.saveNotes(false))
    {
      this.showErrors = false;
      this.handler.dialogHelper.hideProgress();
      return;
    }
    // A new task needs free space. The specific message is set only while connected; when
    // disconnected, errorMessage stays null and the generic failure text is shown.
    if ((this.handler.panel.newTask) && (!this.handler.panel.application.getUserPreferenceData().checkAvailableSpace(6, this.handler.panel.taskData.userCode, true, false)))
    {
      if (!this.handler.panel.globalPool.isDisconnected()) {
        this.errorMessage = this.handler.panel.mainLocaleStrings.getString("AccountMaintenaceAvailableResourceWarning");
      }
      this.handler.dialogHelper.hideProgress();
      return;
    }
    // The current user is recorded as last modifier before the write.
    this.handler.panel.taskData.lastModifiedUserCode = this.handler.panel.globalPool.getUserIDCode();
    // The link record's kind adds one flag: 100 sets 0x100, 1 sets 0x20 and 3 sets 0x80; any other
    // kind adds none. Bits already set are kept.
    if (this.handler.panel.taskRecord != null)
    {
      if (this.handler.panel.taskRecord.kind == 100) {
        this.handler.panel.taskData.bitFlags |= 0x100;
      }
      if (this.handler.panel.taskRecord.kind == 1) {
        this.handler.panel.taskData.bitFlags |= 0x20;
      }
      if (this.handler.panel.taskRecord.kind == 3) {
        this.handler.panel.taskData.bitFlags |= 0x80;
      }
    }
    Iterator panelIterator;
    PluggablePanelInterface pluggablePanel;
    // The task is stored under the item's user when it belongs to another user, and otherwise
    // under the task's user. If the save fails, saved stays false and only the progress is hidden.
    if (TaskQuery.saveTask(this.handler.panel.globalPool, this.handler.panel.task, this.handler.panel.newTask, this.handler.panel.folderFilterDisabled ? this.handler.panel.taskItem.userCode : this.handler.panel.taskData.userCode, false))
    {
      if (this.handler.panel.newTask)
      {
        this.handler.panel.task.senderName = this.handler.panel.userName;
        // The created date takes lastModifiedDate before the next line replaces it with the
        // current time, so this order matters.
        this.handler.panel.task.createdDate = this.handler.panel.task.lastModifiedDate;
      }
      this.handler.panel.task.lastModifiedDate = Calendar.getInstance().getTime();
      if (this.handler.panel.newTask) {
        this.handler.panel.task.holderUserCode = this.handler.panel.taskData.userCode;
      }
      // 0x1000 is set while the task has attachments
      this.handler.panel.taskData.bitFlags &= 0xFFFFEFFF;
      // The bit is cleared and then set again from the note count. Example: flags 0x1001 with no
      // notes become 0x0001; with 2 notes they stay 0x1001, since 4096 is 0x1000.
      this.handler.panel.taskData.bitFlags |= this.handler.panel.attachmentPanel.getNoteCount() > 0 ? 4096 : 0;
      // Rebuilt in mode 2 from the saved task; a ticket whose low three status bits equal 1
      // switches to mode 1, the same rule the loader applies.
      this.handler.panel.taskItem = new TaskItem(this.handler.panel.task, 2);
      if (((this.handler.panel.userData.ticketsEnabled) || ((this.handler.panel.taskData.bitFlags & 0x1) > 0)) && ((this.handler.panel.taskItem.status & 0x7) == 1)) {
        this.handler.panel.taskItem.mode = 1;
      }
      // An item for another user's task gets owner code 0.
      if (this.handler.panel.folderFilterDisabled) {
        this.handler.panel.taskItem.ownerCode = 0;
      }
      this.handler.panel.ticketPanel.saveTicket(true);
      
      panelIterator = java.util.Arrays.asList(this.handler.panel.pluggablePanels).iterator();
      while (panelIterator.hasNext())
      {
        pluggablePanel = (PluggablePanelInterface)panelIterator.next();
        if (pluggablePanel != null) {
          pluggablePanel.doOk(true);
        }
      }
      // Attachments are saved against the code the task has after saving, which a new task only gets at
      // this point.
      this.handler.panel.attachmentPanel.setTaskCode(this.handler.panel.taskData.code);
      // Called with true now that the task has a code; the first call, with false, only checked
      // that the notes could be saved.
      this.handler.panel.attachmentPanel.saveNotes(true);
      if (this.handler.panel.taskRecord != null)
      {
        // The link record takes the task's code and user after saving, then is written; for
        // tickets the mapping is updated to point at the task too.
        this.handler.panel.taskRecord.taskCode = this.handler.panel.taskData.code;
        this.handler.panel.taskRecord.userCode = this.handler.panel.taskData.userCode;
        TaskQuery.saveRecord(this.handler.panel.globalPool, 0, this.handler.panel.taskRecord);
        if ((this.handler.panel.taskData.bitFlags & 0x1) > 0) {
          this.handler.panel.ticketPanel.updateMapping(this.handler.panel.taskData.userCode, 2, this.handler.panel.taskData.code, 0, 0);
        }
      }
      this.handler.saved = true;
    }
    // Reached on each path that returns or completes, so progress is always hidden.
    this.handler.dialogHelper.hideProgress();
  }
  
  public void runSwingUpdate()
  {
    this.glassPane.setVisible(false);
    // Nothing below runs when the save did not complete.
    if (!this.handler.saved)
    {
      if (this.showErrors)
      {
        if (this.errorMessage == null) {
          this.errorMessage = this.handler.panel.mainLocaleStrings.getString("Add/Update_Failed");
        }
        DialogUtils.showMessage(this.handler.panel, this.errorMessage, this.handler.panel.mainLocaleStrings.getString("Error"), 0, true);
      }
      return;
    }
    // Actions 1, 4, 5, 6 and 7 close the window; action 0 keeps it open unless the next check
    // closes it.
    if ((this.actionType == 1) || (this.actionType == 4) || (this.actionType == 5) || (this.actionType == 6) || (this.actionType == 7)) {
      this.handler.panel.parentInterface.doClose(false);
    }
    // The window also closes when default alert or repeat settings were applied and ended up
    // non-zero.
    if (((this.handler.panel.useAlertDefaults) && (this.handler.panel.reminder.duration > 0)) || ((this.handler.panel.useRepeatDefaults) && (this.handler.panel.recurrence.type > 0))) {
      this.handler.panel.parentInterface.doClose(false);
    }
    if (this.handler.panel.saveRunnable != null)
    {
      this.handler.panel.saveRunnable.setSavedModuleItemData(new ModuleItemData(this.handler.panel.taskItem.getUserCode(), this.handler.panel.taskItem.getOwnerCode(), this.handler.panel.taskItem.getFolderCode(), this.handler.panel.taskItem.getItemCode(), 0), this.handler.panel.taskItem);
      this.handler.panel.saveRunnable.run();
    }
    // Read once and used for both the recipient copies and the notifications.
    TaskListCell[] selectedCells = ((CheckableList)this.handler.panel.recipientList).getSelectedCells();
    // For an existing task with recipients, each collected user gets a copy built with that user
    // as holder and empty categories, which is added to the list and sent as update type 6.
    if ((this.handler.panel.taskData.taskRecipientCodes != null) && (!this.handler.panel.newTask))
    {
      ArrayList newUserCodes = this.handler.panel.task.collectUserCodes(selectedCells);
      int ownUserCode = this.handler.panel.task.holderUserCode;
      
      Iterator codeIterator = newUserCodes.iterator();
      while (codeIterator.hasNext())
      {
        int userCode = ((Integer)codeIterator.next()).intValue();
        this.handler.panel.task.holderUserCode = userCode;
        TaskItem userCopy = new TaskItem(this.handler.panel.task, 2);
        userCopy.categories = "";
        this.handler.panel.taskActions.addItem(userCopy);
        this.handler.panel.taskActions.sendTaskUpdate(6, new TaskItem[] { userCopy }, null, 1);
      }
      // Each copy is built for its user; the task's own user comes back for what follows.
      this.handler.panel.task.holderUserCode = ownUserCode;
    }
    // An owner copy goes only with a new task assigned to someone other than the current user, and
    // only when its box is checked.
    boolean sendOwnerCopy = (this.handler.panel.newTask) && (this.handler.panel.taskData.userCode != this.handler.panel.globalPool.getUserIDCode()) && (this.handler.panel.assignedMessageBox.isSelected());
    if (((this.handler.panel.taskData.taskRecipientCodes != null) && (this.handler.panel.assignedMessageDetailsBox.isSelected())) || (sendOwnerCopy)) {
      this.handler.panel.task.sendNotifications(selectedCells, sendOwnerCopy, this.handler.panel.application);
    }
    if ((!this.handler.panel.newTask) && (this.handler.panel.folderFilterDisabled)) {
      // The first argument is true only when the status moved to 1 from another value during this
      // edit.
      this.handler.panel.taskActions.notifyAssignedTask((this.handler.panel.statusAtOpen != 1) && (this.handler.panel.taskData.status == 1), this.handler.panel.taskItem, this.handler.panel.taskData.userCode);
    }
    if (((this.handler.panel.taskData.bitFlags & 0x1) > 0) && (this.handler.panel.taskData.status == 1)) {
      // A ticket whose status is 1 is closed.
      this.handler.panel.taskActions.closeTicket(this.handler.panel.taskItem);
    }
    // A repeating existing task that just moved to status 1 is rolled forward. taskItem was built
    // before the roll and keeps the completed state, saved as existing with last modifier 0.
    // nextItem is built after the roll and is saved as a new entry.
    if ((!this.handler.panel.newTask) && (this.handler.panel.recurrence.type > 0) && (this.handler.panel.statusAtOpen != 1) && (this.handler.panel.taskData.status == 1) && (this.handler.panel.task.rollForward()))
    {
      TaskItem nextItem = new TaskItem(this.handler.panel.task, 2);
      this.handler.panel.taskItem.lastModifiedUserCode = 0;
      this.handler.panel.taskActions.saveTask(this.handler.panel.taskItem, false, false);
      this.handler.panel.taskActions.saveTask(nextItem, true, true);
      DialogUtils.showMessage(this.handler.panel.taskActions, LocaleUtils.getString("Resources/Task/LocaleInfo", "RepeatTaskCompletedInfo"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
    }
    else
    {
      this.handler.panel.taskActions.saveTask(this.handler.panel.taskItem, this.handler.panel.newTask, true);
    }
    // A new task saved outside the folders being shown triggers a warning naming the folder (%2)
    // and the owner (%1).
    if ((this.handler.panel.newTask) && (!this.handler.panel.taskActions.isTaskFolder(this.handler.panel.taskItem.getUserCode(), this.handler.panel.taskItem.getFolderCode())))
    {
      String warning = StringUtils.replace(LocaleUtils.getString("Resources/LocaleInfo", "NewEntryAddedToNonSelectedFolderWarning"), "%2", this.handler.panel.folderCombo.getSelectedItem().toString());
      
      warning = StringUtils.replace(warning, "%1", this.handler.panel.ownerCombo.getSelectedItem().toString());
      
      DialogUtils.showMessage(DialogUtils.getFrameForComponent(this.handler.panel.taskActions), warning, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
    }
    // Actions 4 to 7 also open a follow-up for the same action type.
    if ((this.actionType == 4) || (this.actionType == 5) || (this.actionType == 6) || (this.actionType == 7)) {
      this.handler.panel.openFollowUp(this.actionType);
    }
    // Cleared so a later save from this panel treats the task as existing and unchanged.
    this.handler.panel.newTask = false;
    this.handler.panel.dirty = false;
  }
}
