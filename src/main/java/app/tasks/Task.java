package app.tasks;

import app.task.TaskQuery;
import common.LinkCodes;
import common.schedule.RecurrenceRule;
import common.schedule.ReminderSettings;
import shared.fields.ContactLinks;
import common.items.FieldValue;
import common.items.TaskItem;

import com.uvc.core.AbstractApplication;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.cells.TaskListCell;
import com.uvc.services.MessengerModuleInterface.MessageFlags;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.TimeSpan;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * The task data structure
 */
public class Task implements Comparable {
	
	/** The application this task is part of */
	private final AbstractApplication application;

	/** The task data */
	public TaskData data;
	
	/** The reminder settings */
	public ReminderSettings reminder;
	
	/** The recurrence rule */
	public RecurrenceRule recurrence;
	
	/** The user whose task list holds this copy of the task, the owner's user code if none was loaded */
	public int holderUserCode;
	
	/** The sender name */
	public String senderName;
	
	/** The date this task was created */
	public Date createdDate;
	
	/** The date this task was last modified */
	public Date lastModifiedDate;
	
	/** The codes of recipients associated with this task */
	public ArrayList recipientCodes;

	/**
	 * Create a new task instance.
	 * @param application the application this task is part of
	 */
	public Task(AbstractApplication application) {
		this.application = application;
		data = new TaskData();
		recurrence = new RecurrenceRule();
		reminder = new ReminderSettings(true);
		recipientCodes = new ArrayList();
	}

	// --------------------------------------------------------------

	/**
	 * Determine if the action can be performed on this task.
	 * @param actionType the type of action to check
	 * @param currentDate the date compared against the due date for action 4
	 * @param currentDateMinus1 the date compared against the start date
	 * @param currentDatePlus1 the date compared against the due date for action 3
	 * @return true if the action can be performed
	 */
	public boolean canPerformAction(int actionType, Date currentDate, Date currentDateMinus1, Date currentDatePlus1) {

		// Action 1 is always allowed; 0 and 2 need a start date before the shifted current date or
		// none at all; 3 and 4 need a due date, so a task without one never qualifies for them.
		if ((actionType == 1) ||
			((actionType == 0) && 
					(data.status == 0) &&
					((data.startDate == null) || currentDateMinus1.after(data.startDate))) ||
			((actionType == 2) && 
					((data.status == 0) || (data.status == 2)) &&
					((data.startDate == null) || currentDateMinus1.after(data.startDate))) ||
			((actionType == 3) &&
					(data.status == 0) && (data.dueDate != null) &&
					(currentDatePlus1.after(data.dueDate))) ||
			((actionType == 4) &&
					(data.status == 0) && (data.dueDate != null) &&
					(currentDate.after(data.dueDate))) ||
			((actionType == 5) &&
					(data.status == 1)))
			return true;

		return false;
	}
	
	/**
	 * Load the task data.
	 * @param taskType the task type
	 * @param recurrentTaskType the recurrent task type
	 * @param taskCode the task code to load
	 * @param userCode the user code
	 * @return true if the task was loaded
	 */
	public boolean loadTask(int taskType, int recurrentTaskType, int taskCode, int userCode) {
		
		// Task type 2 maps to query mode 1 and every other type to mode 2; loadRecipients uses the
		// same mapping so both read the same task set.
		TaskQuery query = new TaskQuery(1,
				(taskType == 2) ? 1 : 2, 
				recurrentTaskType, 
				userCode, taskCode, application);
				
		boolean result = false;

		ResultSetInterface rs = query.execute();

		if (rs != null) {
			if (rs.moveNext()) {
				result = parseRecord(rs);
			}
			rs.close();
		}
		
		// The local cache is only consulted when the server query returned no row or the row
		// failed to parse.
		if (!result && application.getGlobalPool().isLocalCachingEnabled()) {
			rs = query.executeLocal();		
			
			if (rs != null) {
				if (rs.moveNext()) {
					result = parseRecord(rs);
				}
				rs.close();
			}
			
			// If no local data loaded then initialize strings
			if (!result) {
				// Strings are cleared only when both sources failed, so later code such as
				// compareTo and sendNotifications need not null-check them; without local caching
				// they keep their prior values.
				data.taskRecipients = data.subject = data.contactLinks = data.categoryLinks = "";
			}
		}
			
		return result;
	}

