package task;

import common.AccessEntry;
import common.EventRegistry;
import common.SearchCriteria;
import common.planner.ContactLinks;
import common.planner.ModuleState;
import common.planner.PlannerItem;
import common.planner.TaskPanelInterface;

import com.uvc.ApplicationHost;
import com.uvc.core.ApplicationInterface;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.CategoryData;
import com.uvc.data.ContactInfoData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.MenuItem;
import com.uvc.ui.tree.FolderTreeNode;
import com.uvc.ui.window.FramePrefs;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.WindowInterface;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import javax.swing.JComboBox;

import app.tasks.Task;
import app.task.TaskQuery;

public final class TaskNoteController extends AbstractPanelPluggableModule implements
        TaskPanelInterface, ModuleActionComponentInterface,
        ModuleActionComponentLinkInterface, ModuleCacheInterface,
        ModuleItemHandlerInterface, ActionListener, KeyListener {
    
    GlobalPoolInterface globalPool;
    
    ApplicationHost moduleHost;
    
    TaskPanel eventForwarder;
    
    private DashboardTaskView dashboardPanel;
    
    EventRegistry dataService;
    
    private TaskModulePanel contentPanel;
    
    private TaskFolderTree folderTree;
    
    List taskList;
    
    private final Object lock = new Object();
    
    private final Object cacheLock = new Object();
    
    private UserInfoData[] users = new UserInfoData[0];
    
    GroupFolderData[] folderData;
    
    GroupFolderData[] sharedFolders;
    
    GroupFolderData[] allFolders2;
    
    private CategoryData[] categories;
    
    private SearchCriteria[] savedSearches = new SearchCriteria[0];
    
    private FramePrefs framePosition = new FramePrefs("TaskFramePos", false);
    
    PreferenceProperties preferences;
    
    private PreferenceProperties folderPreferences;
    
    private TaskDataCache taskCache;
    
    private Calendar calendar = Calendar.getInstance();
    
    private int searchMode = 0;
    
    private boolean foldersDirty = false;
    
    static final int TASK_MODE = 1;
    
    static final int FOLDER_MODE = 2;
    
    private MenuItem printItem;
    
    MenuItem accessSettings;
    
    private ArrayMap cacheEntries = new ArrayMap();
    
    private final ModuleState filterSettings = new ModuleState();
    
    JComboBox categoryCombo;
    
    
    void notifyAssignedTask(boolean added, ContactLinks taskEntry, int loggedInUserCode) {
        String msgText = null;
        if (added) {
            // Flag bit 0 enables notices for additions, and bit 1 enables notices for removals.
            // When the matching bit is clear, no message is sent.
            if ((this.dataService.flags & 1) > 0) {
                msgText = LocaleUtils.getString(
                        "Resources/Task/LocaleInfo", "AssignedTaskModification1") + ' ' + this.dataService.firstName + ' ' + this.dataService.lastName;
            }
        } else {
            if ((this.dataService.flags & 2) > 0) {
                msgText = LocaleUtils.getString(
                        "Resources/Task/LocaleInfo", "AssignedTaskModification2") + ' ' + this.dataService.firstName + ' ' + this.dataService.lastName;
            }
        }
        if (msgText != null) {
            // Tab-separated header (user, folder, item, change kind), then the readable text
            String msgInformation = "V2\t" + 1 + '\t' + 2 + '\t' +
                    taskEntry.getUserCode() + '\t' + taskEntry.getFolderCode() + '\t' +
                    taskEntry.getItemCode() + '\t' + (added ? "1\r" : "2\r") +
                    msgText + ".\n" + taskEntry.text;
            // The note suffix is added only when a non-empty note exists.
            if (taskEntry.getNote() != null && taskEntry.getNote().length() > 0) {
                msgInformation = msgInformation + " (" + taskEntry.getNoteSuffix() + ')';
            }
            msgInformation = msgInformation + " - " +
                    LocaleUtils.getString("Resources/Task/LocaleInfo",
                    "Please_go_to_your_task_module_to_get_additional_details.");
            MessengerModuleInterface messenger =
                    this.moduleHost.getMessengerModule();
            messenger.sendMessageCmd(loggedInUserCode, 120,
                    MessengerModuleInterface.MessageFlags.SAVEMESSAGE, MessengerModuleInterface.MessageStatus.DEFAULT,
                    LocaleUtils.getString("Resources/Task/LocaleInfo",
                    "TaskNotification"), msgInformation, null, 0, true);
        }
    }
    
    
    /**
     * Users in the active view are checked first. Users held by cached search states count only
     * when includeCached is set, and states without cached users are skipped.
     */
    boolean containsUserCode(int userCode, boolean includeCached) {
        for (UserInfoData user : users) {
            if (user.getUserCode() == userCode) {
                return true;

            }
        }
        
        if (includeCached) {
            for (ModuleState state : (Collection<ModuleState>)this.cacheEntries.values()) {
                if (state.cachedUsers == null) {
                    continue;
                }
                
                for (UserInfoData user : state.cachedUsers) {
                    if (user.getUserCode() == userCode) {
                        return true;

                    }
                }
            }
        }
        
        return false;
    }
    
    
    TaskItem[] loadTasks(int[] ids, UserInfoData[] users, GroupFolderData[] folders, boolean reload, boolean bypassAccessCheck) {
        // An empty id list returns at once without touching the cache or querying.
        if (ids.length == 0) {
            return new TaskItem[0];
        }
        
        // Cached tasks go into the result first, and anything loaded from the query is appended
        // after them, so the result order does not follow the order of ids.
        ArrayList list = new ArrayList(ids.length);
        final ArrayList idsToLoad = new ArrayList();
        if (!reload) {
            list.addAll(Arrays.asList(this.taskCache.takeTasks(ids, users, idsToLoad)));
        } else {
            for (int i = 0; i < ids.length; i++) {
                idsToLoad.add(ids[i]);
            }
        }
        
        if (idsToLoad.size() > 0) {
            
            Iterator iter = idsToLoad.iterator();
            while (iter.hasNext()) {
                // Collect the ids into comma-separated chunks of about 7900 characters
                StringBuilder sb = new StringBuilder();
                do {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    
                    // Each chunk takes at least one id; ids are appended until the text passes
                    // 7900 characters, so one chunk can run a little over that before a query is
                    // built from it.
                    sb.append(((Integer)iter.next()).toString());
                } while (iter.hasNext() && sb.length() <= 7900);
                
                TaskQuery q;
                // A single id for a single user is queried directly by item and folder code. In
                // that case the chunk text is not used, and folders must hold at least one entry.
                if (ids.length == 1 && users.length == 1) {
                    q = new TaskQuery(1, TASK_MODE, ids[0], folders[0].getFolderCode(), users[0].getUserCode(), this.moduleHost);
                                }
                else {
                    q =
                            new TaskQuery(3, TASK_MODE, sb.toString(), users, folders, this.moduleHost);
                }
                
                q.setLoadAll(false);
                ResultSetInterface rs =
                        (bypassAccessCheck ? q.fetchAll() : q.fetch());
                if (rs != null) {
                    for (; rs.moveNext(); ) {
                        Task task = new Task(this.moduleHost);
                        if (!task.parseRecord(rs)) {
                            continue;
                        }
                        
                        // Tasks in state 5 or 6 are treated as belonging to folder 0, so the
                        // folder lookup below keeps no folder access for them.
                        if (task.data.state == 5 ||
                                task.data.state == 6) {
                            task.data.folderCode = 0;
                        }
                        
                        // When no matching group folder is found, access is 0, meaning no
                        // folder-based rights.
                        GroupFolderData folderData = findGroupFolder(task.taskCode, task.data.folderCode);
                        int access = (folderData == null ? 0 : folderData.getUserAccess());
                        
                        // Access level 2 in the low nibble is lowered to 1 when strict access is
                        // on or the task has flag bit 0 set, and its own access bits are exactly
                        // 1. For example, access 0x12 with accessFlags 0x9 becomes 1.
                        if ((access & 0xf) == 2 && (this.dataService.strictAccess ||
                                (task.data.flags & 0x1) > 0) &&
                                (task.data.accessFlags & 0x7) ==
                                1) {
                            access = 1;
                        }
                        list.add(new TaskItem(task, access));
                    }
                    rs.close();

                }
            }
        }
        
        return (TaskItem[])list.toArray(new TaskItem[list.size()]);
    }
    
    
    public void refreshCache(int refreshType, int param1, String[] refreshTypeSpecificData) {
        switch (refreshType) {
            case 6:
            case 15: {
                    boolean added = false;
                    String[] specificData = null;
                    
                    final int[] additionalUserCodes;
                    // When more than five data fields are present, field 4 holds extra
                    // comma-separated user codes. param1 is always the first entry, so a value of
                    // "7,9" with param1 3 gives {3, 7, 9}. An unparsable code becomes 0.
                    if (refreshTypeSpecificData.length > 5) {
                        final String token = refreshTypeSpecificData[4];
                        final String[] parts = StringUtils.split(token, ',');
                        additionalUserCodes = new int[parts.length + 1];
                        additionalUserCodes[0] = param1;
                        for (int i = 0; i < parts.length; i++) {
                            additionalUserCodes[i + 1] =
                                    NumberUtils.parseInt(parts[i], 0);

                        }
                    } else {
                        additionalUserCodes = new int[] { param1 };
                    }
                    
                    for (int i = 0; i < additionalUserCodes.length; i++) {
                        if (containsUserCode(additionalUserCodes[i], true)) {
                            added = true;
                        }
                    }
                    
                    if (refreshTypeSpecificData.length > 2) {
                        specificData = StringUtils.split(refreshTypeSpecificData[2], '\t');
                    }
                    
                    // With no known user affected, or with the tab-separated payload missing or
                    // shorter than four fields, the cache for every listed user is dropped instead
                    // of being patched. Other modules are only told about it when one of the users
                    // is known.
                    if (!added || specificData == null || specificData.length < 4) {
                        for (int i = 0; i < additionalUserCodes.length; i++) {
                            this.taskCache.removeUser(additionalUserCodes[i]);
                        }
                        
                        if (added) {
                            this.moduleHost.sendRefresh(2, refreshType, param1, this,
                                    RefreshScreenInterface.RefreshType.REFRESHCACHE, null);
                        }
                    } else {
                        String[] v1Data = StringUtils.split(specificData[0], ',');
                        final int addedId = NumberUtils.parseInt(specificData[1], 0);
                        final int removedId = NumberUtils.parseInt(specificData[2], 0);
                        int type = NumberUtils.parseInt(specificData[3], 0);
                        
                        int[] addedCodes = new int[v1Data.length];
                        for (int i = 0; i < addedCodes.length; i++) {
                            addedCodes[i] = NumberUtils.parseInt(v1Data[i], 0);
                        }
                        
                        // When the added and removed folder ids differ, the task moved between
                        // folders, so the whole cache for param1 is discarded.
                        if (removedId != addedId) {
                            this.taskCache.removeUser(param1);
                        }
                        
                        final ArrayList userList = new ArrayList();
                        final ArrayList users2 = new ArrayList();
                        
                        for (int max = additionalUserCodes.length, i = 0; i < max; i++) {
                            // Each listed user is marked changed before its cached entries are
                            // checked.
                            TaskQuery.markChanged(this.globalPool, additionalUserCodes[i], true);
                            
                            final UserInfoData user = findUser(additionalUserCodes[i]);
                            final GroupFolderData folder =
                                    findGroupFolder(additionalUserCodes[i], (param1 == additionalUserCodes[i] ? addedId : 0));
                            if (folder != null && this.taskCache.hasTaskEntries(new UserInfoData[] { user }, new GroupFolderData[] { folder }, false)) {
                                userList.add(user);
                                users2.add(folder);
                            }
                        }
                        
                        // Only change kinds 0, 1 and 2 are patched into the cache. Any other kind
                        // falls back to dropping the users' caches.
                        boolean valid = (type == 1 || type == 2 || type == 0);
                        
                        if (userList.isEmpty() || addedCodes.length <= 0 || !valid) {
                            for (int i = 0; i < additionalUserCodes.length; i++) {
                                this.taskCache.removeUser(additionalUserCodes[i]);
                            }
                            if (added) {
                                this.moduleHost.sendRefresh(2, refreshType, param1, this,
                                        RefreshScreenInterface.RefreshType.REFRESHCACHE, null);
                            }
                        } else {
                            final UserInfoData[] users = (UserInfoData[])userList.toArray(new UserInfoData[userList.size()]);
                            final GroupFolderData[] folders = (GroupFolderData[])users2.toArray(new GroupFolderData[users2.size()]);
                            TaskItem[] items;
                            // Kind 1 removes the listed tasks from the cache. Kind 2 reloads them
                            // and stores them as existing items. Kind 0 reloads them as new items
                            // and logs a warning when fewer come back than were requested.
                            switch (type) {
                                case 1:
                                    items = this.taskCache.takeTasks(addedCodes, users, null);
                                    for (TaskItem item : items) {
                                        this.taskCache.removeTask(item, false);
                                    }
                                    break;
                                
                                case 2:
                                    items = loadTasks(addedCodes, users, folders, true, true);
                                    for (TaskItem item : items) {
                                        this.taskCache.addTask(item, false);
                                    }
                                    break;
                                
                                default:
                                    items = loadTasks(addedCodes, users, folders, true, true);
                                    if (items.length != addedCodes.length) {
                                        UVCLogger.log(UVCLogger.WARNING, "fetchNewTasks " + "addedList" +
                                                " (" + items.length + ") != " + "response.addedCodes" +
                                                ".length (" + addedCodes.length + ')' + " - " + refreshTypeSpecificData[2]);
                                    }
                                    
                                    for (TaskItem item : items) {
                                        this.taskCache.addTask(item, true);
                                    }
                                    break;
                            }
                            
                            this.moduleHost.sendRefresh(2, refreshType, param1, this,
                                    RefreshScreenInterface.RefreshType.REFRESHCACHE, null);
                        }
                    }
                    break;
                }
            case 30:
            case 33:
                final int accessLevel =
                        ModuleUtils.getTableRefFromAccountManagementFolderTableRef(refreshType);
                // The user cache is dropped only when some access entry or folder for this record
                // type refers to param1. Otherwise the event does not concern this module.
                if (!(getAccessEntry(accessLevel,
                        param1).count > 0 ||
                        this.dataService.lookupAccess(accessLevel, param1, true).count > 0 ||
                        hasFolders(ModuleUtils.getRecordTypeFromTableRef(accessLevel), param1) ||
                        this.dataService.hasAccess(ModuleUtils.getRecordTypeFromTableRef(accessLevel), false, param1))) {
                    
                    break;
                }
                
                this.taskCache.removeUser(param1);
                this.moduleHost.sendRefresh(2, refreshType, param1, this.contentPanel,
                        RefreshScreenInterface.RefreshType.REFRESHUSERCACHE, null);
                break;
            
            
            
            // The cache is always dropped, but screens are refreshed only when the local and
            // service access counts for contacts (2) or calendar (5) differ.
            case 100: {
                    this.taskCache.removeUser(param1);
                    
                    AccessEntry contacts = getAccessEntry(2, param1);
                    final AccessEntry contacts_ = this.dataService.lookupAccess(2, param1, true);
                    final AccessEntry calendar = getAccessEntry(5, param1);
                    final AccessEntry calendar_ = this.dataService.lookupAccess(5, param1, true);
                    
                    if (contacts.count != contacts_.count || calendar.count != calendar_.count) {
                        this.moduleHost.sendRefresh(2, refreshType, param1, this.contentPanel,
                                RefreshScreenInterface.RefreshType.REFRESHUSERCACHE, null);
                    }
                    break;
                }
            default:
                break;
        }
    }
    
    
    @Override
    public void refreshScreen(final RefreshScreenInterface.RefreshType refreshType, Object param) {
        // Today's date is captured again on each refresh so that date-based views do not keep a
        // stale day.
        this.calendar = Calendar.getInstance();
        
        if (null != refreshType) {
            switch (refreshType) {
                case ACCOUNTMAINTENANCE:
                    this.taskCache.removeUser(this.globalPool.getUserIDCode());
                    resetSearchStates(false);
                    sendTaskUpdate(6, null, null, 0);
                    break;
                case REFRESHCACHE:
                    resetSearchStates(false);
                    refreshAllModules();
                    break;
                case UPDATEPREFFOLDERS:
                    sendTaskUpdate(30, null, null, 0);
                    this.foldersDirty = true;
                    // This returns early, so updateSearchText and the forwarder are skipped. The
                    // folder tree is marked for a later rebuild.
                    return;
                case UPDATEPREFUSERCOLORS:
                    // Identity is compared against Boolean.TRUE, so a Boolean made separately with
                    // the value true would not match.
                    if (Boolean.TRUE == param) {
                        sendTaskUpdate(30, null, null, 0);
                    }
                    this.folderTree.applyPreferences(this.preferences, "");
                    rebuildTree();
                    break;
                case UPDATEPREFCUSTOMFIELDS:
                    sendTaskUpdate(30, null, null, 0);
                    break;
                default:
                    break;
            }
        }
        
        updateSearchText();
        this.eventForwarder.onRefresh(refreshType);
    }
    
    
    /**
     * Called after the connection to the server has been reestablished.
     */
    public void reconnectNotify() {
        this.taskCache.removeUnknownUsers(new UserInfoData[0]);
        resetSearchStates(false);
        this.contentPanel.refreshScreen(RefreshScreenInterface.RefreshType.RECONNECTNOTIFY, null);
        if (null != this.dashboardPanel) {
            this.dashboardPanel.onReconnect();
        }
    }
    
    
    
    /**
     * Gets the ModuleType for this Module.
     */
    public ApplicationInterface.ModuleType getModuleType() {
        return ApplicationInterface.ModuleType.TASK;
    }
    
    
    void saveTask(TaskItem item, boolean newItem, boolean filtered) {
        this.taskCache.addTask(item, newItem);
        // Each linked id gets its own copy of the item in the cache. If a link names the owner, or
        // fails to parse and so falls back to the owner, the copy is filed under the item's user
        // code instead.
        for (String linkedId : StringUtils.split(item.getLinkedIds(), ',')) {
            final TaskItem item2 = new TaskItem(item);
            item2.id = NumberUtils.parseInt(linkedId, item.getOwnerCode());
            if (item2.id == item.getOwnerCode()) {
                item2.id = item.getUserCode();
            }
            
            this.taskCache.addTask(item2, newItem);
            TaskQuery.markChanged(this.globalPool, item2.id, true);
        }
        
        if (newItem) {
            // A new item with no modification time gets one computed from its record data.
            if (item.lastModified == 0) {
                item.lastModified = TaskItem.computeTimestamp(item.recordData);
            }
            
            this.dataService.lookupAccess(6, item.id, false);
            // The pending-changes state is read before the reset. Only when nothing was pending is
            // the new item recorded as a single change with the current time.
            boolean dirty = this.filterSettings.hasChanges();
            resetSearchStates(false);
            if (!dirty) {
                this.filterSettings.changedIds.add(item.getItemCode());
                this.filterSettings.setTimestamp(System.currentTimeMillis());
            }
        }
        
        else {
            resetSearchStates(false);
        }
        
        if (filtered) {
            // Item types 0 and 1 are sent as refresh kind 6, and higher types as kind 15. The last
            // argument is 0 for a new item and 2 for an edit.
            if (item.itemType <= 1) {
                sendTaskUpdate(6, new ContactLinks[] { item }, null, (newItem ? 0 : 2));
            } else {
                sendTaskUpdate(15, new ContactLinks[] { item }, null, (newItem ?
                        0 : 2));
            }
            
            this.eventForwarder.onItemChanged(item, newItem, filtered);
            refreshAllModules();
        }
    }
    
    
    void removeTask(TaskItem item) {
        // The access lookup is done before the cache removal and the refresh.
        this.dataService.lookupAccess(6, item.id, true);
        this.taskCache.removeTask(item, false);
        refreshAllModules();
    }
    
    
    boolean isTaskFolder(int taskFilesIndex, int folderId) {
        if (null == this.allFolders2) {
            return false;
        }
        
        for (GroupFolderData allFolder2 : this.allFolders2) {
            if (taskFilesIndex == allFolder2.getUserCode() &&
                    allFolder2.getRecordType() == GroupFolderData.RecordType.TASK &&
                    folderId == allFolder2.getFolderCode()) {
                return true;

            }
        }
        return false;
    }
    
    
    boolean hasPendingTasks() {
        UserInfoData[] filterUsers;
        GroupFolderData[] filterFolders;
        
        // Users and folders are read together under the cache lock so that both come from the same
        // update.
        synchronized (this.cacheLock) {
            filterUsers = this.users;
            filterFolders = this.allFolders2;
        }
        
        // With no users selected this reports that tasks are pending, which differs from
        // getTaskList, where the same case returns an empty list.
        if (filterUsers.length == 0) {
            return true;
        }
        // Modes 1 and 5 count only pending tasks.
        return this.taskCache.hasTaskEntries(filterUsers, filterFolders, (this.searchMode ==
                TASK_MODE || this.searchMode == 5));
    }
    
    
    ArrayList getTaskList() {
        final ArrayList tasksList = new ArrayList();
        UserInfoData[] filterUsers;
        GroupFolderData[] filterFolders;
        
        synchronized (this.cacheLock) {
            filterUsers = this.users;
            filterFolders = this.allFolders2;
        }
        
        final boolean pendingOnly = (this.searchMode == TASK_MODE || this.searchMode == 5);
        
        if (filterUsers.length != 0) {
            this.taskCache.collectTasks(filterUsers, filterFolders, pendingOnly, tasksList);
        }
        
        return tasksList;
    }
    
    
    FramePrefs getFramePosPref() {
        return this.framePosition;
    }
    
    
    GroupFolderData findSelectedFolder(int taskFilesIndex) {
        final FolderTreeNode node = (FolderTreeNode)this.folderTree.getLastSelectedPathComponent();
        
        // A selected tree node wins when it is a task folder of the requested user. Otherwise the
        // first task folder of that user in allFolders2 is used.
        if (node != null && node.isFolderNode() &&
                node.getUserObject() instanceof GroupFolderData &&
                ((GroupFolderData)node.getUserObject()).getUserCode() == taskFilesIndex &&
                ((GroupFolderData)node.getUserObject()).getRecordType() ==
                GroupFolderData.RecordType.TASK) {
            return (GroupFolderData)node.getUserObject();
        }
        
        if (null == this.allFolders2) {
            return null;
        }
        
        for (GroupFolderData allFolder2 : this.allFolders2) {
            if (taskFilesIndex == allFolder2.getUserCode() &&
                    allFolder2.getRecordType() == GroupFolderData.RecordType.TASK) {
                return allFolder2;

            }
        }
        return null;
    }
    
    
    void notifyItemHandlers(ContactLinks[] items, Date endDate, boolean silent) {
        for (final ContactLinks si : items) {
            // Items from other modules, unless silent, are offered to task-aware handlers for a
            // date change. The first handler that accepts it stops the search.
            if (!(si instanceof TaskItem) && !silent) {
                final ModuleItemHandlerInterface[] moduleItemHandlers = this.moduleHost.getModuleItemHandlers(5);
                for (final ModuleItemHandlerInterface moduleItemHandler : moduleItemHandlers) {
                    if (!(moduleItemHandler instanceof TaskPanelInterface)) {
                        continue;
                    }
                    
                    // These calendars start in February 1970, because GregorianCalendar months are
                    // zero-based. originalCal keeps that date when endDate is null.
                    final Calendar originalCal = new GregorianCalendar(1970, 1, 1);
                    final Calendar endCal = new GregorianCalendar(1970, 1, 1);
                    final Calendar dueCal = new GregorianCalendar(1970, 1, 1);
                    if (endDate != null) {
                        originalCal.setTime(endDate);
                    }
                    endCal.setTime(si.getStartDate());
                    dueCal.setTime(si.getDueDate());
                    if (((TaskPanelInterface)moduleItemHandler).applyDateChange(si, DialogUtils.getFrameForComponent(this), originalCal, endCal, dueCal, 0)) {
                        break;
                    }
                }
            }
        }
        
        // The wait cursor is set before the completion runs on a background thread.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.moduleHost.getThreadPool().invokeInBackground(new CompleteTasksTask(this, items, silent));
    }
    
    
    final WindowInterface findOpenWindow(TaskItem item) {
        // An item with code 0 has never been saved, so it can have no open window.
        if (item.getItemCode() == 0) {
            return null;
        }
        
        final List windows = this.framePosition.getWindows();
        for (Object window : windows) {
            final WindowInterface taskWindow = (WindowInterface)window;
            final TaskItem taskItem = ((TaskDetailPanel2)taskWindow.getDetailPanel()).getTaskItem();
            if (taskItem != null && taskItem.getItemCode() == item.getItemCode()) {
                return taskWindow;
            }
        }
        
        return null;
    }
    
    
    TaskDetailPanel2 openTaskDetail(PlannerItem e, short viewerId_, int index4, int folderId, ContactInfoData[] participants, String categoryName, boolean openRepeats, boolean allowReplyButton) {
        // A foreign item is handed to the first handler that opens it. No task window is created
        // in that case, and null is returned.
        if (e != null && !(e instanceof TaskItem)) {
            final ModuleItemHandlerInterface[] moduleItemHandlers = this.moduleHost.getModuleItemHandlers(5);
            for (final ModuleItemHandlerInterface moduleItemHandler : moduleItemHandlers) {
                if (moduleItemHandler.openItem(new ModuleItemData(e.getUserCode(), e.getOwnerCode(),
                        e.getFolderCode(), e.getItemCode(), e.itemType), false, null)) {
                    break;
                }
            }
            return null;
        }
        
        final TaskItem item = (TaskItem)e;
        if (null != item) {
            final WindowInterface interf = findOpenWindow(item);
            if (interf != null) {
                interf.activate();
                return (TaskDetailPanel2)interf.getDetailPanel();

            }
        }
        final List users = getUsers();
        
        // A folder id of -1 means the folder is taken from the current selection, if one is found.
        if (folderId == -1) {
            final GroupFolderData data = findSelectedFolder(index4);
            if (data != null) {
                folderId = data.getFolderCode();
            }
        }
        
        // Index 0 of the category combo means no category, so it is not used as a default.
        if (categoryName == null && categoryCombo.getSelectedIndex() > 0) {
            categoryName = (categoryCombo.getSelectedItem().toString());
        }

        final TaskDetailPanel2 panel = new TaskDetailPanel2(item, users,
                index4, folderId,
                viewerId_, this.dataService, this, participants, categoryName, openRepeats, allowReplyButton, this.moduleHost);
        this.moduleHost.showWindowDetailPanel(DialogUtils.getFrameForComponent(this), panel, getFramePosPref());
        return panel;
    }
    
    
    void deleteItems2(final PlannerItem[] items) {
        boolean hasRecurrences = false;
        for (final PlannerItem item : items) {
            // A single item with pending repeats is enough to make the delete dialog ask for a
            // scope.
            if (item != null && item.pendingCount > 0) {
                hasRecurrences = true;
                break;
            }
        }
        
        if (hasRecurrences) {
            final DeleteTaskDialog dialog = new DeleteTaskDialog(this.moduleHost.getDesktopExtensions().getActiveFrame(), false, 0);
            dialog.showOnGlassPane(this.moduleHost.getDesktopExtensions().getGlassPaneParent(null), () -> {
                if (!dialog.isAccepted()) {
                    return;
                }
                
                // With scope 1, each repeating item first has its pending series handled and its
                // next occurrence created in the background. An item whose next repeat cannot be
                // created is set to null before the delete runs.
                if (dialog.deleteScope == 1) {
                    TaskNoteController.this.moduleHost.getThreadPool().invokeInBackground(() -> {
                            for (int i = 0; i < items.length; i++) {
                                if (items[i] == null || items[i].pendingCount == 0) {
                                    continue;
                                }

                                TaskQuery.runBatch(globalPool, 11, new PlannerItem[]{items[i]}, new String[]{"1"}, true);

                                if (createRepeatTask(items[i]) == null) {
                                    items[i] = null;
                                } else {
                                    items[i].pendingCount = 0;
                                }
                            }

                            final DeleteEdit edit = new DeleteEdit(TaskNoteController.this, items);
                            edit.runOperation(1, 100);
                        });
                } else {
                    final DeleteEdit edit = new DeleteEdit(TaskNoteController.this, items);
                    edit.runOperation(1, 100);
                }
            }, true);
        } else {
            boolean hasTasks = false;
            final ArrayList foreignItemIdentities = new ArrayList();
            for (final PlannerItem item2 : items) {
                if (item2 != null) {
                    if (!(item2 instanceof TaskItem)) {
                        foreignItemIdentities.add(new ModuleItemData(item2.getUserCode(), item2.getOwnerCode(), item2.getFolderCode(), item2.getItemCode(), item2.itemType));
                    } else {
                        hasTasks = true;
                    }
                }
            }
            
            // Foreign items are passed to the first handler that accepts the delete. Task items
            // need a confirmation first.
            if (foreignItemIdentities.size() > 0) {
                final ModuleItemHandlerInterface[] moduleItemHandlers = this.moduleHost.getModuleItemHandlers(5);
                final ModuleItemData[] idents = (ModuleItemData[])foreignItemIdentities.toArray(new ModuleItemData[foreignItemIdentities.size()]);
                for (final ModuleItemHandlerInterface moduleItemHandler : moduleItemHandlers) {
                    if (!moduleItemHandler.deleteItems(idents, null)) {
                        continue;
                    }
                    
                    break;
                }
            }
            
            if (hasTasks) {
                DialogUtils.showConfirmDialog(this.moduleHost.getDesktopExtensions().getActiveFrame(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Are_you_sure_you_want_to_delete_task_?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 1, new DeleteEdit(this, items), true);
            }
        }
    }
    
    
    int getViewMode() {
        return this.searchMode;
    }
    
    
    /**
     * All three fields must match: folder, user and record type.
     */
    GroupFolderData findFolder(GroupFolderData[] folders, int folderId, int userCode, GroupFolderData.RecordType recType) {
        for (final GroupFolderData allFolder : folders) {
            if (allFolder.getFolderCode() == folderId && allFolder.getUserCode() == userCode && allFolder.getRecordType() == recType) {
                return allFolder;

            }
        }
        return null;
    }
    
    
    UserInfoData[] getUserInfos() {
        return this.users;

    }
}
