package task;
import core.EventRegistry;
import com.uvc.ClientSession;
import com.uvc.data.GroupFolderData;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.MenuItem;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.PersistentSplitPane;
import com.uvc.ui.PopupMenu;
import com.uvc.ui.RadioMenuItem;
import com.uvc.ui.SubMenu;
import com.uvc.ui.ToggleMenuItem;
import com.uvc.ui.ToggleToolButton;
import com.uvc.ui.window.FramePositionTracker;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentInterface.LoadingPhase;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface.MessageFlags;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.services.WindowInterface;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSplitPane;

import core.items.ContactLinks;
import core.items.TaskItem;
import core.items.TaskPanelInterface;
import app.task.print.TaskDetailPrintPanel;
import app.task.print.TaskPrintPanel;
import app.task.print.TaskTablePrintPanel;
import locale.LocaleResources;

public final class TaskNoteController extends AbstractPanelPluggableModule implements TaskPanelInterface, ModuleActionComponentInterface, ModuleActionComponentLinkInterface, ModuleCacheInterface, ModuleItemHandlerInterface, ActionListener, KeyListener {
   GlobalPoolInterface globalPool;
   private Frame frame;
   ClientSession moduleHost;
   TaskPanel eventForwarder;
   private DashboardTaskView dashboardPanel;
   EventRegistry dataService;
   UserInfoData currentUser;
   private TaskModulePanel contentPanel;
   private TaskFolderTree folderTree;
   List taskList;
   private final Object cacheLock = new Object();
   private UserInfoData[] users = new UserInfoData[0];
   GroupFolderData[] allFolders2;
   private FramePositionTracker framePosition = new FramePositionTracker("TaskFramePos", false);
   boolean ready = false;
   PreferenceProperties preferences;
   private PreferenceProperties folderPreferences;
   private int searchMode = 0;
   private int categoryIndex = 0;
   private int savedSearchIndex = 0;
   AbstractButton firstViewButton;
   private AbstractButton secondViewButton;
   private AbstractButton activeTasksButton;
   private PopupMenu mainMenu;
   private PopupMenu userMenu;
   private SubMenu currentViewMenu;
   private SubMenu groupByMenu;
   private SubMenu statusMenu;
   private MenuItem newTaskItem;
   private MenuItem openItem;
   private MenuItem deleteItem;
   private MenuItem assignTaskItem;
   private MenuItem moveMenuItem;
   private MenuItem forwardItem;
   private MenuItem categoriesItem;
   private MenuItem exportExcelItem;
   private MenuItem printItem;
   private MenuItem setupFoldersItem;
   MenuItem newFolderItem;
   MenuItem accessSettings;
   MenuItem deleteFolderItem;
   private MenuItem changeColorsItem;
   private MenuItem refreshItem;
   private SubMenu editMenu;
   private SubMenu deleteMenu;
   private SubMenu copyToMenu;
   private SubMenu categoryMenu;
   private SubMenu menuComponents;
   private SubMenu groupByMenu2;
   private SubMenu sortByMenu;
   private SubMenu viewGroupByMenu;
   private SubMenu viewCurrentMenu;
   private ToggleMenuItem advancedSearchMenuItem;
   private ToggleMenuItem detailPaneMenuItem;
   private SubMenu detailPaneLocationMenu;
   private ToggleMenuItem detailPaneToggle;
   private ToggleMenuItem bottomLocationToggle;
   private ToggleToolButton detailPaneButton;
   private JButton dismissButton;
   private ArrayMap cacheEntries = new ArrayMap();
   private JCheckBox assignedOwnerCheckBox;
   private JSplitPane mainSplitPane;
   private JSplitPane detailSplitPane;