	/**
	 * Parse this task record from a resultset.
	 * @param rs the resultset
	 * @return true if the record was parsed
	 */
	public boolean parseRecord(ResultSetInterface rs) {
		// Columns are read strictly by position, so this order must match the select list built by
		// TaskQuery; inserting a column shifts every later read.
		try {
			int index = 0;
			data.code = (int) rs.getLong(index++);
			data.userCode = (int) rs.getLong(index++);
			data.parentCode = (int) rs.getLong(index++);
			data.taskType = (int) rs.getShort(index++);
			data.subject = rs.getStringNoNull(index++);
			data.startDate = rs.getDate(index++);
			data.dueDate = rs.getDate(index++);
			data.priority = (int) rs.getShort(index++);
			data.status = (int) rs.getShort(index++);
			data.notes = rs.getString(index++);
			data.accessType = (int) rs.getShort(index++);
			data.completedDate = rs.getDate(index++);
			data.completedPercentage = rs.getFloat(index++);
			data.totalWork = rs.getLong(index++);
			data.actualWork = rs.getLong(index++);
			data.taskRecipients = rs.getStringNoNull(index++);
			data.taskGroupCode = (int) rs.getLong(index++);
			data.categoryLinks = rs.getStringNoNull(index++);
			data.contactLinks = rs.getStringNoNull(index++);
			data.customFieldValues = rs.getString(index++);
			
			recurrence.id = (int) rs.getLong(index++);
			recurrence.type = (int) rs.getShort(index++);
			recurrence.interval = (int) rs.getShort(index++);
			recurrence.dayOfWeek = (int) rs.getShort(index++);
			recurrence.monthInterval = (int) rs.getShort(index++);
			recurrence.hasEndDate = rs.getBoolean(index++);
			recurrence.endDate = rs.getDate(index++);
			
			reminder.id = (int) rs.getLong(index++);
			reminder.duration = (int) rs.getShort(index++);
			reminder.reminderTime = rs.getUTCDate(index++);
			reminder.mobileEnabled = rs.getBoolean(index++);
			reminder.mobileNumber = rs.getString(index++);
			reminder.emailEnabled = rs.getBoolean(index++);
			reminder.emailAddress = rs.getString(index++);
			reminder.imEnabled = rs.getBoolean(index++);
			senderName = rs.getString(index++);
			
			holderUserCode = (int) rs.getLong(index++);
			// A zero code from the row falls back to the owner's user code.
			if (holderUserCode == 0)
				holderUserCode = data.userCode;
			
			createdDate = rs.getDate(index++);
			lastModifiedDate = rs.getDate(index++);
			
			// Convert server dates into local time
			createdDate = application.getGlobalPool().convertServerTimeToLocalTime(createdDate).getTime();
			lastModifiedDate = application.getGlobalPool().convertServerTimeToLocalTime(lastModifiedDate).getTime();
			
			data.onHoldUntilDate = rs.getDate(index++);
			data.bitFlags = (int) rs.getShort(index++);
			
			reminder.repeatCount = (int) rs.getShort(index++);
			reminder.repeatInterval = (int) rs.getShort(index++);
	
			return true;
		}
		catch (Throwable e) {
			UVCLogger.logException(e, "Task.parseSingleEntry: " + e, false);
		}
		
		return false;
	}

	/**
	 * Collect task details into the given task item.
	 * @param item the task item view that will receive the details
	 */
	public void collectDetails(TaskItem item) {
		// Collect task data into arraylist
		ArrayList details = new ArrayList();

		if (senderName != null)
			details.add(new FieldValue(2, senderName));

		// Reminder lines are shown only when a duration is set and a time exists; the medium text
		// may be empty if no channel is enabled.
		if ((reminder.duration > 0) && (reminder.reminderTime != null)) {
			details.add(new FieldValue(15, reminder.describe()));
			
			String medium = "";
			if (reminder.imEnabled)
				medium += LocaleUtils.getString("Resources/LocaleInfo", "UVC_Instant_Message") + ' ';
			if (reminder.mobileEnabled)
				medium += reminder.mobileNumber + LocaleUtils.getString("Resources/LocaleInfo", "(Mobile)") + ' ';
			if (reminder.emailEnabled)
				medium += reminder.emailAddress + LocaleUtils.getString("Resources/LocaleInfo", "(Email)") + ' ';
			
			details.add(new FieldValue(16, medium));
		}		
		
		if (recurrence.type > 0)
			details.add(new FieldValue(7, recurrence.describe()));
		
		// The end date is listed whenever hasEndDate is set, even when the frequency line above was
		// skipped.
		if (recurrence.hasEndDate)
			details.add(new FieldValue(8, recurrence.endDate));

		if ((data.notes != null) && (data.notes.length() > 0))
			 details.add(new FieldValue(1, data.notes));
		
		// Assign array to task item
		item.addFields(details);
	}
	
