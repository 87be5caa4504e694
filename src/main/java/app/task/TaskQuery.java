package app.task;

import app.tasks.Task;
import app.tasks.TaskData;
import common.TaskRecord;
import common.items.ContactLinks;
import common.items.TaskItem;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.ResultSetInterface;
import com.uvc.services.GlobalPoolInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The task queries and saves of the module, sent as SQL through the pool.
 *
 * Reads (an instance, then execute/fetch): kind 0 the link record of a task (RecordId, Kind,
 * ItemCode, Flags, OwnerUser, FolderCode), kind 1 one task (row T), kind 2 the codes of the tasks
 * whose text matches a LIKE pattern, kind 3 a list of tasks (row T), kind 4 the user codes of a
 * task's recipients. Row T is the server's TaskRow view: one row per copy of a task (the owner's
 * and each assignee's), 43 columns by position, then HolderFolder, HolderKind, TicketId, SortKey,
 * RecipientCodes.
 *
 * Writes are static and answer true when the server changed something.
 */
public class TaskQuery {

    /** Kinds of query. */
    static final int LINK_RECORD = 0, ONE_TASK = 1, SEARCH = 2, TASK_LIST = 3, RECIPIENTS = 4;

    private final int kind;
    private final int mode;
    private final int taskCode, folderCode, userCode;
    private final String text;
    private final UserInfoData[] users;
    private final GroupFolderData[] folders;
    private final boolean broad, caseSensitive;
    private final AbstractApplication application;

    /** Kind 3, mode 1: also tasks in folders not listed (the ids decide). */
    private boolean loadAll = true;

    /**
     * A query of one task: kind 1 the task (row T), kind 4 its recipients; kind 0 its link record.
     * @param kind 0, 1 or 4
     * @param mode 1 task, 2 project (the code alone identifies the task)
     * @param taskCode kinds 1 and 4: the task code; kind 0: the module type (2 = task)
     * @param folderCode kinds 1 and 4: the folder of the copy wanted; kind 0: the task code
     * @param userCode the user holding the copy wanted (kind 0: the record saved by that user comes first)
     */
    public TaskQuery(int kind, int mode, int taskCode, int folderCode, int userCode, AbstractApplication application) {
        this.kind = kind;
        this.mode = mode;
        this.taskCode = taskCode;
        this.folderCode = folderCode;
        this.userCode = userCode;
        this.text = null;
        this.users = null;
        this.folders = null;
        this.broad = false;
        this.caseSensitive = false;
        this.application = application;
    }

    /**
     * A list of tasks (kind 3): mode 0 every task in the users' listed folders, mode 1 the tasks
     * whose codes are in idCsv ("12,40,7").
     */
    public TaskQuery(int kind, int mode, String idCsv, UserInfoData[] users, GroupFolderData[] folders, AbstractApplication application) {
        this.kind = kind;
        this.mode = mode;
        this.taskCode = 0;
        this.folderCode = 0;
        this.userCode = 0;
        this.text = idCsv;
        this.users = users;
        this.folders = folders;
        this.broad = false;
        this.caseSensitive = false;
        this.application = application;
    }

    /**
     * A search (kind 2): the codes of the users' tasks whose subject or notes (broad: also custom
     * fields, recipients, categories and contacts) match the LIKE pattern ("%x%", "x%", ...).
     */
    public TaskQuery(int kind, boolean caseSensitive, String pattern, UserInfoData[] users, GroupFolderData[] folders, boolean broad,
            AbstractApplication application) {
        this.kind = kind;
        this.mode = 0;
        this.taskCode = 0;
        this.folderCode = 0;
        this.userCode = 0;
        this.text = pattern;
        this.users = users;
        this.folders = folders;
        this.broad = broad;
        this.caseSensitive = caseSensitive;
        this.application = application;
    }

    /** Kind 3, mode 1: false = only tasks in the listed folders of each user. */
    public void setLoadAll(boolean loadAll) {
        this.loadAll = loadAll;
    }

    /** Run the query with the access check: only tasks the signed-in user may see; null on failure. */
    public ResultSetInterface execute() {
        return run(true);
    }

    /** Same as execute. */
    public ResultSetInterface fetch() {
        return run(true);
    }

    /** Run the query without the access check. */
    public ResultSetInterface fetchAll() {
        return run(false);
    }

    /**
     * Run the query against the local database. The client's local database keeps no task rows
     * (the pool's local caching is off), so there is nothing to read: null.
     */
    public ResultSetInterface executeLocal() {
        // Callers must handle null, as they do for a failed query.
        return null;
    }

    // ------------------------------------------------------------------ reads

    private ResultSetInterface run(boolean checkAccess) {
        GlobalPoolInterface pool = application.getGlobalPool();
        StringBuilder sql = new StringBuilder();
        List<Object> args = new ArrayList<>();
        switch (kind) {
            case LINK_RECORD:
                sql.append("SELECT RecordId, Kind, ItemCode, Flags, OwnerUser, FolderCode FROM TaskLink"
                        + " WHERE ModuleType = ? AND TaskCode = ? ORDER BY CASE WHEN UserCode = ? THEN 0 ELSE 1 END, RecordId");
                // For the link record the constructor's fields are reused: taskCode carries the
                // module type and folderCode the task code, so the arguments go in that order to
                // match ModuleType = ? AND TaskCode = ?.
                args.add(taskCode);
                args.add(folderCode);
                args.add(userCode);
                break;
            case ONE_TASK:
                // the copy held by the user, in the folder, comes first
                sql.append("SELECT * FROM TaskRow r WHERE Code = ?");
                args.add(taskCode);
                // The access check is placed before ORDER BY and binds its two values before the
                // two ORDER BY values. This keeps args in placeholder order: task code, me, me,
                // user, folder.
                if (checkAccess)
                    appendAccessCheck(sql, args, pool);
                sql.append(" ORDER BY CASE WHEN HolderUser = ? THEN 0 ELSE 1 END, CASE WHEN HolderFolder = ? THEN 0 ELSE 1 END, HolderKind");
                args.add(userCode);
                args.add(folderCode);
                break;
            case RECIPIENTS:
                sql.append("SELECT UserCode FROM TaskRecipient WHERE TaskCode = ? AND Deleted = FALSE ORDER BY UserCode");
                args.add(taskCode);
                break;
            case TASK_LIST:
            case SEARCH:
                sql.append(kind == SEARCH ? "SELECT DISTINCT Code FROM TaskRow r WHERE " : "SELECT * FROM TaskRow r WHERE ");
                // appendHolders must be the first thing to add placeholders, because it appends
                // its clause to sql and its values to args in the same order. Anything bound
                // before it would shift every later parameter. A list in mode 1 with loadAll
                // ignores folders; a list in mode 0 drops users without a listed folder. A search
                // does neither, so a search user with no listed folder matches all of that user's
                // tasks.
                if (!appendHolders(sql, args, kind == TASK_LIST && mode == 1 && loadAll, kind == TASK_LIST && mode == 0))
                    return null;
                if (kind == TASK_LIST && mode == 1) {
                    List<Integer> ids = parseIds(text);
                    // An empty or null id list ends the query here, because " IN ()" with no
                    // values is not valid SQL. A non-numeric id throws NumberFormatException from
                    // parseIds.
                    if (ids.isEmpty())
                        return null;
                    sql.append(" AND Code IN (");
                    for (int i = 0; i < ids.size(); i++) {
                        sql.append(i == 0 ? "?" : ", ?");
                        args.add(ids.get(i));
                    }
                    sql.append(')');
                }
                if (kind == SEARCH)
                    appendTextMatch(sql, args);
                if (checkAccess)
                    appendAccessCheck(sql, args, pool);
                sql.append(kind == SEARCH ? " ORDER BY Code" : " ORDER BY HolderUser, StartDate, Code");
                break;
            default:
                throw new IllegalArgumentException("No task query of kind " + kind);
        }
        RemoteProcedureInterface call = prepare(pool, sql.toString(), args.toArray());
        // The call is not closed here, because it is the result set the caller reads.
        return call.executeQuery(false) ? call : null;
    }

    /**
     * The users and their folders: "(HolderUser = u AND (folder clauses)) OR ...".
     * @param anyFolder the folders do not restrict the users' tasks
     * @param foldersRequired a user without a listed folder has no tasks
     * @return false when no user is left
     */
    private boolean appendHolders(StringBuilder sql, List<Object> args, boolean anyFolder, boolean foldersRequired) {
        if (users == null)
            return false;
        StringBuilder where = new StringBuilder();
        for (UserInfoData user : users) {
            if (user == null)
                continue;
            StringBuilder folderClauses = new StringBuilder();
            List<Object> folderArgs = new ArrayList<>();
            if (!anyFolder && folders != null) {
                for (GroupFolderData folder : folders) {
                    if (folder == null || folder.getUserCode() != user.getUserCode())
                        continue;
                    if (folderClauses.length() > 0)
                        folderClauses.append(" OR ");
                    // Assigned-task folders hold assignees' copies (HolderKind 1). Project and
                    // task folders hold owners' copies (HolderKind 0) and are told apart by
                    // TaskType at 5, the same split as module 5 against module 2 elsewhere.
                    if (folder.getRecordType() == RecordType.ASSIGNEDTASK)
                        folderClauses.append("(HolderKind = 1 AND HolderFolder = ?)");
                    else if (folder.getRecordType() == RecordType.PROJECT)
                        folderClauses.append("(HolderKind = 0 AND HolderFolder = ? AND TaskType >= 5)");
                    else
                        folderClauses.append("(HolderKind = 0 AND HolderFolder = ? AND TaskType < 5)");
                    folderArgs.add(folder.getFolderCode());
                }
            }
            // When foldersRequired is false, a user with no matching folder still gets
            // "(HolderUser = ?)", which means all of that user's tasks.
            if (folderClauses.length() == 0 && foldersRequired)
                continue;
            if (where.length() > 0)
                where.append(" OR ");
            where.append("(HolderUser = ?");
            args.add(user.getUserCode());
            if (folderClauses.length() > 0) {
                where.append(" AND (").append(folderClauses).append(')');
                args.addAll(folderArgs);
            }
            where.append(')');
        }
        if (where.length() == 0)
            return false;
        sql.append('(').append(where).append(')');
        return true;
    }

    private void appendTextMatch(StringBuilder sql, List<Object> args) {
        String[] columns = broad
            ? new String[] { "Subject", "Notes", "CustomFieldValues", "TaskRecipients", "CategoryLinks", "ContactLinks" }
            : new String[] { "Subject", "Notes" };
        // A null pattern becomes "%", which matches any non-null text. When the search is not case
        // sensitive, both the pattern and the column are lowercased, so "Abc%" matches "abc…".
        String pattern = text == null ? "%" : (caseSensitive ? text : text.toLowerCase());
        sql.append(" AND (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0)
                sql.append(" OR ");
            // The same pattern is bound once per column: 2 values for a narrow search and 6 for a
            // broad one.
            sql.append(caseSensitive ? columns[i] : "LOWER(" + columns[i] + ")").append(" LIKE ?");
            args.add(pattern);
        }
        sql.append(')');
    }

    /**
     * Only the signed-in user's copies, and the copies of users who share the module (2 tasks,
     * 5 projects) with the signed-in user, unless the task is private (AccessType bit 1).
     */
    private static void appendAccessCheck(StringBuilder sql, List<Object> args, GlobalPoolInterface pool) {
        int me = pool.getUserIDCode();
        sql.append(" AND (r.HolderUser = ? OR (BITAND(r.AccessType, 1) = 0 AND EXISTS (SELECT 1 FROM UserAccess a"
                + " WHERE a.OwnerUser = r.HolderUser AND a.Grantee = ? AND a.Module = CASE WHEN r.TaskType >= 5 THEN 5 ELSE 2 END)))");
        args.add(me);
        args.add(me);
    }

    /**
     * Blank entries are skipped, so "12,,7 " gives [12, 7]. Duplicates are kept.
     */
    private static List<Integer> parseIds(String csv) {
        List<Integer> ids = new ArrayList<>();
        if (csv == null)
            return ids;
        for (String s : csv.split(",")) {
            s = s.trim();
            if (s.length() > 0)
                ids.add(Integer.valueOf(s));
        }
        return ids;
    }

    // ------------------------------------------------------------------ statements

    /** A date stored in UTC (the reminder time). */
    private static final class Utc {
        final Date date;

        Utc(Date date) {
            this.date = date;
        }
    }

    /**
     * Parameters are bound from index 0 in args order. The boxed type chooses the setter, so a
     * value must be cast to short before boxing to bind as a short. Null is bound as a null
     * string, and any unlisted type is bound through toString.
     */
    private static RemoteProcedureInterface prepare(GlobalPoolInterface pool, String sql, Object... args) {
        RemoteProcedureInterface call = pool.getSqlQuery(sql);
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v == null)
                call.setParamValue(i, (String) null);
            else if (v instanceof Integer)
                call.setParamValue(i, ((Integer) v).intValue());
            else if (v instanceof Short)
                call.setParamValue(i, ((Short) v).shortValue());
            else if (v instanceof Float)
                call.setParamValue(i, ((Float) v).floatValue());
            else if (v instanceof Boolean)
                call.setParamValue(i, ((Boolean) v).booleanValue());
            else if (v instanceof Date)
                call.setParamValue(i, (Date) v, false);
            else if (v instanceof Utc)
                call.setParamValue(i, ((Utc) v).date, true);
            else
                call.setParamValue(i, v.toString());
        }
        return call;
    }

    /** Run an update; the number of rows changed, -1 on failure. */
    private static int exec(GlobalPoolInterface pool, String sql, Object... args) {
        RemoteProcedureInterface call = prepare(pool, sql, args);
        int count = call.executeSql(1);
        call.close();
        return count;
    }

    /** The first column of the first row as an int, or 0 when there is none. */
    private static int selectInt(GlobalPoolInterface pool, String sql, Object... args) {
        RemoteProcedureInterface call = prepare(pool, sql, args);
        int value = 0;
        if (call.executeQuery(true) && call.moveNext())
            value = call.getLong(0);
        call.close();
        return value;
    }

    private static boolean exists(GlobalPoolInterface pool, String sql, Object... args) {
        RemoteProcedureInterface call = prepare(pool, sql, args);
        boolean found = call.executeQuery(true) && call.moveNext();
        call.close();
        return found;
    }

    /** The stamp every change leaves on a task. */
    private static final String STAMP = ", LastModifiedUserCode = ?, LastModifiedDate = CURRENT_TIMESTAMP, localLastModifiedDate = CURRENT_TIMESTAMP";

    /**
     * Whether the user may change the task: the owner, an assignee, or a user the owner shares
     * the module with at full access (2).
     */
    private static boolean mayChange(GlobalPoolInterface pool, int taskCode, int userCode) {
        return exists(pool, "SELECT 1 FROM Task t WHERE t.Code = ? AND (t.UserCode = ?"
                + " OR EXISTS (SELECT 1 FROM TaskRecipient p WHERE p.TaskCode = t.Code AND p.UserCode = ?)"
                + " OR EXISTS (SELECT 1 FROM UserAccess a WHERE a.OwnerUser = t.UserCode AND a.Grantee = ?"
                + " AND a.Module = CASE WHEN t.TaskType >= 5 THEN 5 ELSE 2 END AND BITAND(a.AccessType, 15) = 2))",
                taskCode, userCode, userCode, userCode);
    }

    // ------------------------------------------------------------------ saves

    /**
     * Save a task: insert it (the server gives data.code) or update it, then its recurrence,
     * reminder and recipients (taskRecipientCodes: null unchanged, "" none, "7,12" those users).
     * @param userCode the user the task is saved for; an update needs that user to be allowed to change it
     * @param allColumns update every column (false: only the columns marked dirty)
     * @return true if saved
     */
    public static boolean saveTask(GlobalPoolInterface pool, Task task, boolean isNew, int userCode, boolean allColumns) {
        TaskData data = task.data;
        if (isNew) {
            // The code comes from the sequence before the insert and is set into data first, so
            // the insert's values carry it.
            int code = selectInt(pool, "SELECT NEXT VALUE FOR TaskCodeSeq");
            if (code == 0)
                return false;
            data.code = code;
            RemoteProcedureInterface call = pool.getSqlQuery("INSERT INTO Task (" + data.buildAddQueryFieldNames()
                    + ") VALUES (" + data.buildAddQueryFieldValues() + ")");
            data.setParamValues(call, 0);
            if (call.executeSql(1) != 1) {
                // After a failed insert the code is put back to 0, so the task does not keep a
                // code that no row has.
                data.code = 0;
                return false;
            }
        }
        else {
            if (!mayChange(pool, data.code, userCode))
                return false;
            String[] names = data.getColumnNames();
            Object[] values = data.getParamValues();
            // The no-op first assignment lets every column below start with ", ". It also keeps
            // the statement valid when no column is dirty, in which case only the stamp changes.
            StringBuilder sql = new StringBuilder("UPDATE Task SET CreatedUserCode = CreatedUserCode");
            List<Object> args = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                // The ternary binds looser than ||, so the ContactLinkCodes and TaskRecipientCodes
                // cases apply only when allColumns is false. With allColumns, every column except
                // Code and CreatedUserCode is written.
                boolean write = allColumns ? !name.equals("Code") && !name.equals("CreatedUserCode") : data.isFieldDirty(name)
                    || (name.equals("ContactLinkCodes") && data.isFieldDirty("ContactLinks"))
                    || (name.equals("TaskRecipientCodes") && data.taskRecipientCodes != null);
                if (!write)
                    continue;
                sql.append(", ").append(name).append(" = ?");
                args.add(values[i]);
            }
            // A deleted task, or an unknown code, changes 0 rows and the save fails. The stamp
            // records data.lastModifiedUserCode, not the signed-in user.
            sql.append(STAMP).append(" WHERE Code = ? AND Deleted = FALSE");
            args.add(data.lastModifiedUserCode);
            args.add(data.code);
            if (exec(pool, sql.toString(), args.toArray()) != 1)
                return false;
        }
        // Dirty flags are cleared once the task row is written. If a later step returns false, the
        // task row stays saved. The && stops at the first step that fails.
        data.clearDirtyFields();
        return saveRecurrence(pool, task) && saveReminder(pool, task) && saveRecipients(pool, task);
    }

    /** Quick add: the same as saveTask. */
    public static boolean insert(GlobalPoolInterface pool, Task task, boolean isNew, int userCode, boolean allColumns) {
        return saveTask(pool, task, isNew, userCode, allColumns);
    }

    /** Write the recurrence row of the task (type 0 removes it); sets recurrence.id. */
    private static boolean saveRecurrence(GlobalPoolInterface pool, Task task) {
        TaskData data = task.data;
        if (task.recurrence.type == 0) {
            // Deleting 0 rows is not a failure; only -1 is.
            if (task.recurrence.id != 0 && exec(pool, "DELETE FROM TaskRecurrence WHERE Id = ?", task.recurrence.id) < 0)
                return false;
            task.recurrence.id = 0;
            return true;
        }
        // The order of these values follows both column lists below. The row id is appended last
        // for WHERE Id = ?.
        Object[] values = { data.code, data.userCode, (short) task.recurrence.type, (short) task.recurrence.interval,
            (short) task.recurrence.dayOfWeek, (short) task.recurrence.monthInterval, task.recurrence.hasEndDate,
            task.recurrence.endDate };
        if (task.recurrence.id != 0) {
            Object[] args = java.util.Arrays.copyOf(values, values.length + 1);
            args[values.length] = task.recurrence.id;
            return exec(pool, "UPDATE TaskRecurrence SET TaskCode = ?, UserCode = ?, RecurrenceType = ?, RecurrenceInterval = ?,"
                    + " DayOfWeek = ?, MonthInterval = ?, HasEndDate = ?, EndDate = ? WHERE Id = ?", args) == 1;
        }
        RemoteProcedureInterface call = prepare(pool, "INSERT INTO TaskRecurrence (TaskCode, UserCode, RecurrenceType,"
                + " RecurrenceInterval, DayOfWeek, MonthInterval, HasEndDate, EndDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", values);
        int id = call.executeSqlWithPKey();
        if (id <= 0)
            return false;
        task.recurrence.id = id;
        return true;
    }

    /** Write the reminder row of the task (duration 0 removes it); sets reminder.id. */
    private static boolean saveReminder(GlobalPoolInterface pool, Task task) {
        TaskData data = task.data;
        if (task.reminder.duration == 0) {
            if (task.reminder.id != 0 && exec(pool, "DELETE FROM TaskReminder WHERE Id = ?", task.reminder.id) < 0)
                return false;
            task.reminder.id = 0;
            return true;
        }
        // ReminderTime is bound as UTC. When it is null, it stays a plain null.
        Object[] values = { data.code, data.userCode, (short) task.reminder.duration,
            task.reminder.reminderTime == null ? null : new Utc(task.reminder.reminderTime), task.reminder.mobileEnabled,
            task.reminder.mobileNumber, task.reminder.emailEnabled, task.reminder.emailAddress, task.reminder.imEnabled,
            (short) task.reminder.repeatCount, (short) task.reminder.repeatInterval };
        if (task.reminder.id != 0) {
            Object[] args = java.util.Arrays.copyOf(values, values.length + 1);
            args[values.length] = task.reminder.id;
            return exec(pool, "UPDATE TaskReminder SET TaskCode = ?, UserCode = ?, Duration = ?, ReminderTime = ?, MobileEnabled = ?,"
                    + " MobileNumber = ?, EmailEnabled = ?, EmailAddress = ?, ImEnabled = ?, RepeatCount = ?, RepeatInterval = ?"
                    + " WHERE Id = ?", args) == 1;
        }
        RemoteProcedureInterface call = prepare(pool, "INSERT INTO TaskReminder (TaskCode, UserCode, Duration, ReminderTime,"
                + " MobileEnabled, MobileNumber, EmailEnabled, EmailAddress, ImEnabled, RepeatCount, RepeatInterval)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
        int id = call.executeSqlWithPKey();
        if (id <= 0)
            return false;
        task.reminder.id = id;
        return true;
    }

    /**
     * Make the recipients of the task those of taskRecipientCodes (null: unchanged). A new
     * recipient gets the copy in its default assigned folder, sent by the saving user.
     */
    private static boolean saveRecipients(GlobalPoolInterface pool, Task task) {
        TaskData data = task.data;
        if (data.taskRecipientCodes == null)
            return true;
        // An empty string gives no codes, so the DELETE has no NOT IN and removes every recipient
        // of the task.
        List<Integer> codes = parseIds(data.taskRecipientCodes);
        StringBuilder keep = new StringBuilder("DELETE FROM TaskRecipient WHERE TaskCode = ?");
        List<Object> args = new ArrayList<>();
        args.add(data.code);
        if (!codes.isEmpty()) {
            keep.append(" AND UserCode NOT IN (");
            for (int i = 0; i < codes.size(); i++) {
                keep.append(i == 0 ? "?" : ", ?");
                args.add(codes.get(i));
            }
            keep.append(')');
        }
        if (exec(pool, keep.toString(), args.toArray()) < 0)
            return false;
        for (int code : codes) {
            // The task's own user is never stored as a recipient.
            if (code == data.userCode)
                continue;
            // NOT EXISTS leaves a recipient that is already there untouched, keeping its folder
            // and Deleted flag. Only new users are inserted, with folder 0 and the saving user's
            // name as sender. A duplicate code in the list does nothing the second time.
            if (exec(pool, "MERGE INTO TaskRecipient (TaskCode, UserCode, FolderCode, SenderName) KEY (TaskCode, UserCode)"
                    + " SELECT ?, ?, 0, (SELECT Name FROM Users WHERE Code = ?) FROM DUAL"
                    + " WHERE NOT EXISTS (SELECT 1 FROM TaskRecipient WHERE TaskCode = ? AND UserCode = ?)",
                    data.code, code, data.lastModifiedUserCode, data.code, code) < 0)
                return false;
        }
        return true;
    }

    /** Move the recurrence row onto another task (the next instance of a repeating task). */
    public static boolean updateRecurrence(GlobalPoolInterface pool, int taskCode, int userCode, int recurrenceId) {
        // A recurrence id of 0 means there is no row, so nothing is sent.
        return recurrenceId != 0
            && exec(pool, "UPDATE TaskRecurrence SET TaskCode = ?, UserCode = ? WHERE Id = ?", taskCode, userCode, recurrenceId) == 1;
    }

    /**
     * Close the previous instance of a repeating task: completed, and its reminder removed (the
     * next instance has its own).
     */
    public static boolean closeTaskInstance(GlobalPoolInterface pool, Task task, int oldTaskCode) {
        // COALESCE keeps a completion date that is already set. Removing no reminder rows still
        // counts as success.
        if (exec(pool, "UPDATE Task SET Status = 1, CompletedPercentage = 100, CompletedDate = COALESCE(CompletedDate, CURRENT_TIMESTAMP)"
                + STAMP + " WHERE Code = ?", task.data.lastModifiedUserCode, oldTaskCode) != 1)
            return false;
        return exec(pool, "DELETE FROM TaskReminder WHERE TaskCode = ?", oldTaskCode) >= 0;
    }

    /**
     * Copy a task into a folder of a user (a new task with a new code, set into item.code).
     * @param parentCode the copy's parent task (0 = none)
     * @param parentUserCode the copy's parent user (0 = the new owner)
     * @param userCode the owner of the copy
     * @param folderCode the folder of the copy
     * @param withSchedule also copy the recurrence and the reminder
     */
    public static boolean insert(GlobalPoolInterface pool, int parentCode, TaskItem item, int parentUserCode, int userCode, int folderCode,
            boolean withSchedule) {
        int source = item.getItemCode();
        int code = selectInt(pool, "SELECT NEXT VALUE FOR TaskCodeSeq");
        if (code == 0)
            return false;
        int me = pool.getUserIDCode();
        // Placeholders in order: new code, owner, parent, creator (me), folder into TaskGroupCode,
        // flags into BitFlags, parent user, last modifier (me), source. The copy starts with no
        // recipients: TaskRecipients is '' and TaskRecipientCodes is NULL.
        int copied = exec(pool, "INSERT INTO Task (Code, UserCode, ParentCode, TaskType, Subject, StartDate, DueDate, Priority, Status,"
                + " Notes, CreatedUserCode, AccessType, CompletedDate, CompletedPercentage, TotalWork, ActualWork, CategoryLinks,"
                + " ContactLinks, TaskRecipients, TaskGroupCode, TaskRecipientCodes, ContactLinkCodes, CustomFieldValues,"
                + " OnHoldUntilDate, BitFlags, ParentUserCode, LastModifiedUserCode, CreatedDate, LastModifiedDate, localLastModifiedDate)"
                + " SELECT ?, ?, ?, TaskType, Subject, StartDate, DueDate, Priority, Status, Notes, ?, AccessType, CompletedDate,"
                + " CompletedPercentage, TotalWork, ActualWork, CategoryLinks, ContactLinks, '', ?, NULL, ContactLinkCodes,"
                + " CustomFieldValues, OnHoldUntilDate, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP"
                + " FROM Task WHERE Code = ? AND Deleted = FALSE",
                code, userCode, parentCode, me, folderCode, (short) item.flags, parentUserCode == 0 ? userCode : parentUserCode, me, source);
        // A deleted or missing source copies 0 rows. The sequence value taken above is then not
        // used.
        if (copied != 1)
            return false;
        // The results of these two copies are not checked, so a task copied without its schedule
        // still returns true. A source with no recurrence or reminder copies 0 rows.
        if (withSchedule) {
            exec(pool, "INSERT INTO TaskRecurrence (TaskCode, UserCode, RecurrenceType, RecurrenceInterval, DayOfWeek, MonthInterval,"
                    + " HasEndDate, EndDate) SELECT ?, ?, RecurrenceType, RecurrenceInterval, DayOfWeek, MonthInterval, HasEndDate,"
                    + " EndDate FROM TaskRecurrence WHERE TaskCode = ?", code, userCode, source);
            exec(pool, "INSERT INTO TaskReminder (TaskCode, UserCode, Duration, ReminderTime, MobileEnabled, MobileNumber,"
                    + " EmailEnabled, EmailAddress, ImEnabled, RepeatCount, RepeatInterval) SELECT ?, ?, Duration, ReminderTime,"
                    + " MobileEnabled, MobileNumber, EmailEnabled, EmailAddress, ImEnabled, RepeatCount, RepeatInterval"
                    + " FROM TaskReminder WHERE TaskCode = ?", code, userCode, source);
        }
        item.itemCode = code;
        return true;
    }

    /** The column an in-place edit writes (field ids of the list's editors). */
    private static String fieldColumn(int fieldId) {
        switch (fieldId) {
            case 10: return "Subject";
            case 11: return "Status";
            case 12: return "Priority";
            case 13: return "CategoryLinks";
            case 14: return "Notes";
            case 15: return "CompletedPercentage";
            case 17:
            case 217: return "SortKey";
            default: throw new IllegalArgumentException("No task field " + fieldId);
        }
    }

    /**
     * Edit one field of tasks in place: values[i] goes to items[i] (10 subject, 11 status,
     * 12 priority, 13 categories, 14 notes, 15 percent complete, 17/217 sort key). Status 1 stamps the
     * completion date and makes the task 100 % complete, another status clears the date.
     * @param stamp record the signed-in user and the time as the last change
     * @return true if any task changed
     */
    public static boolean update(GlobalPoolInterface pool, int fieldId, ContactLinks[] items, String[] values, boolean stamp) {
        String column = fieldColumn(fieldId);
        int me = pool.getUserIDCode();
        boolean changed = false;
        // Only pairs present in both arrays are edited, and null items are skipped. A numeric
        // field throws NumberFormatException on text that is not a number.
        for (int i = 0; i < items.length && i < values.length; i++) {
            if (items[i] == null)
                continue;
            Object value;
            String extra = "";
            switch (fieldId) {
                case 11:
                    value = (short) Integer.parseInt(values[i].trim());
                    // The status is bound three times, for the column and for each CASE, in that
                    // order. The completion date that is already set is kept for status 1.
                    extra = ", CompletedDate = CASE WHEN ? = 1 THEN COALESCE(CompletedDate, CURRENT_TIMESTAMP) ELSE NULL END"
                            + ", CompletedPercentage = CASE WHEN ? = 1 THEN 100 ELSE CompletedPercentage END";
                    break;
                case 12:
                    value = (short) Integer.parseInt(values[i].trim());
                    break;
                case 15:
                    value = Float.parseFloat(values[i].trim());
                    break;
                case 17:
                case 217:
                    value = Integer.parseInt(values[i].trim());
                    break;
                default:
                    // Only notes (14) turn an empty or null value into SQL NULL. Subject and
                    // categories store the string as given.
                    value = (values[i] == null || values[i].length() == 0) && fieldId == 14 ? null : values[i];
            }
            List<Object> args = new ArrayList<>();
            args.add(value);
            if (fieldId == 11) {
                args.add(value);
                args.add(value);
            }
            StringBuilder sql = new StringBuilder("UPDATE Task SET ").append(column).append(" = ?").append(extra);
            if (stamp) {
                sql.append(STAMP);
                // This stamp records the signed-in user, while saveTask records
                // data.lastModifiedUserCode.
                args.add(me);
            }
            sql.append(" WHERE Code = ? AND Deleted = FALSE");
            args.add(items[i].getItemCode());
            if (exec(pool, sql.toString(), args.toArray()) == 1)
                changed = true;
        }
        return changed;
    }

    /** Several in-place edits at once: the same as update. */
    public static boolean runBatch(GlobalPoolInterface pool, int fieldId, ContactLinks[] items, String[] values, boolean stamp) {
        return update(pool, fieldId, items, values, stamp);
    }

    /**
     * Mark a task complete (op 0: status 1, 100 %, completed now) or store the item's own values
     * (op 1: the given status and percentage; the completed date is kept only for status 1).
     * Both store the term (task type) and the start and due dates of the item.
     * @param folderCode the folder of the user's copy
     * @param userCode the user holding the copy; must be allowed to change the task
     * @param taskType 0 short term, 1 long term
     */
    public static boolean updateTask(GlobalPoolInterface pool, int op, int taskCode, int folderCode, int userCode, int taskType,
            int priority, int status, float percent, Date startDate, Date dueDate, boolean stamp) {
        if (!mayChange(pool, taskCode, userCode))
            return false;
        int me = pool.getUserIDCode();
        String set;
        // Placeholder order: start, due, type, then for op 1 status, percentage, status again for
        // the CASE, and priority.
        List<Object> args = new ArrayList<>(java.util.Arrays.asList(startDate, dueDate));
        if (op == 0) {
            set = "StartDate = ?, DueDate = ?, TaskType = ?, Status = 1, CompletedPercentage = 100, CompletedDate = CURRENT_TIMESTAMP, Priority = ?";
            args.add((short) taskType);
            args.add((short) priority);
        }
        else {
            // With no ELSE, the CASE clears CompletedDate for any status but 1. Status 1 keeps the
            // date that is already there, which may be null.
            set = "StartDate = ?, DueDate = ?, TaskType = ?, Status = ?, CompletedPercentage = ?, CompletedDate = CASE WHEN ? = 1 THEN CompletedDate END,"
                    + " Priority = ?";
            args.add((short) taskType);
            args.add((short) status);
            args.add(percent);
            args.add((short) status);
            args.add((short) priority);
        }
        if (stamp) {
            set += STAMP;
            args.add(me);
        }
        args.add(taskCode);
        return exec(pool, "UPDATE Task SET " + set + " WHERE Code = ? AND Deleted = FALSE", args.toArray()) == 1;
    }

    /**
     * Move the user's copy of a task to another folder: the owner's copy moves the task, an
     * assignee's copy moves only that copy.
     * @param moduleType 2 (tasks)
     * @param parentCode the task's parent after the move (owner's copy)
     * @param folderCode the folder to move to
     * @param subject a new subject, or null
     * @param categories new categories, or null
     * @param ownerCode the owner of the task
     */
    public static boolean move(GlobalPoolInterface pool, int moduleType, int itemCode, int userCode, int parentCode, int folderCode,
            String subject, String categories, int ownerCode, boolean stamp) {
        if (moduleType != 2)
            throw new IllegalArgumentException("No items of module " + moduleType + " here");
        int me = pool.getUserIDCode();
        // An assignee's copy moves by its TaskRecipient row. Exactly one live row must match, or
        // nothing else is changed.
        if (userCode != ownerCode) {
            if (exec(pool, "UPDATE TaskRecipient SET FolderCode = ? WHERE TaskCode = ? AND UserCode = ? AND Deleted = FALSE",
                    folderCode, itemCode, userCode) != 1)
                return false;
        }
        StringBuilder sql = new StringBuilder("UPDATE Task SET CreatedUserCode = CreatedUserCode");
        List<Object> args = new ArrayList<>();
        // Only the owner's copy changes the task's folder and parent. A new subject or categories
        // given for an assignee's copy still change the shared task row.
        if (userCode == ownerCode) {
            sql.append(", TaskGroupCode = ?, ParentCode = ?");
            args.add(folderCode);
            args.add(parentCode);
        }
        if (subject != null) {
            sql.append(", Subject = ?");
            args.add(subject);
        }
        if (categories != null) {
            sql.append(", CategoryLinks = ?");
            args.add(categories);
        }
        if (stamp) {
            sql.append(STAMP);
            args.add(me);
        }
        // The task must still belong to ownerCode. With nothing to set and no stamp, the statement
        // changes nothing but still counts the row.
        sql.append(" WHERE Code = ? AND UserCode = ? AND Deleted = FALSE");
        args.add(itemCode);
        args.add(ownerCode);
        return exec(pool, sql.toString(), args.toArray()) == 1;
    }

    /**
     * Delete the user's copy of a task so that restore can bring it back: the owner's copy deletes
     * the task, an assignee's copy only that copy.
     * @param dbCode the task's code when itemCode is 0
     */
    public static boolean delete(GlobalPoolInterface pool, int itemCode, int dbCode, int userCode, int ownerCode, boolean stamp) {
        return setDeleted(pool, itemCode != 0 ? itemCode : dbCode, userCode, ownerCode, true, stamp);
    }

    /** Undo delete. */
    public static boolean restore(GlobalPoolInterface pool, int itemCode, int dbCode, int userCode, int ownerCode, boolean stamp) {
        return setDeleted(pool, itemCode != 0 ? itemCode : dbCode, userCode, ownerCode, false, stamp);
    }

    private static boolean setDeleted(GlobalPoolInterface pool, int code, int userCode, int ownerCode, boolean deleted, boolean stamp) {
        // A userCode of 0 is treated as the owner. The recipient update does not filter on
        // Deleted, so the same statement serves both delete and restore.
        if (userCode != ownerCode && userCode != 0)
            return exec(pool, "UPDATE TaskRecipient SET Deleted = ? WHERE TaskCode = ? AND UserCode = ?", deleted, code, userCode) == 1;
        if (stamp)
            return exec(pool, "UPDATE Task SET Deleted = ?" + STAMP + " WHERE Code = ? AND UserCode = ?",
                    deleted, pool.getUserIDCode(), code, ownerCode) == 1;
        // There is no Deleted filter, so restore can find the deleted row. The owner check fails
        // when ownerCode is not the task's owner.
        return exec(pool, "UPDATE Task SET Deleted = ? WHERE Code = ? AND UserCode = ?", deleted, code, ownerCode) == 1;
    }

    /**
     * Save the link record of a task (the mail, note or contact it was made from): a new record
     * (recordId 0) gets its id.
     * @param op 0 (save)
     */
    public static boolean saveRecord(GlobalPoolInterface pool, int op, TaskRecord record) {
        if (op != 0)
            throw new IllegalArgumentException("No link record operation " + op);
        // A recordId that is not 0 updates the record in place. The update fails when no record
        // has that id.
        if (record.recordId != 0)
            return exec(pool, "UPDATE TaskLink SET TaskCode = ?, UserCode = ?, ModuleType = ?, Kind = ?, ItemCode = ?, OwnerUser = ?,"
                    + " FolderCode = ?, Flags = ? WHERE RecordId = ?", record.taskCode, record.userCode, (short) record.moduleType,
                    (short) record.kind, record.linkedItemCode, record.linkedOwnerUserCode, record.linkedFolderCode,
                    (short) record.flags, record.recordId) == 1;
        RemoteProcedureInterface call = prepare(pool, "INSERT INTO TaskLink (TaskCode, UserCode, ModuleType, Kind, ItemCode, OwnerUser,"
                + " FolderCode, Flags) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", record.taskCode, record.userCode, (short) record.moduleType,
                (short) record.kind, record.linkedItemCode, record.linkedOwnerUserCode, record.linkedFolderCode, (short) record.flags);
        int id = call.executeSqlWithPKey();
        if (id <= 0)
            return false;
        record.recordId = id;
        return true;
    }

    /** Lock a task for the signed-in user (while it is open); false when another user holds the lock. */
    public static boolean lockItem(GlobalPoolInterface pool, int taskCode) {
        int me = pool.getUserIDCode();
        // Taking a lock already held by the same user counts as success. The call returns false
        // both when another user holds the lock and when the task does not exist.
        return exec(pool, "UPDATE Task SET LockedBy = ? WHERE Code = ? AND (LockedBy = 0 OR LockedBy = ?)", me, taskCode, me) == 1;
    }

    /**
     * Count a change of the user's tasks (other clients compare the stamp to know their lists are old).
     * @param changed whether there is a change to count
     */
    public static boolean markChanged(GlobalPoolInterface pool, int userCode, boolean changed) {
        // When changed is false, nothing is sent and the result is false.
        return changed && exec(pool, "UPDATE Users SET ChangeStamp = ChangeStamp + 1 WHERE Code = ?", userCode) == 1;
    }
}