   public PluggablePanelInterface[] getPrintingPreferencePanels() {
      // Print panels are offered only after the task list has loaded.
      if (this.taskList == null) {
         return new PluggablePanelInterface[0];
      } else {
         TaskItem[] selected = this.eventForwarder.getSelectedGroups();
         PreferenceProperties prefs = this.preferences;
         // Printing the selection is allowed only when this panel is showing in the host's active
         // frame.
         boolean multisel = this.moduleHost.getDesktopExtensions().getActiveFrame() == DialogUtils.getFrameForComponent(this) && this.isShowing();
         return new PluggablePanelInterface[]{
            new TaskPrintPanel(this.moduleHost, prefs, this.getUsers(), this.users, this, this.searchMode, 0, selected, false, multisel),
            new TaskDetailPrintPanel(this.moduleHost, prefs, this.getUsers(), this.users, this, this.searchMode, 0, selected, false, null, multisel && selected != null),
            new TaskTablePrintPanel(this.moduleHost, prefs, this.eventForwarder.getTaskTable(), false)
         };
      }
   }

   final void saveSelectedFolders() {
      // This does nothing before a task list and folder list exist, so it is safe to call during
      // setup.
      if (this.taskList != null && this.allFolders2 != null) {
         // The folder array is read under the same lock that guards the cache.
         synchronized(this.cacheLock) {
            this.folderTree.saveSelection(this.allFolders2, this.preferences, "SelectedTaskFoldersV2");
         }

      }
   }

   /**
    * The event forwarder is notified first for every store type, before this module writes its own
    * settings.
    */
   public void saveUserProperties(StoreType type) {
      this.eventForwarder.onStoreChanged(type);
      // Layout state goes to the local store; view settings go to the folder preferences for any
      // other store type.
      if (type == StoreType.LOCALSTORE) {
         this.folderTree.saveState(this.preferences, "");
         ((PersistentSplitPane)this.mainSplitPane).saveDividerLocation();
         this.preferences.setValue(null, "TaskSplitPane2", this.detailSplitPane.getDividerLocation());
         this.preferences.setValue(null, "TaskSplitPaneShown", this.detailPaneButton.isSelected() ? 1 : 0);
      } else {
         // The view type is a comma-separated string: search mode, then the two view toggles, the
         // constant "1,1", the assigned-owner flag, the group-by index, and the group-by sort
         // offset. For example, mode 2 with only the first view selected, the owner box unchecked,
         // group index 3 and sort offset 0 gives "2,1,0,1,1,0,3,0". The reader depends on this
         // field order.
         String viewtype = Integer.toString(this.searchMode) + ',' + (this.firstViewButton.isSelected() ? "1" : "0") + ',' + (this.secondViewButton.isSelected() ? "1" : "0") + ',' + "1,1," + (this.assignedOwnerCheckBox.isSelected() ? "1" : "0") + ',' + Integer.toString(this.getGroupByIndex()) + ',';
         viewtype = viewtype + Integer.toString(this.getGroupBySortOffset());
         this.folderPreferences.setValue(null, "TaskViewType", viewtype);
      }

   }

   /**
    * Releases listeners and the dashboard, clears the cache, and closes every task window this
    * module opened.
    */
   public void cleanup() {
      this.eventForwarder.release();
      this.dataService.removeListener(this.contentPanel);
      this.cacheEntries.clear();
      this.categoryIndex = 0;
      if (this.dashboardPanel != null) {
         this.dashboardPanel.dispose();
      }

      this.dashboardPanel = null;
      // The tracked windows are copied to an array first, because closing a window can change the
      // tracker's collection during iteration.
      Object[] o = this.framePosition.getWindows().toArray();

      for(Object o2 : o) {
         ((WindowInterface)o2).doClose(false);
      }

   }

   /**
    * The user is stored before the tree selection is restored, because both the dismiss check and
    * the restore read it.
    */
   public void setCurrentUser(UserInfoData user, boolean forceUpdate) {
      this.currentUser = user;
      // Dismissing is enabled only when the shown user is the logged-in user.
      this.dismissButton.setEnabled(this.currentUser.getUserCode() == this.globalPool.getUserIDCode());
      this.restoreTreeSelection(true, forceUpdate);
      this.eventForwarder.setUserInfo(this.currentUser);
   }

   UserInfoData getCurrentUser() {
      return this.currentUser;
   }