	/**
	 * Load the task recipients into the recipient code list.
	 * @param taskType the task type
	 * @param recurrentTaskType the recurrent task type
	 * @param taskCode the task code to load
	 * @param userCode the user code
	 */
	public void loadRecipients(int taskType, int recurrentTaskType, int taskCode, int userCode) {
		TaskQuery query = new TaskQuery(4,
			(taskType == 2) ? 1 : 2, 
			recurrentTaskType, userCode, taskCode, application);
				
		ResultSetInterface rs = query.execute();

		if (rs != null) {
			while(rs.moveNext()) {
				try {
					int code = (int) rs.getLong(0);
					recipientCodes.add(Integer.valueOf(code));
				}
				catch (Throwable e) {
					UVCLogger.logException(e, "SelectTaskRecipients: " + e, false);
				}
			}
			rs.close();
		}
	}

	// --------------------------------------------------------------

	/**
	 * Get a list of additional users who received the task.
	 * @param contacts all the available contacts
	 * @return a list of additional recipients (empty if none)
	 */
	public UserInfoData[] getOtherUsers(TaskListCell[] contacts) {
		// Only the ticked contacts other than the task owner are other users.
		if (contacts.length == 0)
			return new UserInfoData[0];

		// Determine users not matching owner of task
		ArrayList otherUsers = new ArrayList(contacts.length);
		for (int i = 0; i < contacts.length; ++i) {
			TaskListCell contact = contacts[i];
			UserInfoData userInfo = (UserInfoData) contact.getUserInfo();
			if (contact.isChecked() && (userInfo.getUserCode() != data.userCode))
				otherUsers.add(userInfo);
		}
		
		return (UserInfoData[]) otherUsers.toArray(new UserInfoData[otherUsers.size()]);
	}
	
	/**
	 * Get the recipient codes as text.
	 * @param contacts all the available contacts
	 * @return the code as text
	 */
	public String getRecipientCodesText(TaskListCell[] contacts) {
		UserInfoData[] otherUsers = getOtherUsers(contacts);
		
		// If no other users need processing then return a value
		// that will not cause a change to the task recipients
		if (otherUsers.length == 0)
			return recipientCodes.isEmpty() ? null : "";

		// Determine if no changes were made
		if (otherUsers.length == recipientCodes.size()) {
			// If every stored code is the owner's, this stays false and the list is rebuilt.
			boolean noChanges = false;
			
			for (Iterator userEnum = recipientCodes.iterator(); userEnum.hasNext(); ) {
				int userCode = ((Integer) userEnum.next()).intValue();
				if (userCode == data.userCode)
					continue;
				
				// Determine if this user code is in the recipients list
				noChanges = false;
				for (int i = 0; i < otherUsers.length; ++i)
					if (otherUsers[i].getUserCode() == userCode) {
						noChanges = true;
						break;
					}
				
				if (!noChanges)
					break;
			}
			
			// If no changes were made then indicate no change
			if (noChanges)
				return null;
		}		
		
		// Build the codes as strings
		StringBuilder recipientCodes = new StringBuilder();
		// Codes are joined with commas, for example 12,34,57.
		for (int i = 0; i < otherUsers.length; ++i) {
			UserInfoData userInfo = otherUsers[i];
			if (recipientCodes.length() > 0)
				recipientCodes.append(',');
			recipientCodes.append(userInfo.getUserCode());
		}
		
		return recipientCodes.toString();
	}

	/**
	 * Get the recipient names as text.
	 * @param notifyWithChanges notification message if changes are made
	 * @param contacts all the available contacts
	 * @return the names as text
	 */
	public String getRecipientNamesText(String notifyWithChanges, TaskListCell[] contacts) {
		UserInfoData[] otherUsers = getOtherUsers(contacts);

		// Build the names as strings
		if (otherUsers.length > 0) {
			StringBuilder notes = new StringBuilder();
			for (int i = 0; i < otherUsers.length; ++i) {
				UserInfoData userInfo = otherUsers[i];
				if (notes.length() > 0)
					notes.append(';');
				notes.append(userInfo.getFullName());
			}
	
			// Insert message into begin of notes
			notes.insert(0, '\r').insert(0, notifyWithChanges);
	
			// Append separator at end of notes
			notes.append('\r');
	
			// Limit the notes to 4000 characters
			if (notes.length() > 4000)
				notes.delete(4000, notes.length());		
			
			return notes.toString();
		}
		
		return "";
	}
	
