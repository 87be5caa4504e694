package app.task;

import app.tasks.Task;
import common.EventRegistry;
import common.items.TaskItem;

import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tasks of the users the module shows, kept in memory per user (the user whose list holds
 * the copy). A user's tasks are loaded from the server the first time they are asked for, and
 * again after the user's entry was dropped.
 */
public class TaskDataCache {

    /**
     * Used for the server queries in load and for the Task objects built from their rows.
     */
    private final ClientSession session;
    private final EventRegistry settings;

    /** user code -> (task code -> item), in load order. */
    private final Map<Integer, Map<Integer, TaskItem>> tasksByUser = new HashMap<>();
    /** user code -> the folders its held items were loaded for. */
    private final Map<Integer, List<GroupFolderData>> foldersByUser = new HashMap<>();

    public TaskDataCache(ClientSession session, EventRegistry settings) {
        this.session = session;
        this.settings = settings;
    }

    /** Drop everything; the next request loads again. */
    public synchronized void refresh() {
        // Only the task maps are dropped. Folder lists stay, but they are read only for users that
        // have a task map, and load replaces them.
        tasksByUser.clear();
    }

    /** Drop the user's tasks. */
    public synchronized void removeUser(int userCode) {
        // As in refresh, the user's folder list stays and is replaced on the next load.
        tasksByUser.remove(userCode);
    }

    /** Drop the tasks of every user not in the list. */
    public synchronized void removeUnknownUsers(UserInfoData[] known) {
        // Removing through the iterator avoids a ConcurrentModificationException. Null users are
        // skipped, and an empty list drops every user.
        for (Iterator<Integer> it = tasksByUser.keySet().iterator(); it.hasNext(); ) {
            int userCode = it.next();
            boolean found = false;
            for (UserInfoData user : known) {
                if (user != null && user.getUserCode() == userCode) {
                    found = true;
                    break;
                }
            }
            if (!found)
                it.remove();
        }
    }

    /**
     * Put a saved item in (replacing the copy with the same code) when its user's tasks are
     * held; an item the cache does not hold yet is only added when it is new.
     */
    public synchronized void addTask(TaskItem item, boolean isNew) {
        Map<Integer, TaskItem> tasks = tasksByUser.get(item.getUserCode());
        // A user whose tasks are not held gets nothing; the next load fetches the item from the
        // server.
        if (tasks == null)
            return;
        // Replacing keeps the item's place in the load order, and a new item goes to the end of
        // the map.
        if (isNew || tasks.containsKey(item.getItemCode()))
            tasks.put(item.getItemCode(), item);
    }

    /**
     * Take an item out.
     * @param allUsers also the copies held by other users
     */
    public synchronized void removeTask(TaskItem item, boolean allUsers) {
        if (allUsers) {
            // The same task code can be held under several users, so it is removed from every map.
            for (Map<Integer, TaskItem> tasks : tasksByUser.values())
                tasks.remove(item.getItemCode());
        }
        else {
            Map<Integer, TaskItem> tasks = tasksByUser.get(item.getUserCode());
            if (tasks != null)
                tasks.remove(item.getItemCode());
        }
    }

    /**
     * The held items with these codes, of these users.
     * @param idsToLoad receives the codes not held (may be null)
     */
    public synchronized TaskItem[] takeTasks(int[] ids, UserInfoData[] users, List idsToLoad) {
        List<TaskItem> found = new ArrayList<>();
        for (int id : ids) {
            TaskItem item = null;
            // The first user in the array that holds the code wins, and the result keeps the order
            // of ids. Missing codes go into idsToLoad as Integer objects.
            for (UserInfoData user : users) {
                Map<Integer, TaskItem> tasks = user == null ? null : tasksByUser.get(user.getUserCode());
                if (tasks != null && (item = tasks.get(id)) != null)
                    break;
            }
            if (item != null)
                found.add(item);
            else if (idsToLoad != null)
                idsToLoad.add(id);
        }
        return found.toArray(new TaskItem[0]);
    }

    /** Whether the users have a task in the folders (withCompleted: a completed one counts too). */
    public boolean hasTaskEntries(UserInfoData[] users, GroupFolderData[] folders, boolean withCompleted) {
        // This can start a server load, and it collects every match rather than stopping at the
        // first.
        List<TaskItem> list = new ArrayList<>();
        collectTasks(users, folders, withCompleted, list);
        return !list.isEmpty();
    }

    /** Same as collectTasks: the users' items in the folders (withCompleted: the completed ones too). */
    public void addEntries(UserInfoData[] users, GroupFolderData[] folders, boolean withCompleted, List out) {
        collectTasks(users, folders, withCompleted, out);
    }

