/*
 * Shows the signed-in user's tasks on the dashboard as a checkable list, with a quick-add text
 * field underneath. Reloads start in componentShown or refreshScreen and go through reloadTasks.
 * reloadTasks reads the view preference, shows a busy overlay and hands a LoadDashboardTask built
 * with this view to the thread pool. buildTaskItems turns the controller's task data into list
 * cells, filtered by view type and active folders. Ticking a checkbox toggles a task's status and
 * records it in recentlyChanged, a list guarded by its own lock and shared with a delayed timer
 * task. Popup-menu, mouse and key events end in controller calls, and unregister must be called to
 * detach the view from the server clock.
 */
package app.task;

import com.uvc.core.ApplicationInterface;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.ModuleItemData;
import com.uvc.borders.EdgeBorder;
import com.uvc.ui.CellEditor;
import com.uvc.ui.MenuItem;
import com.uvc.ui.SubMenu;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.BasePanel;
import com.uvc.ui.PopupMenu;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.RadioMenuItem;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.QuickAddTextField;
import com.uvc.ui.ComponentFactory;
import com.uvc.ui.IconType;
import com.uvc.ui.layout.BorderLayoutWrapper;
import com.uvc.ui.cells.TaskListCell;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ClientSession;
import com.uvc.module.ModuleUtils;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import client.ServerClock;
import common.items.TaskItem;
import locale.LocaleResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DashboardTaskView
        extends BasePanel
        implements RefreshScreenInterface, ActionListener, ComponentListener,
        KeyListener, MouseListener {
    /**
     * Receives every task operation this view starts: status changes, deletes, detail windows,
     * categories and printing.
     */
    TaskModule controller;
    ClientSession session;
    private ServerClock clock;
    /**
     * Set when the panel is hidden, or when a refresh arrives while it is not showing, so the next
     * componentShown reloads. reloadTasks clears it before anything else.
     */
    private boolean needsReload = true;
    /**
     * Set true on hide, on folder-preference updates and on reconnect; this class only ever sets
     * it.
     */
    boolean foldersStale = true;
    /**
     * Busy indicator stacked over the list; reloadTasks shows it when called on the event thread.
     */
    JComponent overlay;
    /**
     * Reset to 0 at the start of buildTaskItems and raised once per cell it produces.
     */
    private int visibleTaskCount = 0;
    /**
     * First field of the DashboardTaskView preference. It is passed to getModuleDataVector and
     * matchesFilter, and the value 1 turns off the recent-change grace period in buildTaskItems.
     */
    private int taskViewType = 0;
    private boolean showCompletedTasks = false;
    /**
     * The task built by the last quick add. After the request is sent, its folder and owner codes
     * are read back to check whether the new task will be visible here.
     */
    TaskItem newTask;
    /**
     * Folders whose tasks may appear. While this is null, matchesActiveFolders rejects every task,
     * so the list stays empty.
     */
    GroupFolderData[] activeFolders;
    // tasks whose status was just toggled; they stay listed for a short while
    final LinkedList recentlyChanged = new LinkedList();

    /**
     * initComponents runs first because the lines after it use the scroll pane and quick-add field
     * it creates. The list starts with an empty TaskListModel; markRecentlyChanged casts the model
     * to that type and reads its items. The layout is wrapped so the busy overlay can be added
     * under the "overlay" key at index 0, above the list. The view registers with the session
     * clock for refreshes and listens for checkbox clicks on the list, so unregister must undo the
     * clock registration.
     */
    public DashboardTaskView(TaskModule paramTaskModule, ClientSession
            paramClientSession) {
        initComponents();
        this.controller = paramTaskModule;
        this.session = paramClientSession;
        setMinimumSize(new Dimension(10, 70));


        this.taskList = new TaskList(this);
        this.taskList.setCheckable(true);
        this.scrollPane.setViewportView(this.taskList);

        // The existing BorderLayout, installed by initComponents, is wrapped rather than replaced,
        // so the Center and South placements stay in effect.
        setLayout(new BorderLayoutWrapper((BorderLayout) getLayout()));
        this.overlay = ComponentFactory.createBusyOverlay(IconType.BUSY, false);
        this.overlay.setBounds(0, 0, 40, 40);
        this.overlay.setVisible(false);
        add(this.overlay, "overlay", 0);
        this.overlay.validate();

        // Starts with an empty list, so nothing shows until a reload fills the model.
        this.taskList.setModel(new TaskListModel(this, new ArrayList(0)));

        this.scrollPane.setBorder(new EdgeBorder(false, false, true, false, null));

        this.taskList.addMouseListener(this);
        this.taskList.setItemEditor(new CellEditor(new JTextField()));
        this.taskList.addKeyListener(this);
        this.quickAddField.setActionCommand("AddAction");
        this.quickAddField.addActionListener(this);
        // Clock refreshes arrive in refreshScreen. A TEMPORARY refresh whose argument is the clock
        // itself is ignored there.
        this.clock = this.session.getClock();
        this.clock.addRefreshListener(this);

        this.taskList
                .addPropertyChangeListener("CheckActionEvent", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        // A check click on an empty selection or a read-only task changes nothing.
                        TaskItem localTaskItem = DashboardTaskView.this.getSelectedTask();
                        if ((localTaskItem == null) || (localTaskItem.isReadOnly()))
                            return;
                        DashboardTaskView.this.markRecentlyChanged(localTaskItem);
                        // Toggles between done and not done: status 1 sends "0", and any other
                        // status sends "1". For example, a task at status 2 becomes 1. Operation
                        // code 11 is also what StatusAction sends.
                        DashboardTaskView.this.controller.handleItemsWithText(new TaskItem[]{localTaskItem}, localTaskItem.status != 1 ? "1" : "0", 11, DashboardTaskView.this);
                    }
                });
    }

    /**
     * Removes the clock listener added in the constructor; otherwise the clock keeps calling
     * refreshScreen on this view.
     */
    void unregister() {
        this.clock.removeRefreshListener(this);
    }

    /**
     * Removing the task before adding it keeps one entry per task, stamped with the current time
     * and moved to the tail. The stamp is what the 5000 ms test in buildTaskItems measures.
     */
    private void markRecentlyChanged(final TaskItem paramTaskItem) {
        synchronized (this.recentlyChanged) {
            this.recentlyChanged.remove(paramTaskItem);
            paramTaskItem.setChangeTime(Calendar.getInstance().getTime());
            this.recentlyChanged.add(paramTaskItem);
        }
        // after a delay, drop the task from the list if it no longer matches the view
        this.session.getThreadPool().schedule(new Runnable() {
            public void run() {
                // The entry is dropped before the filter test, so any later rebuild applies
                // matchesFilter to this task again.
                synchronized (DashboardTaskView.this.recentlyChanged) {
                    DashboardTaskView.this.recentlyChanged.remove(paramTaskItem);
                }
                Calendar localCalendar = DashboardTaskView.this.clock.getCalendar();
                // Truncates the server calendar to midnight of the current day, matching the "today"
                // that buildTaskItems passes to matchesFilter.
                Date localDate = new GregorianCalendar(localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH)).getTime();

                // A task that still fits the current view after its change stays in the list.
                if (paramTaskItem.matchesFilter(DashboardTaskView.this.taskViewType, localDate)) {
                    return;
                }
                // Looks up the task in the model's cells by equals and animates away only the
                // first match, passing its index. If the list was rebuilt without the task, no
                // cell matches and nothing happens.
                ArrayList localArrayList = ((TaskListModel) DashboardTaskView.this.taskList.getModel()).items;
                for (int i = 0; i < localArrayList.size(); i++)
                    if (((TaskItem) ((TaskListCell) localArrayList.get(i)).getItem()).equals(paramTaskItem)) {
                        DashboardTaskView.this.taskList.animateRemoval((TaskListCell) localArrayList.get(i), i);

                        return;
                    }
            }
        }, 2000L);
    }

    /**
     * Reloads only when something marked the list stale while the panel was hidden or inactive.
     */
    public void componentShown(ComponentEvent paramComponentEvent) {
        if (this.needsReload) {
            reloadTasks();
        }
    }

    /**
     * Hiding marks tasks and folders stale so the next show reloads them. The dashboard's selected
     * users are cleared through the controller, except during sign-out or a full exit.
     */
    public void componentHidden(ComponentEvent paramComponentEvent) {
        this.needsReload = true;
        this.foldersStale = true;
        if ((this.session.getGlobalPool().isSignOutInProgress()) || (this.session.getGlobalPool().isFullExitInProgress()))
            return;
        this.controller.setModuleSelectedUsers(ApplicationInterface.ModuleType.DASHBOARD, null, null);
    }

    public void componentResized(ComponentEvent paramComponentEvent) {
    }

    public void componentMoved(ComponentEvent paramComponentEvent) {
    }

    /**
     * A reconnect is treated as a RECONNECTNOTIFY refresh, which also marks folders stale.
     */
    public void onReconnect() {
        refreshScreen(RefreshScreenInterface.RefreshType.RECONNECTNOTIFY, null);
    }

    /**
     * Folder-preference and reconnect refreshes mark folders stale. A TEMPORARY refresh sent by
     * the clock is ignored; every other case falls through to a reload. A panel that is not
     * showing only sets needsReload, so the reload waits for componentShown.
     */
    public void refreshScreen(RefreshScreenInterface.RefreshType paramRefreshType, Object paramObject) {
        if ((paramRefreshType == RefreshScreenInterface.RefreshType.UPDATEPREFFOLDERS) || (paramRefreshType == RefreshScreenInterface.RefreshType.RECONNECTNOTIFY)) {
            this.foldersStale = true;
        } else if (paramRefreshType == RefreshScreenInterface.RefreshType.TEMPORARY) {
            if (paramObject == this.clock) {
                return;
            }
        }
        if (!isShowing()) {
            this.needsReload = true;
        } else
            reloadTasks();
    }

    /**
     * Side effect: a private task's folderCode is set to 0 before matching, so private tasks only
     * match an active folder with code 0. A task passes only if one active folder has the same
     * record type, folder code and user code. For example, a task whose type maps to TASK, in
     * folder 3 of user 7, passes only if (TASK, 3, 7) is active.
     */
    private boolean matchesActiveFolders(TaskItem paramTaskItem) {
        if (paramTaskItem.isPrivate()) {
            paramTaskItem.folderCode = 0;
        }
        // Hides the user's own tasks that wait for assignees (a non-empty completion text) unless
        // showCompletedTasks (the "Assigned Owner" choice) is set.
        if ((!this.showCompletedTasks) && (paramTaskItem.getOwnerCode() == paramTaskItem.getUserCode()) && (paramTaskItem.getCompletionText() != null) && (paramTaskItem.getCompletionText().length() > 0))
            return false;
        if (this.activeFolders != null) {
            // The record type is derived from the task's table type, so folders of other record
            // types never match.
            GroupFolderData.RecordType localRecordType = ModuleUtils.getRecordTypeFromTableRef(paramTaskItem.getType());

            for (GroupFolderData localGroupFolderData : this.activeFolders) {
                if (localGroupFolderData.getRecordType() != localRecordType)
                    continue;
                if (paramTaskItem.folderCode != localGroupFolderData.getFolderCode())
                    continue;
                if (paramTaskItem.getUserCode() != localGroupFolderData.getUserCode())
                    continue;
                return true;
            }
        }

        return false;
    }

    /**
     * Clearing needsReload first means a componentShown arriving during the load does not start a
     * second one.
     */
    private void reloadTasks() {
        this.needsReload = false;
        // The busy cursor and the overlay are shown only when running on the
        // event thread.
        if ((SwingUtilities.isEventDispatchThread()) && (!this.overlay.isVisible())) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            this.overlay.setVisible(true);
        }
        // The preference is a comma list. The first field is the view type and the second is "1"
        // for "Assigned Owner" (show own tasks assigned to others). For example "0,1,1,1" gives
        // view type 0 with those tasks shown. Missing fields leave the previous values unchanged,
        // and an unparsable view type falls back to 0.
        String viewTypeSetting = this.session.getUserPreferenceData()
                .getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE)
                .getProperty(null, "DashboardTaskViewType", "0,1,1,1");

        // Fields beyond the second are read here but not used in this class.
        String[] arrayOfString = StringUtils.split(viewTypeSetting, ',');
        if (arrayOfString.length > 0)
            this.taskViewType = NumberUtils.parseInt(arrayOfString[0], 0);
        if (arrayOfString.length > 1)
            this.showCompletedTasks = ((arrayOfString[1].length() > 0) && (arrayOfString[1].equals("1")));
        // The load runs on the session thread pool, so the caller, often the event thread, returns
        // at once.
        this.session.getThreadPool().invokeInBackground(new LoadDashboardTask(this));
    }

    /**
     * Returns the task behind the selected cell, or null when nothing is selected; each action
     * handler checks this.
     */
    TaskItem getSelectedTask() {
        TaskListCell localTaskListCell = (TaskListCell) this.taskList.getSelectedValue();
        if (localTaskListCell == null)
            return null;
        return (TaskItem) localTaskListCell.getItem();
    }

    /**
     * The controller's tasks are sorted with TaskComparator before filtering, so cells appear in
     * that order. A task becomes a cell only if it passes matchesFilter, or was changed recently,
     * and also passes the active-folder test. The midnight date "today" is taken from the server
     * clock, while "now" for recency comes from the local clock, matching the stamp set in
     * markRecentlyChanged.
     */
    ArrayList buildTaskItems(int paramInt) {
        this.visibleTaskCount = 0;
        ArrayList cells = new ArrayList();

        // One icon instance is shared by every cell built in this pass.
        ImageIcon localImageIcon = IconLoader.getIcon("ToDo16", true);

        Calendar localCalendar = this.clock.getCalendar();
        Date today = new GregorianCalendar(localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH)).getTime();
        List localList = this.controller.getModuleDataVector(ApplicationInterface.ModuleType.DASHBOARD, this.taskViewType, this);

        Collections.sort(localList, new TaskComparator(this, false));
        Date now = Calendar.getInstance().getTime();

        for (TaskItem task : (List<TaskItem>) localList) {
            boolean recent = false;
            // View type 1 skips the recent-change scan, so there toggled tasks follow
            // matchesFilter at once. An empty list also skips taking the lock.
            if ((this.taskViewType == 1) || (this.recentlyChanged.isEmpty()))
                ;
            else
                synchronized (this.recentlyChanged) {
                    for (Iterator localIterator = this.recentlyChanged.iterator(); localIterator.hasNext(); ) {
                        TaskItem changedTask = (TaskItem) localIterator.next();
                        // A recent change keeps a task listed for 5000 ms even when matchesFilter
                        // would hide it. Older entries are pruned during this scan, so the list
                        // never grows without bound. The markRecentlyChanged timer removes them
                        // after 2000 ms in any case.
                        if (now
                                .getTime() - changedTask.getChangeTime().getTime() > 5000L) {
                            localIterator.remove();
                        } else if (changedTask.equals(task)) {
                            recent = true;
                            break;
                        }
                    }
                }
            // The folder filter still applies to recently changed tasks; only the matchesFilter
            // test is bypassed.
            if ((!recent) && (!task.matchesFilter(this.taskViewType, today)))
                continue;
            // This call may also reset a private task's folderCode to 0, as a side effect of
            // matchesActiveFolders.
            if (!matchesActiveFolders(task)) continue;
            this.visibleTaskCount += 1;
            StringBuilder label = new StringBuilder();
            // Tasks with recipients get their names as a prefix, so a cell reads like "names -
            // subject"; tasks without recipients show only their own text.
            if ((task.getRecipients() != null) && (task.getRecipients().length() > 0)) {
                label.append(task.getRecipientNames()).append(" - ");
            }
            label.append(task.toString());
            TaskListCell cell = new TaskListCell(label.toString(), task, localImageIcon);
            // Status 1 is shown as ticked, the same value the checkbox listener toggles against.
            if (task.status == 1) {
                cell.setChecked(true);
            }
            cells.add(cell);
        }

        return cells;
    }

    /**
     * Only an exact double click opens the task; a triple click reports count 3 and does nothing.
     */
    public void mouseClicked(MouseEvent paramMouseEvent) {
        if (paramMouseEvent.getClickCount() == 2)
            openSelectedTask();
    }

    /**
     * Press and release both try the popup because, depending on the platform, Swing reports the
     * popup trigger on one or the other.
     */
    public void mousePressed(MouseEvent paramMouseEvent) {
        showPopupMenu(paramMouseEvent);
    }

    public void mouseReleased(MouseEvent paramMouseEvent) {
        showPopupMenu(paramMouseEvent);
    }

    public void mouseEntered(MouseEvent paramMouseEvent) {
    }

    public void mouseExited(MouseEvent paramMouseEvent) {
    }

    /**
     * Opens the detail window for the selection with the session user's ID code; with no selection
     * nothing happens.
     */
    private void openSelectedTask() {
        TaskItem localTaskItem = getSelectedTask();
        if (localTaskItem == null)
            return;
        this.controller.openTaskDetail(localTaskItem, (short) 0, this.session.getGlobalPool().getUserIDCode(), -1, null, null, false, false);
    }

    /**
     * Builds a new menu on every trigger, with this view as the listener for each item. Menu state
     * follows the selection: Open, Forward and Print need a task, while Delete, Assign, Status and
     * Categories also need it to be writable. New Task is always enabled.
     */
    private void showPopupMenu(MouseEvent paramMouseEvent) {
        if (!paramMouseEvent.isPopupTrigger()) {
            return;
        }
        Component localComponent = paramMouseEvent.getComponent();
        Point localPoint = paramMouseEvent.getPoint();

        TaskItem localTaskItem = getSelectedTask();

        PopupMenu localPopupMenu = new PopupMenu();
        MenuItem newTaskMenuItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "New_Task...", "New_Task...", "NewTaskAction", this, true, false, false));

        MenuItem openMenuItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Open", "Open...", "EditTaskAction", this), true);

        MenuItem deleteMenuItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete", "Delete...", "DeleteTaskAction", this), true);

        MenuItem categoriesMenuItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Categories", "Categories...", "CategoryAction", this, true, false, false), true);

        MenuItem forwardMenuItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Forward_via_e-mail", "Forward_via_e-mail...", "ForwardAction", this), true);

        MenuItem printMenuItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction", this), true);

        MenuItem assignMenuItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Assign_Task...", "AssignTaskAction", this));

        SubMenu localSubMenu = new SubMenu("Resources/MainPackage/LocaleInfo", "Status", null, false);
        ButtonGroup localButtonGroup = new ButtonGroup();
        // Adds one radio item per localized status string, all with command "StatusAction". An
        // item's position is the status value it stands for; both the preselection and
        // actionPerformed rely on this order.
        for (String statusText : LocaleResources.getStringArray("TaskStatusText")) {
            RadioMenuItem statusMenuItem = new RadioMenuItem(ActionFactory.createAction(null, null, "StatusAction", this));
            statusMenuItem.setText(statusText);
            localButtonGroup.add(statusMenuItem);
            localSubMenu.add(statusMenuItem);
        }

        localPopupMenu.add(newTaskMenuItem);
        localPopupMenu.add(openMenuItem);
        localPopupMenu.add(deleteMenuItem);
        localPopupMenu.add(new MenuSeparator());
        localPopupMenu.add(assignMenuItem);
        localPopupMenu.add(localSubMenu);
        localPopupMenu.add(new MenuSeparator());
        localPopupMenu.add(categoriesMenuItem);
        localPopupMenu.add(new MenuSeparator());
        localPopupMenu.add(forwardMenuItem);
        localPopupMenu.add(printMenuItem);

        openMenuItem.setEnabled(localTaskItem != null);
        deleteMenuItem.setEnabled((localTaskItem != null) && (!localTaskItem.isReadOnly()));
        localSubMenu.setVisible((localTaskItem != null) && (!localTaskItem.isReadOnly()));

        categoriesMenuItem.setEnabled((localTaskItem != null) && (!localTaskItem.isReadOnly()));
        forwardMenuItem.setEnabled(localTaskItem != null);
        printMenuItem.setEnabled(localTaskItem != null);
        assignMenuItem.setEnabled((localTaskItem != null) && (!localTaskItem.isReadOnly()));
        // Preselects the current status only when the submenu has an item at that index. For
        // example, status 2 with three items selects the third; a status beyond the list selects
        // nothing.
        if ((localTaskItem != null) && (localSubMenu.getMenuComponentCount() > localTaskItem.status))
            ((RadioMenuItem) localSubMenu.getMenuComponent(localTaskItem.status)).setSelected(true);
        PopupUtils.show(localPopupMenu, localComponent, localPoint);
    }

    /**
     * Every branch reads the selection at the start of the event. Each command string matches one
     * menu item's command, or the quick-add field's "AddAction".
     */
    public void actionPerformed(ActionEvent paramActionEvent) {
        String str = paramActionEvent.getActionCommand();
        TaskItem localTaskItem = getSelectedTask();
        if (str == "AddAction") {
            // The field is read and trimmed before reset clears it.
            String text = this.quickAddField.getText().trim();
            ((QuickAddTextField) this.quickAddField).reset();

            // A new task of the current user, using that user's access type, with the remaining
            // codes 0.
            this.newTask = new TaskItem(0, this.controller.getCurrentUser().getUserCode(), this.controller.getCurrentUser().getAccessType(), 0, 0);

            // Quick-added tasks go into the first active folder; with none (not loaded yet, or none
            // chosen) they stay in the user's default task folder (0).
            if ((this.activeFolders != null) && (this.activeFolders.length > 0))
                this.newTask.folderCode = this.activeFolders[0].getFolderCode();
            this.newTask.subject = text;
            // Whitespace-only input sends nothing, though newTask has already been replaced.
            if (text.length() > 0) {
                this.controller.handleItemsWithText(new TaskItem[]{this.newTask}, text, 10, this);
                // If the active folders are loaded and the new task's folder is not among them, a
                // warning names the owner's task folder, because the new entry will not appear in
                // this view.
                if ((this.activeFolders != null) && (this.controller.findFolder(this.activeFolders, this.newTask.folderCode, this.newTask.getOwnerCode(), GroupFolderData.RecordType.TASK) == null)) {
                    GroupFolderData folder = this.controller.findFolder(this.newTask.getOwnerCode(), GroupFolderData.RecordType.TASK);
                    String message = StringUtils.replace(LocaleUtils.getString("Resources/LocaleInfo", "NewEntryAddedToNonActiveFolderWarning"), "%1", folder != null ? folder.toString() : "");

                    DialogUtils.showMessage(DialogUtils.getFrameForComponent(this), message, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), JOptionPane.INFORMATION_MESSAGE, false);
                }
            }
        } else if (str == "NewTaskAction") {
            // A null item asks the detail window for a new task instead of an existing one.
            this.controller.openTaskDetail(null, (short) 0, this.session.getGlobalPool().getUserIDCode(), -1, null, null, false, false);
        } else if (str == "EditTaskAction") {
            this.controller.openTaskDetail(localTaskItem, (short) 0, this.session.getGlobalPool().getUserIDCode(), -1, null, null, false, false);
        } else {
            if (str == "DeleteTaskAction") {
                if (localTaskItem != null) {
                    this.controller.deleteTasks(new TaskItem[]{localTaskItem});
                }
            } else if (str == "CategoryAction") {
                if (localTaskItem != null)
                    this.controller.chooseCategories(new TaskItem[]{localTaskItem}, DialogUtils.getFrameForComponent(this));
            } else if (str == "AssignTaskAction") {
                // Same call as EditTaskAction except that the seventh argument is true.
                this.controller.openTaskDetail(localTaskItem, (short) 0, this.session.getGlobalPool().getUserIDCode(), -1, null, null, true, false);
            } else if (str == "StatusAction") {
                if (localTaskItem == null) {
                    return;
                }
                // The event source is the chosen radio item, and its parent is the submenu's
                // popup. Swing has already selected the clicked item in its ButtonGroup, so the
                // selected index is the new status. For example, picking the third entry sends "2"
                // with operation 11. Unlike the checkbox toggle, this call passes null instead of
                // this view.
                JPopupMenu statusMenu = (JPopupMenu) ((JComponent) paramActionEvent.getSource()).getParent();
                for (int i = 0; i < statusMenu.getComponentCount(); i++)
                    if (((RadioMenuItem) statusMenu.getComponent(i)).isSelected()) {
                        this.controller.handleItemsWithText(new TaskItem[]{localTaskItem}, Integer.toString(i), 11, null);

                        return;
                    }
            } else if (str == "PrintAction") {
                if (localTaskItem == null) {
                    return;
                }
                // Printing uses the selected task's user, owner, folder, item and type codes,
                // wrapped in a single ModuleItemData.
                this.session.showPrintDialog(DialogUtils.getFrameForComponent(this), this.controller.getItemPrintingPreferencePanels(new ModuleItemData[]{new ModuleItemData(localTaskItem.getUserCode(), localTaskItem.getOwnerCode(), localTaskItem.getFolderCode(), localTaskItem.getItemCode(), localTaskItem.getTypeCode())}), false, null);
            } else if (str == "ForwardAction") {
                this.controller.showTaskInBackground(localTaskItem);
            }
        }
    }

    public void keyTyped(KeyEvent paramKeyEvent) {
    }

    /**
     * The delete key deletes only a writable selected task, but the event is consumed either way.
     * Enter opens the selection, and consuming it keeps the list from handling the key itself.
     */
    public void keyPressed(KeyEvent paramKeyEvent) {
        int i = paramKeyEvent.getKeyCode();
        if (PopupUtils.isDeleteKey(i)) {
            TaskItem localTaskItem = getSelectedTask();
            if ((localTaskItem != null) && (!localTaskItem.isReadOnly())) {
                this.controller.deleteTasks(new TaskItem[]{localTaskItem});
            }

            paramKeyEvent.consume();
        } else if (i == KeyEvent.VK_ENTER) {
            openSelectedTask();

            paramKeyEvent.consume();
        }
    }

    public void keyReleased(KeyEvent paramKeyEvent) {
    }

    /**
     * Called first by the constructor, before any field it creates is read. The list scrolls only
     * vertically in the center, and the quick-add field sits at the top of a white, padded footer
     * in the South region.
     */
    private void initComponents() {
        this.scrollPane = SwingPluggableExtensions.createScrollPane();
        this.footer = new BasePanel(true);
        this.quickAddField = new QuickAddTextField(LocaleUtils.getString("Resources/Task/LocaleInfo", "QuickTaskText"));

        setLayout(new BorderLayout());

        this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(this.scrollPane, "Center");

        this.footer.setBackground(Color.white);
        this.footer.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        this.footer.setLayout(new BorderLayout());

        this.quickAddField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // "First" places the field at the top of the footer's BorderLayout.
        this.footer.add(this.quickAddField, "First");

        add(this.footer, "South");
    }

    private JPanel footer;
    JScrollPane scrollPane;
    private JTextField quickAddField;
    /**
     * Created in the constructor with this view passed in, and given a TaskListModel whose cells
     * hold TaskItem objects.
     */
    TaskList taskList;
}