	/**
	 * Get user codes that have been removed from the recipients.
	 * @param contacts all available contacts
	 * @return the removed user codes (empty if none)
	 */
	public ArrayList getRemovedRecipientCodes(TaskListCell[] contacts) {
		ArrayList removedUsers = new ArrayList();
		UserInfoData[] otherUsers = getOtherUsers(contacts);
		
		// Collect recipient codes that are no longer in the list
		for (Iterator userEnum = recipientCodes.iterator(); userEnum.hasNext(); ) {
			int userCode = ((Integer) userEnum.next()).intValue();
			
			// Determine if this user code is still in the recipients list
			boolean stillExists = false;
			for (int i = 0; i < otherUsers.length; ++i)
				if (otherUsers[i].getUserCode() == userCode) {
					stillExists = true;
					break;
				}
			
			if (!stillExists)
				removedUsers.add(Integer.valueOf(userCode));
		}		
		
		return removedUsers;
	}
	
	/**
	 * Get a list of newly added recipients.
	 * @param contacts all available contacts
	 * @return a list of added recipients (empty if none)
	 */
	public ArrayList getNewRecipients(TaskListCell[] contacts) {
		ArrayList newRecipients = new ArrayList();
		UserInfoData[] otherUsers = getOtherUsers(contacts);

		for (int i = 0; i < otherUsers.length; ++i) {
			UserInfoData userInfo = otherUsers[i];
			
			// Determine if this user receives this task already
			boolean isNew = true;
			for (Iterator userEnum = recipientCodes.iterator(); userEnum.hasNext(); ) {
				int userCode = ((Integer) userEnum.next()).intValue();
				if (userInfo.getUserCode() == userCode) {
					isNew = false;
					break;
				}
			}
			
			if (isNew)
				newRecipients.add(userInfo);
		}	
		
		return newRecipients;
	}
	
	/**
	 * Get the user codes of the newly added recipients.
	 * @param contacts all available contacts
	 * @return the codes (Integer) of the recipients not in recipientCodes (empty if none)
	 */
	public ArrayList collectUserCodes(TaskListCell[] contacts) {
		ArrayList codes = new ArrayList();
		for (Iterator iterator = getNewRecipients(contacts).iterator(); iterator.hasNext(); )
			codes.add(Integer.valueOf(((UserInfoData) iterator.next()).getUserCode()));
		return codes;
	}

	/**
	 * Send notifications to new recipients, and a copy to the task owner if requested.
	 * @param contacts all available contacts
	 * @param messageCopy whether to send a copy to the task owner
	 * @param account the application used to send the messages
	 */
	public void sendNotifications(TaskListCell[] contacts, boolean messageCopy, AbstractApplication account) {
		// The header is a tab-separated record ending in CR, carrying owner, task group and task
		// code ahead of the readable text.
		String str = "V2\t1\t2\t" + data.userCode + '\t' + data.taskGroupCode + '\t' + data.code + "\t0\r";
		String message, subject;
		
		// Task types below 5 take their text from the task resources, the rest from the project
		// resources.
		if (data.taskType < 5) {
			str += LocaleUtils.getString("Resources/Task/LocaleInfo", "You_have_been_assigned_a_new_task_from") + ' ' + senderName;
			subject = LocaleUtils.getString("Resources/Task/LocaleInfo", "NewTaskNotification");
		}
		else {
			str += LocaleUtils.getString("Resources/Project/LocaleInfo", "You_have_been_assigned_a_new_task_from") + ' ' + senderName;
			subject = LocaleUtils.getString("Resources/Project/LocaleInfo", "New_Task");
		}
		
		message = str + ".\n" + data.subject;

		if (data.contactLinks != null && data.contactLinks.length() > 0)
			message += " (" + ContactLinks.toDisplayText(data.contactLinks) + ")";

		message += " - " + LocaleUtils.getString("Resources/Task/LocaleInfo", "Please_go_to_your_task_module_to_get_additional_details.");
		
		// Only recipients not already in recipientCodes are notified, so loadRecipients must run
		// first or everyone is treated as new.
		Iterator iterator = getNewRecipients(contacts).iterator();
		while (iterator.hasNext()) {
			UserInfoData info = (UserInfoData) iterator.next();
			
			account.getMessengerModule().sendMessageCmd(info.getUserCode(), 120, 
				MessageFlags.SAVEMESSAGE, MessageStatus.DEFAULT, subject, message, null, 0, true);
		}

		if (messageCopy)
			account.getMessengerModule().sendMessageCmd(data.userCode, 120, 
				MessageFlags.SAVEMESSAGE, MessageStatus.DEFAULT, subject, message, null, 0, true);
	}	