    /**
     * Add to out the users' items that are in the listed folders (withCompleted: the completed ones
     * too; the views All (1) and Completed (5) ask for them).
     */
    public void collectTasks(UserInfoData[] users, GroupFolderData[] folders, boolean withCompleted, List out) {
        for (UserInfoData user : users) {
            if (user == null)
                continue;
            // load runs outside the lock because it may query the server. The returned map is the
            // held one, so it is read under the lock while addTask and removeTask may change it.
            Map<Integer, TaskItem> tasks = load(user, folders);
            synchronized (this) {
                for (TaskItem item : tasks.values()) {
                    // Status 1 is left out unless withCompleted is set.
                    if (!withCompleted && item.status == 1)
                        continue;
                    if (inFolders(item, folders))
                        out.add(item);
                }
            }
        }
    }

    private static boolean inFolders(TaskItem item, GroupFolderData[] folders) {
        // Without a folder list nothing matches.
        if (folders == null)
            return false;
        boolean assigned = item.getUserCode() != item.getOwnerCode();
        for (GroupFolderData folder : folders) {
            if (folder == null || folder.getUserCode() != item.getUserCode())
                continue;
            RecordType type = folder.getRecordType();
            // An assigned task matches any ASSIGNEDTASK folder of its user, whatever the folder
            // code. An own task must sit in the listed folder: type 5 or above needs a PROJECT
            // folder, others a TASK or DEFAULT one.
            boolean typeMatches = assigned ? type == RecordType.ASSIGNEDTASK
                : (item.taskType >= 5 ? type == RecordType.PROJECT : type == RecordType.TASK || type == RecordType.DEFAULT);
            if (typeMatches && (assigned || folder.getFolderCode() == item.getFolderCode()))
                return true;
        }
        return false;
    }

    /**
     * The user's items, loaded from the server (every task in the user's folders of the list, and
     * in those the held items were loaded for) when not held or when a listed folder was not loaded.
     */
    private Map<Integer, TaskItem> load(UserInfoData user, GroupFolderData[] folders) {
        List<GroupFolderData> userFolders = new ArrayList<>();
        synchronized (this) {
            Map<Integer, TaskItem> tasks = tasksByUser.get(user.getUserCode());
            if (tasks != null)
                userFolders.addAll(foldersByUser.get(user.getUserCode()));
            boolean loaded = tasks != null;
            if (folders != null)
                for (GroupFolderData folder : folders)
                    if (folder != null && folder.getUserCode() == user.getUserCode() && !userFolders.contains(folder)) {
                        userFolders.add(folder);
                        // Any listed folder not loaded yet forces a new query over the old and new
                        // folders together, so a user's folder list only grows.
                        loaded = false;
                    }
            if (loaded)
                return tasks;
        }
        Map<Integer, TaskItem> tasks = new LinkedHashMap<>();
        // The query runs without the lock, so two threads may load the same user at once. The
        // check below decides which result is kept.
        ResultSetInterface rs = new TaskQuery(TaskQuery.TASK_LIST, 0, "", new UserInfoData[] { user },
                userFolders.toArray(new GroupFolderData[0]), session).execute();
        if (rs != null) {
            while (rs.moveNext()) {
                Task task = new Task(session);
                // Rows that parseRecord rejects are skipped.
                if (!task.parseRecord(rs))
                    continue;
                TaskItem item = new TaskItem(task, access(task, userFolders));
                item.sortKey = rs.getLong(46);
                item.recipientCodes = rs.getStringNoNull(47);
                tasks.put(item.getItemCode(), item);
            }
            // A null result stores an empty map, so the user counts as loaded with no tasks until
            // the entry is dropped.
            rs.close();
        }
        synchronized (this) {
            Map<Integer, TaskItem> held = tasksByUser.get(user.getUserCode());
            // A map stored meanwhile is kept when its folders cover every folder just queried.
            // Otherwise this load replaces it.
            if (held != null && !foldersByUser.get(user.getUserCode()).containsAll(userFolders))
                held = null;
            if (held != null)
                return held;
            tasksByUser.put(user.getUserCode(), tasks);
            foldersByUser.put(user.getUserCode(), userFolders);
            return tasks;
        }
    }

    /**
     * The user's access to a task: that of its folder; full access (2) is lowered to read (1) for
     * a task whose own access bits are 1 when access is strict or the task is a ticket task.
     */
    private int access(Task task, List<GroupFolderData> folders) {
        // With no matching folder the access stays 0.
        int access = 0;
        boolean assigned = task.holderUserCode != task.data.userCode;
        for (GroupFolderData folder : folders) {
            RecordType type = folder.getRecordType();
            // An assigned task takes the first ASSIGNEDTASK folder; an own task takes its group
            // folder of any other type.
            if (assigned ? type == RecordType.ASSIGNEDTASK
                    : folder.getFolderCode() == task.data.taskGroupCode && type != RecordType.ASSIGNEDTASK) {
                access = folder.getUserAccess();
                break;
            }
        }
        // The whole value becomes 1, so any bits above the low four are dropped too. Example:
        // folder access 0x12 with tickets on and accessType 1 gives 1.
        if ((access & 0xf) == 2 && (settings.ticketsEnabled || (task.data.bitFlags & 0x1) > 0) && (task.data.accessType & 0x7) == 1)
            access = 1;
        return access;
    }
}
