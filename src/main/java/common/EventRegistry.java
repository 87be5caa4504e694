package common;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import app.common.FolderCount;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.server.LocalServer;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceData;
import com.uvc.utils.PreferenceProperties;

import shared.SavedViewType;
import shared.SearchCriterion;

/**
 * The signed-in user's preference data as the task and ticket modules use it: the object the
 * host hands out as getUserPreferenceData() (the modules cast it to this class). On top of the
 * host's data it keeps the user's name, the task options (stored in the remote store under
 * "TaskOptions.*"), access lists, saved search views, folder counts, the scheduled task alerts
 * and the panels that want to hear of preference and folder changes.
 */
public class EventRegistry extends UserPreferenceData {
    private static final String OPTIONS = "TaskOptions";
    /** The zoom steps of the notes editor. */
    private static final float[] ZOOM_STEPS = { 0.75f, 0.9f, 1.0f, 1.25f, 1.5f, 2.0f };
    /** The table font size of each FontSizeText entry (small, medium, large, extra large). */
    private static final int[] FONT_SIZES = { 11, 12, 14, 16 };

    public String firstName = "";
    public String lastName = "";
    public String loginName = "";
    public String handle = "";

    /** Task option bits: 1 tell the owner of completion, 2 of changes, 4 do not tell assignees of a new task, 8 assignees may change the task. */
    public int taskOptionFlags;
    public boolean assignedTaskOptionsDisabled;
    public int taskFontSize;
    /** 1 vertical grid lines, 2 horizontal, 3 both. */
    public int taskGridStyle;
    public int taskDefaultStatus;
    public int defaultUserCode;
    /** "V1 " then the RGB values of background, overdue text, grid, overdue background, tab separated. */
    public String taskColors;
    public int taskAlertEnabled;
    public int taskAlertMinutes;
    public int alertLeadDays;
    public int alertLeadHours;
    public boolean alertSound;
    public int alertRepeat;
    public int alertInterval;
    public boolean taskNoDueDate;
    /** Whether every completed task goes through the ticket workflow, not just ticket tasks. */
    public boolean ticketsEnabled;
    public int groupCode;
    public String notesFontSpec;
    /**
     * This is a copy, so changing a factor leaves ZOOM_STEPS as it is for other instances.
     */
    public final float[] zoomFactors = ZOOM_STEPS.clone();
    public int zoomIndex;

    /**
     * Copy-on-write lets fire iterate while panels register or remove themselves, even from inside
     * refreshScreen.
     */
    private final List<RefreshScreenInterface> listeners = new CopyOnWriteArrayList<RefreshScreenInterface>();
    private final Map<String, Integer> knownCounts = new HashMap<String, Integer>();
    private final Map<Integer, TimerTask> alerts = new HashMap<Integer, TimerTask>();
    private Timer alertTimer;
    private int folderUpdates;
    private GlobalPoolInterface globalPool;

    /** The data of the session's user; the session connects it to its pool and server. */
    public EventRegistry() {
    }

    /** Also reads the user's name and task options once the user is known. */
    @Override
    public synchronized void connect(GlobalPoolInterface globalPool, LocalServer server) {
        super.connect(globalPool, server);
        this.globalPool = globalPool;
        // When the user row is not found, the name fields keep "".
        LocalServer.UserRow me = server.findUser(globalPool.getUserIDCode());
        if (me != null) {
            firstName = me.firstName;
            lastName = me.lastName;
            loginName = me.login;
            handle = me.name;
        }
        loadOptions();
    }

    private int me() {
        return globalPool.getUserIDCode();
    }

    private void loadOptions() {
        PreferenceProperties p = getUserProperties(StoreType.REMOTESTORE);
        taskOptionFlags = p.getInt(OPTIONS, "Flags", 0);
        assignedTaskOptionsDisabled = p.getInt(OPTIONS, "AssignedOptionsDisabled", 0) != 0;
        taskFontSize = p.getInt(OPTIONS, "FontSize", 1);
        taskGridStyle = p.getInt(OPTIONS, "GridStyle", 3);
        taskDefaultStatus = p.getInt(OPTIONS, "DefaultStatus", 0);
        defaultUserCode = p.getInt(OPTIONS, "DefaultUser", 0);
        taskColors = p.getProperty(OPTIONS, "Colors", null);
        taskAlertEnabled = p.getInt(OPTIONS, "AlertEnabled", 0);
        taskAlertMinutes = p.getInt(OPTIONS, "AlertMinutes", 15);
        alertLeadDays = p.getInt(OPTIONS, "AlertLeadDays", 0);
        alertLeadHours = p.getInt(OPTIONS, "AlertLeadHours", 0);
        alertSound = p.getInt(OPTIONS, "AlertSound", 1) != 0;
        alertRepeat = p.getInt(OPTIONS, "AlertRepeat", 0);
        alertInterval = p.getInt(OPTIONS, "AlertInterval", 5);
        taskNoDueDate = p.getInt(OPTIONS, "NoDueDate", 0) != 0;
        ticketsEnabled = p.getInt(OPTIONS, "TicketsEnabled", 0) != 0;
        groupCode = p.getInt(OPTIONS, "TicketGroup", 0);
        notesFontSpec = p.getProperty(OPTIONS, "NotesFont", "Dialog-PLAIN-12");
        // The index is clamped to the steps: a stored 9 becomes 5 (2.0), a negative value becomes
        // 0.
        zoomIndex = Math.max(0, Math.min(zoomFactors.length - 1, p.getInt(OPTIONS, "NotesZoom", 2)));
    }