   /**
    * The logged-in user is never read-only. For another user, the answer is read-only when no
    * selected folder is found for them or the found folder is read-only.
    */
   boolean isCurrentUserReadOnly() {
      if (this.currentUser.getUserCode() == this.globalPool.getUserIDCode()) {
         return false;
      } else {
         GroupFolderData fi = this.findSelectedFolder(this.currentUser.getUserCode());
         return fi == null || fi.isReadOnly();
      }
   }

   /**
    * Sends task changes as carriage-return separated "V2" messages through the messenger module.
    * The order of fields is fixed: update type, then tab-separated ids with folders and call type,
    * then type id, then an optional members line.
    */
   void sendTaskUpdate(int updType, ContactLinks[] tasks, HashMap folderMap, int callType) {
      if (tasks == null || tasks.length == 0) {
         // An empty or null task list still sends an update, with "0" in place of the task id and
         // the sender's own user code as the only member.
         this.moduleHost.getMessengerModule().sendMessageCmd(309370, 150, MessageFlags.REALTIMESERVER, MessageStatus.DEFAULT, "", "V2\r" + Integer.toString(updType) + '\r' + "0" + '\r' + Integer.toString(this.globalPool.getUserIDCode()) + '\r', null, 0, true);
      } else if (tasks.length == 1 && tasks[0] != null) {
         String taskcmd = "V2\r" + Integer.toString(updType) + '\r';
         taskcmd = taskcmd + Integer.toString(tasks[0].getTaskId());
         taskcmd = taskcmd + '\t' + Integer.toString(tasks[0].getFolderId()) + '\t' + Integer.toString(tasks[0].getFolderId()) + '\t' + callType + '\r';
         taskcmd = taskcmd + Integer.toString(tasks[0].getTypeId()) + '\r';
         String members = ((TaskItem)tasks[0]).getUserCodes();
         // The members line is included only when the task has user codes, matching the multi-task
         // format.
         if (members.length() > 0) {
            taskcmd = taskcmd + members + '\r';
         }

         this.moduleHost.getMessengerModule().sendMessageCmd(309370, 150, MessageFlags.REALTIMESERVER, MessageStatus.DEFAULT, "", taskcmd, null, 0, true);
      } else {
         ArrayList taskset = new ArrayList(Arrays.asList(tasks));

         // One message per group of tasks sharing folder, type and target folder
         while(true) {
            // Each pass takes the first remaining task as the group key, sweeps the rest of the
            // set for matches, and removes everything it sends, so the loop ends once the set is
            // empty.
            Iterator it = taskset.iterator();
            if (!it.hasNext()) {
               return;
            }

            ContactLinks mref = (ContactLinks)it.next();
            // Null entries are dropped without sending anything, so an array of only nulls sends
            // no message in this branch.
            if (mref == null) {
               it.remove();
               continue;
            }

            HashSet members2 = new HashSet();
            int folder = mref.getFolderId();
            // With a folderMap, every non-null task must have an entry; a missing key unboxes null
            // and throws NullPointerException.
            int toFolder = folderMap == null ? folder : (Integer)folderMap.get(mref);
            int type = mref.getTypeId();
            String members = ((TaskItem)mref).getUserCodes();
            String taskcmd = "V2\r" + Integer.toString(updType) + '\r';
            taskcmd = taskcmd + Integer.toString(mref.getTaskId());
            it.remove();

            while(it.hasNext()) {
               mref = (ContactLinks)it.next();
               if (mref == null) {
                  it.remove();
               } else if (mref.getFolderId() == folder && mref.getTypeId() == type && (folderMap == null || toFolder == (Integer)folderMap.get(mref))) {
                  taskcmd = taskcmd + ',' + Integer.toString(mref.getTaskId());
                  // Member lists are joined with commas so the split below sees one flat list; an
                  // empty list gets no leading comma.
                  if (members.length() > 0) {
                     members = members + ",";
                  }

                  members = members + ((TaskItem)mref).getUserCodes();
                  it.remove();
               }
            }

            // Source and target folder follow the id list, tab-separated, with the call type last.
            // With no folderMap, both are the same folder.
            taskcmd = taskcmd + '\t' + Integer.toString(folder) + '\t' + Integer.toString(toFolder) + '\t' + callType + '\r';
            taskcmd = taskcmd + Integer.toString(type) + '\r';

            // Duplicate user codes across grouped tasks are sent once, in first-seen order. For
            // example, "5,7" and "7,9" become "5,7,9".
            for(String next : StringUtils.split(members, ',')) {
               // Duplicates are detected on the parsed number but the original text is appended,
               // so "07" and "7" count as the same user and only the first spelling is sent.
               int val = NumberUtils.toInt(next, 0);
               if (!members2.contains(val)) {
                  if (!members2.isEmpty()) {
                     taskcmd = taskcmd + ',';
                  }

                  members2.add(val);
                  taskcmd = taskcmd + next;
               }
            }

            // The members line and its trailing carriage return are left out entirely when no user
            // codes were found.
            if (!members2.isEmpty()) {
               taskcmd = taskcmd + '\r';
            }

            this.moduleHost.getMessengerModule().sendMessageCmd(309370, 150, MessageFlags.REALTIMESERVER, MessageStatus.DEFAULT, "", taskcmd, null, 0, true);
         }
      }
   }