	// --------------------------------------------------------------

	/**
	 * Move the start and due date of this task to the next recurrence.
	 * @return true if this record was rolled forwarded
	 */
	public boolean rollForward() {
		// The due date and reminder move by the same whole-day count as the start date, for
		// example a start moved 7 days shifts a due date of the 3rd to the 10th.
		GregorianCalendar c = new GregorianCalendar();
		Date nextDate = recurrence.nextDate(data.startDate);
		int diffDays = TimeSpan.daysBetween(data.startDate, nextDate);

		// A zero-day step would repeat the same instance, and a step past the end date ends the
		// series; both leave the task untouched.
		if ((diffDays == 0) || 
			(recurrence.hasEndDate && nextDate.after(recurrence.endDate)))
			return false;
		
		data.startDate = nextDate;

		if (data.dueDate != null) {
			c.setTime(data.dueDate);
			c.add(Calendar.DAY_OF_MONTH, diffDays);
			data.dueDate = c.getTime();
		}

		if (reminder.reminderTime != null) {
			c.setTime(reminder.reminderTime);
			c.add(Calendar.DAY_OF_MONTH, diffDays);
			reminder.reminderTime = c.getTime();
		}
		
		// Reset code and status for the new instance
		int oldTaskCode = data.code;
		data.code = 0;
		data.status = 0;
		data.completedDate = null;
		data.completedPercentage = 0.0f;
		
		// Keep the recurrence values to restore them after saving
		int frequency = recurrence.type;
		int recurrenceCode = recurrence.id;
		recurrence.id = 0;
		recurrence.type = 0;
		reminder.id = 0;
		
		// Fix user codes
		data.lastModifiedUserCode = application.getGlobalPool().getUserIDCode();
		data.contactLinkCodes = LinkCodes.toCodeString(LinkCodes.toContacts(data.contactLinks), true);
		if (recipientCodes != null && recipientCodes.size() > 0) {
			data.taskRecipientCodes = "";
			for (Iterator iterator = recipientCodes.iterator(); iterator.hasNext(); ) {
				int recipientCode = ((Integer) iterator.next()).intValue();

				if (data.taskRecipientCodes.length() > 0)
					data.taskRecipientCodes += ',';
				data.taskRecipientCodes += recipientCode;
			}
		}
		
		// Success is judged by data.code becoming non-zero, which relies on saveTask assigning the
		// new code; if updateRecurrence fails the recurrence type and id stay zero.
		if (TaskQuery.saveTask(application.getGlobalPool(), this, true, data.userCode, true)) {
			lastModifiedDate = Calendar.getInstance().getTime();
			if (TaskQuery.updateRecurrence(application.getGlobalPool(), data.code, data.userCode, recurrenceCode)) {
				recurrence.type = frequency;
				recurrence.id = recurrenceCode;
				// Close the previous task instance
				TaskQuery.closeTaskInstance(application.getGlobalPool(), this, oldTaskCode);
			}
		}

		return (data.code != 0);
	}

	// --------------------------------------------------------------

	/**
	 * Compare the start date, priority and subject of this item against another.
	 * @param obj the other object
	 */
	@Override
	public int compareTo(Object obj) {
		Task task = (Task) obj;
		
		// Compare the two dates to see which task is most relevant
		GregorianCalendar thisDate = new GregorianCalendar(1970, 1, 1);
		if (data.startDate != null) thisDate.setTime(data.startDate);
		GregorianCalendar testDate = new GregorianCalendar(1970, 1, 1);
		if (task.data.startDate != null) testDate.setTime(task.data.startDate);
		
		// Compare the two priorities
		if (thisDate.equals(testDate)) {
			if (data.priority > task.data.priority)
				return 1;
			else if (data.priority == task.data.priority)
				return data.subject.compareTo(task.data.subject);
			else
				return -1;
		}
		
		// Otherwise return the greater of the two dates
		return ((thisDate.after(testDate)) ? 1 : -1);
	}
}