    /**
     * Writes the task options (as the options panel left them) to the remote store and tells the
     * registered panels.
     */
    public void storeSettings() {
        // Only these keys are written. The alert lead, sound, repeat, interval, ticket and group
        // options keep their stored values.
        PreferenceProperties p = getUserProperties(StoreType.REMOTESTORE);
        p.setInt(OPTIONS, "Flags", taskOptionFlags);
        p.setInt(OPTIONS, "AssignedOptionsDisabled", assignedTaskOptionsDisabled ? 1 : 0);
        p.setInt(OPTIONS, "FontSize", taskFontSize);
        p.setInt(OPTIONS, "GridStyle", taskGridStyle);
        p.setInt(OPTIONS, "DefaultStatus", taskDefaultStatus);
        p.setInt(OPTIONS, "DefaultUser", defaultUserCode);
        p.setProperty(OPTIONS, "Colors", taskColors);
        p.setInt(OPTIONS, "AlertEnabled", taskAlertEnabled);
        p.setInt(OPTIONS, "AlertMinutes", taskAlertMinutes);
        p.setInt(OPTIONS, "NoDueDate", taskNoDueDate ? 1 : 0);
        p.setProperty(OPTIONS, "NotesFont", notesFontSpec);
        p.setInt(OPTIONS, "NotesZoom", zoomIndex);
        fire(RefreshType.NORMAL);
    }

    /** The font of the task and ticket tables for the chosen font size. */
    public Font getTableFont() {
        // The index is clamped: taskFontSize 1 gives 12, 7 gives 16, and -1 gives 11.
        int size = FONT_SIZES[Math.max(0, Math.min(FONT_SIZES.length - 1, taskFontSize))];
        return new Font("Dialog", Font.PLAIN, size);
    }

    /** A font from its spec, e.g. "Arial-BOLD-12" (see Font.decode); null spec: the default font. */
    public static Font createFont(String spec) {
        return Font.decode(spec);
    }

    /**
     * Colour number index of a colour list as taskColors holds it ("V1 " then RGB values, tab
     * separated); null when the list has no such colour.
     */
    public static Color getColor(String colors, int index) {
        // Lists without the "V1 " prefix give no colours at all.
        if (colors == null || !colors.startsWith("V1 ")) {
            return null;
        }
        String[] values = colors.substring(3).split("\t");
        // A sign is allowed because Color(int) uses only the low 24 bits. For example, "V1
        // 16777215\t255" at index 1 gives Color(255), pure blue, and -1 gives white.
        if (index < 0 || index >= values.length || !values[index].trim().matches("-?\\d+")) {
            return null;
        }
        return new Color(Integer.parseInt(values[index].trim()));
    }

    // ------------------------------------------------------------------ listeners

    /** The panel gets refreshScreen calls when the options or the folders change. */
    public void register(RefreshScreenInterface listener) {
        // The contains check keeps a panel registered twice from being refreshed twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RefreshScreenInterface listener) {
        listeners.remove(listener);
    }

    private void fire(final RefreshType type) {
        // Listeners always run on the event thread, after the current event, whatever thread
        // changed the data.
        SwingUtilities.invokeLater(() -> {
            for (RefreshScreenInterface l : listeners) {
                l.refreshScreen(type, EventRegistry.this);
            }
        });
    }

    /** Starts a batch of folder changes; the panels hear of them once, at the matching end. */
    public synchronized void beginFolderUpdate() {
        folderUpdates++;
    }

    public void endFolderUpdate() {
        boolean last;
        synchronized (this) {
            // The count is clamped at 0, so an unmatched end still fires but does not push later
            // batches out of step.
            folderUpdates = Math.max(0, folderUpdates - 1);
            last = folderUpdates == 0;
        }
        // The event is fired outside the lock.
        if (last) {
            fire(RefreshType.UPDATEPREFFOLDERS);
        }
    }

    // ------------------------------------------------------------------ access

