package common.items;

import app.tasks.Task;
import app.tasks.TaskData;
import common.item.BaseItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import com.uvc.data.GroupFolderData;

/**
 * One task as the lists, tables, renderers and print panels show it: a copy of the columns of a
 * loaded Task (row T). The detail lines (FieldValue: 1 notes, 2 sender, 7 recurrence,
 * 8 recurrence end, 15/16 reminder) come later, when Task.collectDetails adds them (isLoaded).
 */
public class TaskItem extends BaseItem {
    public int taskType;
    public int priority;
    public int status;
    public int accessType;
    public int totalWork;
    public int actualWork;
    public float percentComplete;
    public String categories = "";
    public String contactLinks = "";
    public String contactLinkCodes = "";
    public String recipients = "";
    public String recipientCodes = "";
    public String customFields;
    /** 1 when the task has a reminder. */
    public int alert;
    /** The recurrence type, 0 when the task does not repeat. */
    public int repeat;
    public int pendingCount;
    public int sortKey;
    public int reserved;
    public int lastModifiedUserCode;
    public String globalId = "";
    private Date completedDate;
    private Date onHoldUntil;
    private Date lastModified;
    private Date changeTime;
    private List<FieldValue> fields;

    /**
     * @param task a loaded task
     * @param mode the access the user has to it (low nibble 1 read-only, 2 full)
     */
    public TaskItem(Task task, int mode) {
        TaskData data = task.data;
        this.mode = mode;
        itemCode = data.code;
        ownerCode = data.userCode;
        // A nonzero holder replaces the user, while ownerCode stays the stored user.
        userCode = task.holderUserCode != 0 ? task.holderUserCode : data.userCode;
        folderCode = data.taskGroupCode;
        parentCode = data.parentCode;
        taskType = data.taskType;
        // Task types 5 and above become record type 5, which isInFolder keeps to project folders;
        // all others become 2.
        typeCode = data.taskType >= 5 ? 5 : 2;
        subject = data.subject == null ? "" : data.subject;
        // The task's own dates; a task stored without a start date shows the date it was created.
        startDate = data.startDate != null ? data.startDate : task.createdDate;
        dueDate = data.dueDate;
        priority = data.priority;
        status = data.status;
        accessType = data.accessType;
        completedDate = data.completedDate;
        percentComplete = data.completedPercentage;
        totalWork = data.totalWork;
        actualWork = data.actualWork;
        categories = nz(data.categoryLinks);
        contactLinks = nz(data.contactLinks);
        contactLinkCodes = nz(data.contactLinkCodes);
        recipients = nz(data.taskRecipients);
        // null codes (a save that left the recipients alone) keep those the task was loaded with
        recipientCodes = data.taskRecipientCodes != null ? data.taskRecipientCodes
            : (String) task.recipientCodes.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(","));
        customFields = data.customFieldValues;
        onHoldUntil = data.onHoldUntilDate;
        flags = data.bitFlags;
        // The same rule as ReminderSettings: a reminder counts only with a duration above 0.
        alert = (task.reminder != null && task.reminder.duration > 0) ? 1 : 0;
        repeat = task.recurrence != null ? task.recurrence.type : 0;
    }

    /**
     * An item known only by its keys (a new task has code 0), to be loaded later.
     */
    public TaskItem(int code, int ownerCode, int mode, int type, int folderCode) {
        this.itemCode = code;
        this.ownerCode = ownerCode;
        this.userCode = ownerCode;
        this.mode = mode;
        // Only type 5 is kept; any other type gives record type 2 and task type 0.
        this.typeCode = type == 5 ? 5 : 2;
        this.taskType = type == 5 ? 5 : 0;
        this.folderCode = folderCode;
        this.priority = 1;
    }

    /**
     * The copy gets its own detail list but shares the FieldValue objects, so setValue on a line
     * shows in both items.
     */
    public TaskItem(TaskItem other) {
        itemCode = other.itemCode;
        userCode = other.userCode;
        ownerCode = other.ownerCode;
        folderCode = other.folderCode;
        parentCode = other.parentCode;
        typeCode = other.typeCode;
        flags = other.flags;
        subject = other.subject;
        startDate = other.startDate;
        dueDate = other.dueDate;
        mode = other.mode;
        taskType = other.taskType;
        priority = other.priority;
        status = other.status;
        accessType = other.accessType;
        totalWork = other.totalWork;
        actualWork = other.actualWork;
        percentComplete = other.percentComplete;
        categories = other.categories;
        contactLinks = other.contactLinks;
        contactLinkCodes = other.contactLinkCodes;
        recipients = other.recipients;
        recipientCodes = other.recipientCodes;
        customFields = other.customFields;
        alert = other.alert;
        repeat = other.repeat;
        sortKey = other.sortKey;
        globalId = other.globalId;
        completedDate = other.completedDate;
        onHoldUntil = other.onHoldUntil;
        lastModified = other.lastModified;
        // An unloaded item stays unloaded in the copy (fields null, isLoaded false).
        if (other.fields != null) {
            fields = new ArrayList<FieldValue>(other.fields);
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    @Override
    public boolean hasAlerts() {
        return alert > 0;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Date date) {
        completedDate = date;
    }

    public Date getOnHoldUntil() {
        return onHoldUntil;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date date) {
        lastModified = date;
    }

    /** When this view last changed the item (the dashboard keeps recent changes visible). */
    public Date getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(Date date) {
        changeTime = date;
    }

    public float getPercentComplete() {
        return percentComplete;
    }

    public String getCategories() {
        return categories;
    }

    /** The encoded contact links (see LinkCodes). */
    public String getContactLinks() {
        return contactLinks;
    }

    /** The linked contacts' names, "; " between them. */
    public String getContactNames() {
        return shared.fields.ContactLinks.toDisplayText(contactLinks);
    }

    /** The linked contacts' codes, comma separated. */
    public String getContactCodes() {
        return contactLinkCodes;
    }

    /** The assignees' names as stored with the task, ';' between them. */
    public String getRecipients() {
        return recipients;
    }

    /** The assignees' names, "; " between them. */
    public String getRecipientNames() {
        StringBuilder text = new StringBuilder();
        // Splits on ';' or a carriage return and drops blank names, e.g. "Ann;\rBob; " gives "Ann;
        // Bob".
        for (String name : recipients.split("[;\r]")) {
            if (name.trim().length() > 0) {
                text.append(text.length() > 0 ? "; " : "").append(name.trim());
            }
        }
        return text.toString();
    }

    /** The assignees' user codes, comma separated. */
    public String getRecipientCodes() {
        return recipientCodes;
    }

    /** The custom field values (XML UVCFields1.0), or null. */
    public String getCustomFields() {
        return customFields;
    }

    public boolean isPrivate() {
        // Bit 0 of accessType.
        return (accessType & 1) != 0;
    }

    public boolean isClosed() {
        return status == 1;
    }

    /** Statuses 5 and 6 are special tasks kept outside the folders. */
    public boolean isFolderless() {
        return status == 5 || status == 6;
    }

    public boolean isRepeating() {
        return repeat > 0;
    }

    public boolean hasAttachments() {
        // Bit 0x1000 of the flags.
        return (flags & 0x1000) != 0;
    }

    /** Not completed, and due before today. */
    public boolean isOverdue() {
        // today() is local midnight, so a task due earlier today is not overdue.
        return status != 1 && dueDate != null && dueDate.before(today());
    }

    /** True when the start (or due) date has no time of day. */
    public boolean isAllDay(boolean start) {
        Date date = start ? startDate : dueDate;
        if (date == null) {
            return false;
        }
        // Read in the default time zone, as getTimeZone states.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
    }

    /**
     * The assignees whose completion the task waits for (its recipients), "" when it is assigned
     * to nobody: the dashboard's "Assigned Owner" choice shows or hides the user's own tasks that
     * have some, as the module's checkbox of that name does.
     */
    public String getCompletionText() {
        return recipients;
    }

    /**
     * The list filters: 0 active (not completed and not on hold), 1 all, 2 active and on hold,
     * 3 due in the next 7 days, 4 overdue, 5 completed. today is midnight of the current day.
     */
    public boolean matchesFilter(int filter, Date today) {
        boolean open = status != 1;
        switch (filter) {
        case 0:
            // A hold ending today or earlier no longer hides the task.
            return open && (onHoldUntil == null || !onHoldUntil.after(today));
        case 1:
            return true;
        case 2:
            return open;
        case 3:
            if (!open || dueDate == null) {
                return false;
            }
            // The window runs from today through six more days, e.g. today Monday midnight
            // includes dues up to just before next Monday midnight.
            Calendar end = Calendar.getInstance();
            end.setTime(today);
            end.add(Calendar.DAY_OF_MONTH, 7);
            return !dueDate.before(today) && dueDate.before(end.getTime());
        case 4:
            // Uses the given today, not today(), so the caller decides where the day starts.
            return open && dueDate != null && dueDate.before(today);
        case 5:
            return !open;
        default:
            // Unknown filter values let every item through.
            return true;
        }
    }

    /** The size the task takes in the user's storage quota, in bytes. */
    public int getDataSize() {
        // A fixed 256 plus two bytes per character, e.g. a 10-character subject with everything
        // else empty gives 276.
        int size = 256 + 2 * (subject.length() + categories.length() + contactLinks.length() + recipients.length());
        FieldValue notes = getField(1);
        // The notes count only once the details are loaded.
        if (notes != null) {
            size += 2 * notes.toString().length();
        }
        if (customFields != null) {
            size += 2 * customFields.length();
        }
        return size;
    }

    /** The detail line with this id, or null. */
    public FieldValue getField(int id) {
        if (fields != null) {
            // Linear search returning the first match; addFields keeps ids unique.
            for (FieldValue field : fields) {
                if (field.getId() == id) {
                    return field;
                }
            }
        }
        return null;
    }

    /** The notes (detail line 1) as text, or null while the details are not loaded. */
    public String getNotes() {
        FieldValue notes = getField(1);
        return notes == null ? null : notes.toString();
    }

    /** Whether the detail lines (Task.collectDetails) were added. */
    public boolean isLoaded() {
        return fields != null;
    }

    /** Adds detail lines; a line with the id of an existing one replaces it. */
    public void addFields(Collection<? extends FieldValue> values) {
        if (fields == null) {
            // Created even for an empty collection, so isLoaded turns true after any call.
            fields = new ArrayList<FieldValue>();
        }
        for (FieldValue value : values) {
            FieldValue old = getField(value.getId());
            if (old != null) {
                // The replacing line goes to the end of the list, not into the old line's place.
                fields.remove(old);
            }
            fields.add(value);
        }
    }

    public void addField(int id, String value) {
        List<FieldValue> one = new ArrayList<FieldValue>();
        one.add(new FieldValue(id, value));
        addFields(one);
    }

    /** Whether the item is stored in the folder (same user, folder code and record type). */
    public boolean isInFolder(GroupFolderData folder) {
        if (folder == null || folder.getUserCode() != userCode || folder.getFolderCode() != folderCode) {
            return false;
        }
        GroupFolderData.RecordType type = folder.getRecordType();
        // Record type 5 belongs only in project folders, every other type only in non-project
        // ones.
        return typeCode == 5 ? type == GroupFolderData.RecordType.PROJECT : type != GroupFolderData.RecordType.PROJECT;
    }

    /** The time zone the dates are in: Task converts them from server to local time. */
    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * The tooltip text of the item: a bold first line (title, or the subject when null), the
     * date text, and up to noteLength characters of the notes (plain text).
     * @param wrap whether to wrap the text in html tags
     */
    public String toHtml(String title, String dateText, int noteLength, boolean wrap) {
        StringBuilder html = new StringBuilder();
        if (wrap) {
            html.append("<html>");
        }
        html.append("<b>").append(escape(title != null ? title : subject)).append("</b>");
        if (dateText != null && dateText.length() > 0) {
            html.append("<br>").append(escape(dateText));
        }
        FieldValue notes = getField(1);
        if (noteLength > 0 && notes != null) {
            // Tags are stripped and whitespace collapsed before cutting, e.g. noteLength 5 on
            // "Hello   world" gives "Hello...".
            String text = notes.toString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            if (text.length() > noteLength) {
                text = text.substring(0, noteLength) + "...";
            }
            if (text.length() > 0) {
                // Escaped after the cut, so an entity such as "&amp;" is never split.
                html.append("<br>").append(escape(text));
            }
        }
        if (wrap) {
            html.append("</html>");
        }
        return html.toString();
    }

    private static String escape(String s) {
        // '&' goes first so the '&' of the entities added later is not escaped again.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Date today() {
        Calendar c = Calendar.getInstance();
        // Built from year, month and day only, so this is midnight in the default time zone.
        return new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTime();
    }
}