   /**
    * Phase 2 only collects the items built earlier. Any other phase builds every menu and returns
    * the menubar and view components, so that phase must run first.
    */
   public List setupMainMenuItems(LoadingPhase phase) {
      if (phase == LoadingPhase.PHASE2) {
         return this.collectMenuItems();
      } else {
         MoveActionMenuListener moveActionListener = new MoveActionMenuListener(this);
         DuplicateActionMenuListener duplicateActionListener = new DuplicateActionMenuListener(this);
         ActionMenuListener menuActionListener = new ActionMenuListener(this);
         this.mainMenu = new PopupMenu();
         this.userMenu = new PopupMenu();
         this.newTaskItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "New_Task", "New_Task...", "NewShortTermTaskAction", this, true, false, false), true);
         this.openItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Open", "Open...", "EditTaskAction", this), true);
         this.deleteItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete", "Delete...", "DeleteTaskAction", this), true);
         this.moveMenuItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Move_To_Long_Term", "MoveToLongTermAction", this));
         this.editMenu = new SubMenu("Resources/LocaleInfo", "Move_to", "MoveAction", false);
         this.editMenu.addMenuListener(moveActionListener);
         this.copyToMenu = new SubMenu("Resources/LocaleInfo", "Copy_to", "CopyAction", false);
         this.copyToMenu.addMenuListener(duplicateActionListener);
         this.categoriesItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Categories", "Categories...", "CategoryAction", this, true, false, false), true);
         this.forwardItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Forward_via_e-mail", "Forward_via_e-mail...", "ForwardAction", this), true);
         this.printItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction", this), true);
         this.exportExcelItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Export_to_Excel", "ExportToExcelAction", this));
         this.assignTaskItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Assign_Task...", "AssignTaskAction", this));
         this.statusMenu = new SubMenu("Resources/MainPackage/LocaleInfo", "Status", null, false);
         this.currentViewMenu = new SubMenu("Resources/Task/LocaleInfo", "Current_View", null, false);
         this.groupByMenu = new SubMenu("Resources/MainPackage/LocaleInfo", "Group_By", null, false);
         // One button group per menu keeps exactly one view selected. The popup starts with
         // "Active tasks" selected; the view menu copy starts with none selected.
         ButtonGroup btns = new ButtonGroup();
         RadioMenuItem item = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_tasks", "ShowAction", this));
         item.setSelected(true);
         btns.add(item);
         this.currentViewMenu.add(item);
         item = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "All_tasks", "ShowAction2", this));
         btns.add(item);
         this.currentViewMenu.add(item);
         item = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_and_on_hold_tasks", "ShowAction3", this));
         btns.add(item);
         this.currentViewMenu.add(item);
         item = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Next_7_days", "ShowAction4", this));
         btns.add(item);
         this.currentViewMenu.add(item);
         item = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Overdue_tasks", "ShowAction5", this));
         btns.add(item);
         this.currentViewMenu.add(item);
         item = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Completed_tasks", "ShowAction6", this));
         btns.add(item);
         this.currentViewMenu.add(item);
         this.groupByMenu.addMenuListener(menuActionListener);
         this.populateGroupByMenu(this.groupByMenu);
         ButtonGroup grp = new ButtonGroup();

         // One status item is created per localized status string, so the item order follows the
         // resource array.
         for(String text : LocaleResources.getStringArray("TaskStatusText")) {
            RadioMenuItem mi = new RadioMenuItem(ActionFactory.createAction(null, null, "StatusAction", this));
            mi.setText(text);
            grp.add(mi);
            this.statusMenu.add(mi);
         }

         this.mainMenu.add(this.newTaskItem);
         this.mainMenu.add(this.openItem);
         this.mainMenu.add(this.deleteItem);
         this.mainMenu.add(new MenuSeparator());
         this.mainMenu.add(this.currentViewMenu);
         this.mainMenu.add(this.groupByMenu);
         this.mainMenu.add(new MenuSeparator());
         this.mainMenu.add(this.editMenu);
         this.mainMenu.add(this.copyToMenu);
         this.mainMenu.add(this.moveMenuItem);
         this.mainMenu.add(this.assignTaskItem);
         this.mainMenu.add(this.statusMenu);
         this.mainMenu.add(new MenuSeparator());
         this.mainMenu.add(this.categoriesItem);
         this.mainMenu.add(new MenuSeparator());
         this.mainMenu.add(this.forwardItem);
         this.mainMenu.add(this.exportExcelItem);
         this.mainMenu.add(this.printItem);
         this.newFolderItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "New_Task_Folder...", "NewFolderAction", this));
         this.accessSettings = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Edit_Task_Folder...", "EditFolderAction", this));
         this.deleteFolderItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Delete_Task_Folder...", "DeleteFolderAction", this));
         this.changeColorsItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Change_Colors...", "ChangeColorsAction", this));
         this.setupFoldersItem = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Setup_Task_Folders...", "FolderAction", this));
         this.refreshItem = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Refresh", "RefreshAction", this));
         // The folder tree supplies the base context menu, and the folder actions are appended
         // after a separator.
         PopupMenu popup = this.folderTree.createContextMenu();
         popup.add(new MenuSeparator());
         popup.add(this.newFolderItem);
         popup.add(this.accessSettings);
         popup.add(this.deleteFolderItem);
         popup.add(new MenuSeparator());
         popup.add(this.setupFoldersItem);
         popup.add(this.changeColorsItem);
         popup.add(this.refreshItem);
         List<ModuleActionComponentData> list = new ArrayList<ModuleActionComponentData>();
         this.menuComponents = new SubMenu("Resources/Task/LocaleInfo", "Task", "TaskMenuAction", true);
         list.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, this.menuComponents));
         this.menuComponents.setModule(this);
         this.viewGroupByMenu = new SubMenu("Resources/LocaleInfo", "Headers", "HeadersAction", false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.viewGroupByMenu));
         this.viewGroupByMenu.setModule(this);
         this.sortByMenu = new SubMenu("Resources/LocaleInfo", "Sort_by", "SortByMenuAction", false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.sortByMenu));
         this.sortByMenu.setModule(this);
         this.groupByMenu2 = new SubMenu("Resources/MainPackage/LocaleInfo", "Group_By", null, false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.groupByMenu2));
         this.groupByMenu2.addMenuListener(menuActionListener);
         this.populateGroupByMenu(this.groupByMenu2);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, new MenuSeparator()));
         this.detailPaneMenuItem = new ToggleMenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Show_Detail_Pane", "Show_Detail_Pane", "ShowDetailPaneAction", this, true, false, false));
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.detailPaneMenuItem));
         this.detailPaneLocationMenu = new SubMenu("Resources/MainPackage/LocaleInfo", "Detail_Pane_Location", null, false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.detailPaneLocationMenu));
         // Right and Bottom share a group, so only one detail pane location can be chosen at a
         // time.
         ButtonGroup pb = new ButtonGroup();
         this.detailPaneToggle = new ToggleMenuItem(ActionFactory.createToggleAction("Resources/MainPackage/LocaleInfo", "Right", "DetailPaneLocationAction", this));
         this.detailPaneLocationMenu.add(this.detailPaneToggle);
         pb.add(this.detailPaneToggle);
         this.bottomLocationToggle = new ToggleMenuItem(ActionFactory.createToggleAction("Resources/MainPackage/LocaleInfo", "Bottom", "DetailPaneLocationAction", this));
         this.detailPaneLocationMenu.add(this.bottomLocationToggle);
         pb.add(this.bottomLocationToggle);
         this.advancedSearchMenuItem = new ToggleMenuItem(ActionFactory.createAction("Resources/LocaleInfo", "Search_Bar", "Search_Bar", "FindToggleButtonAction", this, true, false, false));
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.advancedSearchMenuItem));
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, new MenuSeparator()));
         ButtonGroup viewGroup = new ButtonGroup();
         this.viewCurrentMenu = new SubMenu("Resources/Task/LocaleInfo", "Current_View", null, false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.viewCurrentMenu));
         RadioMenuItem mi2 = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_tasks", "ShowAction", this));
         viewGroup.add(mi2);
         this.viewCurrentMenu.add(mi2);
         mi2 = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "All_tasks", "ShowAction2", this));
         viewGroup.add(mi2);
         this.viewCurrentMenu.add(mi2);
         mi2 = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_and_on_hold_tasks", "ShowAction3", this));
         viewGroup.add(mi2);
         this.viewCurrentMenu.add(mi2);
         mi2 = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Next_7_days", "ShowAction4", this));
         viewGroup.add(mi2);
         this.viewCurrentMenu.add(mi2);
         mi2 = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Overdue_tasks", "ShowAction5", this));
         viewGroup.add(mi2);
         this.viewCurrentMenu.add(mi2);
         mi2 = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Completed_tasks", "ShowAction6", this));
         viewGroup.add(mi2);
         this.viewCurrentMenu.add(mi2);
         // The menubar gets its own item instances, because a Swing component can sit in only one
         // parent. The popup items created above cannot be reused here.
         MenuItem tmi = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Setup_Task_Folders...", "FolderAction", this));
         this.menuComponents.add(tmi);
         tmi = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Change_Colors...", "ChangeColorsAction", this));
         this.menuComponents.add(tmi);
         this.menuComponents.add(new MenuSeparator());
         tmi = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "New_Task_Folder...", "NewFolderAction", this));
         this.menuComponents.add(tmi);
         this.menuComponents.add(new MenuSeparator());
         tmi = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "New_Task", "New_Task...", "NewShortTermTaskAction", this, true, false, false), true);
         this.menuComponents.add(tmi);
         tmi = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Open", "Open...", "EditTaskAction", this), true);
         this.menuComponents.add(tmi);
         tmi = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete", "Delete...", "DeleteTaskAction", this), true);
         this.menuComponents.add(tmi);
         this.menuComponents.add(new MenuSeparator());
         // These menubar submenus share the move and copy listeners with the popup menu, so both
         // stay filled the same way.
         this.deleteMenu = new SubMenu("Resources/LocaleInfo", "Move_to", "MoveAction", false);
         this.deleteMenu.addMenuListener(moveActionListener);
         this.menuComponents.add(this.deleteMenu);
         this.categoryMenu = new SubMenu("Resources/LocaleInfo", "Copy_to", "CopyAction", false);
         this.categoryMenu.addMenuListener(duplicateActionListener);
         this.menuComponents.add(this.categoryMenu);
         tmi = new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Move_To_Long_Term", "MoveToLongTermAction", this));
         this.menuComponents.add(tmi);
         tmi = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Categories", "Categories...", "CategoryAction", this, true, false, false), true);
         this.menuComponents.add(tmi);
         this.menuComponents.add(new MenuSeparator());
         tmi = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Forward_via_e-mail", "Forward_via_e-mail...", "ForwardAction", this), true);
         this.menuComponents.add(tmi);
         tmi = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Export_to_Excel", "ExportToExcelAction", this));
         this.menuComponents.add(tmi);
         return list;
      }
   }

}