    /** Who shares the module (2 tasks, 5 projects) with the signed-in user. */
    public AccessEntry[] getAccessList(int module) {
        List<AccessEntry> list = new ArrayList<AccessEntry>();
        for (LocalServer.AccessRow row : getServer().listAccess(me(), module)) {
            LocalServer.UserRow owner = getServer().findUser(row.ownerUser);
            AccessEntry e = new AccessEntry(row.ownerUser, row.accessType, owner != null ? owner.name : null);
            // Each access row is one share.
            e.count = 1;
            list.add(e);
        }
        return list.toArray(new AccessEntry[list.size()]);
    }

    /**
     * The share of the module between the signed-in user and another user: with incoming, what
     * userCode grants the signed-in user, otherwise what the signed-in user grants userCode.
     * count is 1 when there is such a share, else 0 (accessType then 0).
     */
    public AccessEntry getAccessEntry(int module, int userCode, boolean incoming) {
        int owner = incoming ? userCode : me();
        int grantee = incoming ? me() : userCode;
        List<Object[]> rows = query("SELECT AccessType FROM UserAccess WHERE OwnerUser = ? AND Grantee = ? AND Module = ?",
                owner, grantee, module);
        // Only the first row's access type is used; count is the number of rows.
        AccessEntry e = new AccessEntry(userCode, rows.isEmpty() ? 0 : ((Number) rows.get(0)[0]).intValue(), null);
        e.count = rows.size();
        return e;
    }

    /** Whether the signed-in user may see (or, with write, change) userCode's items of the type. */
    public boolean hasAccess(RecordType type, boolean write, int userCode) {
        // Own items need no share and no query.
        if (userCode == me()) {
            return true;
        }
        AccessEntry e = getAccessEntry(type == RecordType.PROJECT ? 5 : 2, userCode, true);
        // The low four bits are the level: 1 read, 2 write. For example, 0x12 has level 2 and
        // allows writing.
        return e.count > 0 && (e.accessType & 0x0F) >= (write ? 2 : 1);
    }

    // ------------------------------------------------------------------ saved views

    /**
     * The saved search views of the module, kept in the remote store under "SavedViews.TASK":
     * one view per line, "name TAB type TAB all(0/1)" followed by "TAB column,operator,text" per
     * criterion.
     */
    public SearchCriteria[] getSavedViews(SavedViewType type) {
        String text = getUserProperties(StoreType.REMOTESTORE).getProperty("SavedViews", type.name(), "");
        List<SearchCriteria> views = new ArrayList<SearchCriteria>();
        int code = 1;
        // Codes are not stored, so a view's code can change when a view before it is removed. An
        // empty text gives one empty line, which is skipped below.
        for (String line : text.split("\n")) {
            String[] parts = line.split("\t");
            // Lines with fewer than three fields or a non-numeric type are dropped without notice.
            if (parts.length < 3 || !parts[1].matches("\\d+")) {
                continue;
            }
            SearchCriteria view = new SearchCriteria(code++, parts[0], Integer.parseInt(parts[1]), null, 0, 1, "1".equals(parts[2]));
            for (int i = 3; i < parts.length; i++) {
                // The limit of 3 lets the text contain commas. For example, "4,1,a,b" gives column
                // 4, operator 1 and text "a,b".
                String[] c = parts[i].split(",", 3);
                if (c.length == 3 && c[0].matches("\\d+") && c[1].matches("\\d+")) {
                    view.criteria.add(new SearchCriterion(Integer.parseInt(c[0]), Integer.parseInt(c[1]), c[2]));
                }
            }
            views.add(view);
        }
        return views.toArray(new SearchCriteria[views.size()]);
    }

    /** Stores the saved search views of the module, in the form getSavedViews reads. */
    public void setSavedViews(SavedViewType type, SearchCriteria[] views) {
        StringBuilder text = new StringBuilder();
        for (SearchCriteria view : views) {
            if (text.length() > 0) {
                text.append('\n');
            }
            // The name is cleaned, so it cannot add a line or field.
            text.append(clean(view.name)).append('\t').append(view.type).append('\t').append(view.isAll() ? '1' : '0');
            for (SearchCriterion c : view.criteria) {
                text.append('\t').append(c.type).append(',').append(c.operator).append(',').append(clean(c.getText()));
            }
        }
        getUserProperties(StoreType.REMOTESTORE).setProperty("SavedViews", type.name(), text.toString());
    }

    /** A name or text without the tabs and line breaks that separate the stored views. */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    // ------------------------------------------------------------------ counts and changes

    /**
     * The number of items in a folder: tasks (table 2) or projects (5) of the signed-in user in
     * the task folder, otherwise the open tickets of the request-type folder.
     */
    public FolderCount getFolderCount(int tableRef, int folderCode, boolean remember) {
        // Any table other than 2 and 5 counts tickets.
        int count = countItems(tableRef == 2 || tableRef == 5 ? tableRef : 0, folderCode);
        if (remember) {
            synchronized (knownCounts) {
                // The key is "tableRef:folderCode", for example "2:17".
                knownCounts.put(tableRef + ":" + folderCode, count);
            }
        }
        return new FolderCount(folderCode, count, null);
    }

    /** Whether the folder's item count differs from the one last remembered for it. */
    public boolean hasChanges(RecordType type, boolean remember, int folderCode) {
        // RecordType.DEFAULT means the ticket folders (0); every other type except PROJECT counts
        // tasks.
        int tableRef = type == RecordType.PROJECT ? 5 : type == RecordType.DEFAULT ? 0 : 2;
        int count = countItems(tableRef, folderCode);
        synchronized (knownCounts) {
            Integer known = knownCounts.get(tableRef + ":" + folderCode);
            if (remember) {
                knownCounts.put(tableRef + ":" + folderCode, count);
            }
            // Integer compared with int unboxes, so values are compared. A folder never remembered
            // always counts as changed.
            return known == null || known != count;
        }
    }

    private int countItems(int tableRef, int folderCode) {
        List<Object[]> rows;
        if (tableRef == 2 || tableRef == 5) {
            rows = query("SELECT COUNT(*) FROM Task WHERE Deleted = FALSE AND UserCode = ? AND TaskGroupCode = ?"
                    + " AND ((TaskType >= 5) = ?)", me(), folderCode, tableRef == 5);
        } else {
            rows = query("SELECT COUNT(*) FROM Ticket WHERE FolderCode = ? AND Status <> 1", folderCode);
        }
        // COUNT(*) always returns exactly one row.
        return ((Number) rows.get(0)[0]).intValue();
    }

    /** The longest notes text of an item of the module (in characters) the server keeps. */
    public int getNoteSizeLimit(int module) {
        // The module is not used: one limit, by default 1,000,000, applies to all modules.
        return getUserProperties(StoreType.REMOTESTORE).getInt(OPTIONS, "NoteSizeLimit", 1000000);
    }

    // ------------------------------------------------------------------ alerts

    /** Drops the scheduled alert of the item. */
    public synchronized void removeAlerts(int module, int itemCode) {
        // Alerts are keyed by item code alone; the module is not part of the key.
        TimerTask t = alerts.remove(itemCode);
        if (t != null) {
            t.cancel();
        }
    }

    /**
     * Schedules the alerts of the tasks of userCode (0: of all users) that have a reminder and
     * are neither completed nor deleted. With pastDue, reminders whose time has passed go off at
     * once; otherwise they are skipped. With replace, an alert already scheduled for one of these
     * tasks is scheduled anew; otherwise it is kept.
     */
    public synchronized void updateAlerts(int module, int userCode, boolean pastDue, boolean replace) {
        List<Object[]> rows = query("SELECT r.TaskCode, r.ReminderTime, t.Subject FROM TaskReminder r JOIN Task t ON t.Code = r.TaskCode"
                + " WHERE r.Duration > 0 AND r.ReminderTime IS NOT NULL AND t.Deleted = FALSE AND t.Status <> 1"
                + " AND (? = 0 OR r.UserCode = ?)", userCode, userCode);
        if (alertTimer == null) {
            // A daemon timer does not keep the application running. It is created on first use and
            // kept.
            alertTimer = new Timer("TaskAlerts", true);
        }
        long now = System.currentTimeMillis();
        for (Object[] r : rows) {
            final int code = ((Number) r[0]).intValue();
            final Date time = (Date) r[1];
            final String subject = r[2] == null ? "" : r[2].toString();
            // Cancelling first means an item never has two scheduled alerts.
            if (replace || !alerts.containsKey(code)) {
                // This re-enters the lock this method already holds.
                removeAlerts(module, code);
            } else {
                continue;
            }
            // With replace, an old alert of a past-due reminder has already been cancelled, so it
            // is dropped rather than kept.
            if (time.getTime() < now && !pastDue) {
                continue;
            }
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The timer thread takes the same lock, so an alert that has fired no longer
                    // counts as scheduled.
                    synchronized (EventRegistry.this) {
                        alerts.remove(code);
                    }
                    // Swing dialogs must be shown on the event thread, not the timer thread.
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, subject, "Task reminder",
                            JOptionPane.INFORMATION_MESSAGE));
                }
            };
            alerts.put(code, task);
            // Past times fire at once, since max makes them now.
            alertTimer.schedule(task, new Date(Math.max(now, time.getTime())));
        }
    }

    private List<Object[]> query(String sql, Object... params) {
        try {
            return getServer().query(sql, params);
        } catch (SQLException e) {
            // SQLException becomes unchecked, so callers need no throws clause.
            throw new IllegalStateException("Preference data query failed: " + e.getMessage(), e);
        }
    }
}
