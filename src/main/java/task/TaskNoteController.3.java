package task;

import common.CategoryChooserDialog;
import common.ColumnSet;
import common.EditSearchDialog;
import common.EventRegistry;
import common.SaveSearchDialog;
import common.SearchCriteria;
import common.SearchViewState;
import common.items.ContactLinks;
import common.items.ModuleState;
import common.items.TaskItem;
import common.items.TaskPanelInterface;
import app.tasks.Task;
import app.dashboard.pref.TaskFoldersPreferencePanel;
import app.dashboard.pref.TaskOptionsPanel;
import com.uvc.ClientSession;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.CategoryData.ViewType;
import com.uvc.data.EmailInfoData;
import com.uvc.data.EmailInfoData.EmailInfoType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.DefaultGroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.MenuItem;
import com.uvc.ui.PopupMenu;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.RadioMenuItem;
import com.uvc.ui.SavedSearchComboBox;
import com.uvc.ui.SearchTextField;
import com.uvc.ui.SubMenu;
import com.uvc.ui.ToggleControl;
import com.uvc.ui.ToolbarToggleButton;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;

import folders.FolderEditDialog;
import folders.FolderPermissionsPanel;
import folders.FolderShareDialog;

/**
 * Module controller for the task view. It routes toolbar, menu and combo actions to the task
 * panel, folder dialogs, saved searches and background jobs.
 */
public final class TaskNoteController extends AbstractPanelPluggableModule implements TaskPanelInterface,
        ModuleActionComponentInterface, ModuleActionComponentLinkInterface, ModuleCacheInterface,
        ModuleItemHandlerInterface, ActionListener, KeyListener {

    GlobalPoolInterface poolInterface;

    ClientSession moduleHost;

    TaskPanel taskPanelDelegate;

    EventRegistry dataService;

    UserInfoData currentUser;

    private TaskModulePanel contentPanel;

    private TaskFolderTree folderTree;

    private UserInfoData[] users = new UserInfoData[]{};

    GroupFolderData[] folderData;

    GroupFolderData[] sharedFolders;

    private GroupFolderData[] allFolders;

    GroupFolderData[] allFolders2;

    private SearchCriteria[] savedSearches = new SearchCriteria[]{};

    /**
     * This works as a reentrancy guard. While it is true, the category and saved-search combo
     * handlers return at once, so changing a selection from code does not start another refresh or
     * dialog.
     */
    boolean ready = false;

    PreferenceProperties preferences;

    private PreferenceProperties folderPreferences;

    private int searchMode = 0;

    private int groupByIndex = 0;

    private int groupBySortOffset = 0;

    private int categoryIndex = 0;

    private int savedSearchIndex = 0;

    GroupFolderData selectedFolder = null;

    private SearchViewState focusOwner;

    private SearchCriteria defaultSearch;

    private SavedSearchComboBox savedSearchCombo;

    SearchTextField detailPanel;

    AbstractButton firstViewButton;

    private AbstractButton secondViewButton;

    private PopupMenu userMenu;

    private SubMenu currentViewMenu;

    private SubMenu statusMenu;

    MenuItem accessSettings;

    private ToggleControl detailPaneToggle;

    private ToolbarToggleButton advancedSearchButton;

    private ToolbarToggleButton detailPaneButton;

    private final ModuleState filterSettings = new ModuleState();

    private boolean searchPending = false;

    JComboBox categoryCombo;

    private JSplitPane mainSplitPane;

    private JPanel showPanel;

    private void openFolderDialog(boolean isNew) {
        if (!isNew || this.dataService.isSubscribedUser("GOLD1", true,
                LocaleUtils.getString("Resources/LocaleInfo", "This_feature_is_only_available_in_the_UVC_Gold_Edition."), DialogUtils.getFrameForComponent(this))) {
            if (this.folderData != null && (isNew || this.selectedFolder != null)) {
                ArrayList folders = this.getUserFolders(this.poolInterface.getUserIDCode(), false, true, false);
                Object selected = this.selectedFolder;
                boolean isDefaultFolder = false;
                if (isNew) {
                    selected = null;
                } else if (selected != null && ((GroupFolderData) selected).getFolderCode() == 0) {
                    // the default folder is edited through its wrapper
                    selected = new DefaultGroupFolderData((GroupFolderData) selected);
                    isDefaultFolder = true;
                }

                (new FolderEditDialog(DialogUtils.getFrameForComponent(this), false, (GroupFolderData) selected,
                        isDefaultFolder, this.poolInterface.getUserIDCode(),
                        isNew ? RecordType.TASK : this.selectedFolder.getRecordType(), null, folders, true, 2, this, this.moduleHost))
                        .show(this.moduleHost.getDesktopExtensions().getGlassPaneParent(this), false);
            }
        }
    }

    private void confirmDeleteFolder() {
        if (this.selectedFolder != null) {
            DialogUtils.confirm(DialogUtils.getFrameForComponent(this),
                    StringUtils.replace(LocaleUtils.getString("Resources/LocaleInfo", "This_action_will_cause_all_tasks_linked_to_this_folder_to_be_deleted.\nAre_you_sure_you_want_to_continue?"), "%1", this.selectedFolder.toString()),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"),
                    0, 3, 20, new DeleteEdit(this, this.selectedFolder), true);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The two view buttons are handled apart from every other source. Any event they fire ends
        // in a refresh, and all other events are dispatched by action command.
        if (event.getSource() != this.firstViewButton && event.getSource() != this.secondViewButton) {
            String actionCommand = event.getActionCommand();
            // Commands are compared with == rather than equals. This only matches when the command
            // string is the same interned instance as the literal, so a command built at run time
            // will fall through every branch.
            if (actionCommand == "FindToggleButtonAction") {
                this.advancedSearchButton.doClick();
            } else if (actionCommand == "ShowDetailPaneAction") {
                if (this.detailPaneButton.isVisible()) {
                    this.detailPaneButton.doClick();
                }
            } else if (actionCommand == "DetailPaneLocationAction") {
                if (this.detailPaneToggle.isSelected()) {
                    this.taskPanelDelegate.getDetailView().setDetailLocation(1);
                } else {
                    this.taskPanelDelegate.getDetailView().setDetailLocation(0);
                }
            } else if (actionCommand == "FindAction") {
                this.runSearch(false);
            } else if (actionCommand == "QuickFindAction`") {
                this.runSearch(true);
            } else if (actionCommand != "NewAction" && actionCommand != "NewTaskAction"
                    && actionCommand != "NewShortTermTaskAction" && actionCommand != "NewLongTermTaskAction") {
                if (actionCommand == "EditTaskAction") {
                    this.taskPanelDelegate.onOpen(event);
                } else if (actionCommand == "DeleteTaskAction") {
                    this.taskPanelDelegate.onDelete(event);
                } else if (actionCommand.startsWith("ShowAction")) {
                    this.changeShowMode(event);
                } else if (actionCommand.startsWith("GroupByAction")) {
                    this.changeGroupBy(event);
                } else if (actionCommand == "GroupBySortAscendingAction" || actionCommand == "GroupBySortDescendingAction") {
                    this.changeSortOrder(event);
                } else if (actionCommand == "MoveToLongTermAction") {
                    this.moveTasksToTerm(1);
                } else if (actionCommand == "MoveToShortTermAction") {
                    this.moveTasksToTerm(0);
                } else if (actionCommand == "CategoryAction") {
                    this.assignCategory(event);
                } else if (actionCommand.startsWith("CategoryTypeAction")) {
                    // The text after the prefix is the category list. For example,
                    // "CategoryTypeActionWork" adds "Work" to each selected item.
                    this.applyCategoryType(this.taskPanelDelegate.getSelectedGroups(),
                            actionCommand.substring("CategoryTypeAction".length()), true);
                } else if (actionCommand == "ExportToExcelAction") {
                    this.taskPanelDelegate.getTaskTable().exportToExcel(this, this.moduleHost.getDesktopExtensions().getGlassPaneParent(this));
                } else if (actionCommand == "AssignTaskAction") {
                    TaskItem taskItem = this.taskPanelDelegate.getSelectedGroup();
                    if (taskItem == null) {
                        return;
                    }

                    this.openTaskDetail(taskItem, (short) 0, this.currentUser.getUserCode(), -1, null, null, true, false);
                } else if (actionCommand == "StatusAction") {
                    TaskItem[] taskItems;
                    if ((taskItems = this.taskPanelDelegate.getSelectedGroups()).length == 0) {
                        return;
                    }

                    // the index of the selected status entry is the status value
                    for (int i = 0; i < this.statusMenu.getMenuComponentCount(); ++i) {
                        if (((RadioMenuItem) this.statusMenu.getMenuComponent(i)).isSelected()) {
                            this.handleItemsWithText(taskItems, Integer.toString(i), 11, null);
                            break;
                        }
                    }
                } else if (actionCommand == "PrintAction") {
                    this.printTasks(event);
                } else if (actionCommand == "FolderAction") {
                    this.showPreferences(true, true);
                } else if (actionCommand == "ShareAction") {
                    if (!this.dataService.isSubscribedUser("GOLD1", true,
                            LocaleUtils.getString("Resources/LocaleInfo", "This_feature_is_only_available_in_the_UVC_Gold_Edition."),
                            DialogUtils.getFrameForComponent(this))) {
                        return;
                    }

                    // With no user folders, the user's own task folder is selected and its edit
                    // dialog opens straight away, instead of the share dialog.
                    if (this.getUserFolders(this.poolInterface.getUserIDCode(), false, false, false).isEmpty()) {
                        this.selectedFolder = this.findFolder(this.poolInterface.getUserIDCode(), RecordType.TASK);
                        this.openFolderDialog(false);
                    } else {
                        FolderShareDialog shareDialog = new FolderShareDialog(DialogUtils.getFrameForComponent(this), false, RecordType.TASK,
                                this.folderData, this.findFolder(this.poolInterface.getUserIDCode(), RecordType.TASK),
                                this.findSelectedFolder(this.poolInterface.getUserIDCode()), this.moduleHost);
                        Runnable runnable =  () -> {
                            if (shareDialog.isConfirmed() && shareDialog.getResult() != null) {
                                this.selectedFolder = shareDialog.getResult();
                                // A shared folder is given at least permission type 1 before
                                // editing, so a folder that comes back with type 0 is not edited
                                // with that permission.
                                if (this.selectedFolder.getPermissionType() == 0) {
                                    this.selectedFolder.setPermissionType(1);
                                }

                                this.openFolderDialog(false);
                            }
                        };
                        shareDialog.show(this.moduleHost.getDesktopExtensions().getGlassPaneParent(this), runnable, false);
                    }
                } else if (actionCommand == "NewFolderAction") {
                    this.openFolderDialog(true);
                } else if (actionCommand == "EditFolderAction") {
                    this.openFolderDialog(false);
                } else if (actionCommand == "DeleteFolderAction") {
                    this.confirmDeleteFolder();
                } else if (actionCommand == "ChangeColorsAction") {
                    this.showColorsDialog(event);
                } else if (actionCommand == "RefreshAction") {
                    this.folderTree.applyPreferences(this.preferences, "");
                    this.contentPanel.refreshScreen(RefreshType.NORMAL, null);
                } else if (actionCommand == "ForwardAction") {
                    this.showTaskInBackground(this.taskPanelDelegate.getSelectedGroup());
                } else if (actionCommand == "CategoryViewTypeAction") {
                    // Set while the combo is being changed from code. The user's pick is only
                    // honoured when the flag is clear.
                    if (this.ready) {
                        return;
                    }

                    this.categoryIndex = this.categoryCombo.getSelectedIndex();
                    this.refreshScreen(RefreshType.NORMAL, null);
                } else if (actionCommand == "AssignedTaskViewAction") {
                    this.refreshScreen(RefreshType.NORMAL, null);
                } else if (actionCommand.startsWith("UserComboAction")) {
                    this.showBuddyMenu(event);
                } else if (actionCommand.startsWith("MoveAction")) {
                    // The suffix holds two integers joined by an underscore. For example,
                    // "MoveAction12_3" gives 12 and 3. A missing part throws
                    // ArrayIndexOutOfBoundsException, and a non-number throws
                    // NumberFormatException.
                    String[] codes = StringUtils.split(actionCommand.substring("MoveAction".length()), '_');
                    this.runItemsInBackground(this.taskPanelDelegate.getSelectedGroups(),
                            Integer.parseInt(codes[0]), Integer.parseInt(codes[1]), true, false);
                } else if (actionCommand.startsWith("DuplicateAction")) {
                    String[] codes = StringUtils.split(actionCommand.substring("DuplicateAction".length()), '_');
                    this.runItemsInBackground(this.taskPanelDelegate.getSelectedGroups(),
                            Integer.parseInt(codes[0]), Integer.parseInt(codes[1]), true, true);
                } else if (actionCommand == "ExpandAllAction") {
                    this.mainSplitPane.setDividerLocation(200);
                } else if (actionCommand == "SaveAction") {
                    this.saveSearch();
                } else if (actionCommand == "SavedSearchAction") {
                    if (this.ready) {
                        return;
                    }

                    Object selected = this.savedSearchCombo.getSelectedItem();
                    // a separator cannot be chosen: restore the previous entry
                    if (selected == null || selected.equals("SEPARATOR")) {
                        this.ready = true;
                        this.savedSearchCombo.setSelectedIndex(this.savedSearchIndex);
                        this.ready = false;
                        return;
                    }

                    // the last entry opens the dialog for a new saved search
                    if (this.savedSearchCombo.getSelectedIndex() == this.savedSearchCombo.getItemCount() - 1) {
                        this.savedSearchCombo.setSelectedIndex(this.savedSearchIndex);
                        this.createSavedSearch();
                        return;
                    }

                    this.savedSearchIndex = this.savedSearchCombo.getSelectedIndex();
                    // Index 0 is the default search, so saved searches are shifted by one. Combo
                    // index 3 maps to savedSearches[2].
                    this.applySavedSearch(this.savedSearchIndex == 0 ? null : this.savedSearches[this.savedSearchIndex - 1], false);
                }
            } else {
                this.taskPanelDelegate.onAssign(event, actionCommand == "NewLongTermTaskAction");
            }

        } else {
            // Keeps exactly one view button selected. If a click clears both, the other button is
            // selected, based on which one has focus.
            if (!this.firstViewButton.isSelected() && !this.secondViewButton.isSelected()) {
                if (this.firstViewButton.hasFocus()) {
                    this.secondViewButton.setSelected(true);
                } else {
                    this.firstViewButton.setSelected(true);
                }
            }

            this.refreshScreen(RefreshType.NORMAL, null);
        }
    }

    private void applySavedSearch(SearchCriteria criteria, boolean createNew) {
        // Does nothing while a programmatic combo change is running.
        if (!this.ready) {
            if (createNew) {
                this.createSavedSearch();
            } else {
                if (criteria != null) {
                    // A copy is installed, so editing the view's criteria does not change the
                    // stored saved search.
                    this.focusOwner.setCriteria(new SearchCriteria(criteria));
                    this.resetSearchStates(true);
                } else if (this.focusOwner.getCriteria() != this.defaultSearch) {
                    this.focusOwner.setCriteria(this.defaultSearch);
                    this.resetSearchStates(true);
                }

                this.refreshScreen(RefreshType.NORMAL, null);
            }

        }
    }

    private void saveSearch() {
        this.focusOwner.markUpdated(true);
        SearchCriteria criteria = new SearchCriteria(this.focusOwner.getCriteria());
        // Only searches of type 0 get the localized "new view" name. Other types keep their
        // existing name.
        if (criteria.type == 0) {
            criteria.name = LocaleUtils.getString("Resources/LocaleInfo", "New_Search_View");
        }

        TaskColumnSet columnSet = new TaskColumnSet(1, this.moduleHost);
        columnSet.setUsers((UserInfoData[]) this.getUsers().toArray(new UserInfoData[this.getUsers().size()]));
        (new SaveSearchDialog(DialogUtils.getFrameForComponent(this), false, criteria, columnSet, null, null, this.contentPanel, this.moduleHost))
                .show(this.moduleHost.getDesktopExtensions().getGlassPaneParent(this), false);
    }

    private void createSavedSearch() {
        TaskColumnSet columnSet = new TaskColumnSet(1, this.moduleHost);
        columnSet.setUsers((UserInfoData[]) this.getUsers().toArray(new UserInfoData[this.getUsers().size()]));
        (new EditSearchDialog(DialogUtils.getFrameForComponent(this), false, columnSet, ColumnSet.DEFAULT, null, null, null, this.contentPanel, this.moduleHost)).show(this.moduleHost.getDesktopExtensions().getGlassPaneParent(this), false);
    }

    private void assignCategory(ActionEvent event) {
        TaskItem[] taskItems;
        if ((taskItems = this.taskPanelDelegate.getSelectedGroups()).length == 0) {
            return;
        }

        this.chooseCategories(taskItems, DialogUtils.getFrameForComponent(this));
    }

    /**
     * Builds the current category for each item so the dialog can show it. Unsaved items (code 0)
     * and items that are not TaskListItem keep a null entry.
     */
    public void chooseCategories(ContactLinks[] displayItems, Frame dialogParent) {
        String[] categories = new String[displayItems.length];
        int index;
        for (index = 0; index < categories.length; ++index) {
            if (displayItems[index] instanceof TaskListItem && displayItems[index].getCode() != 0) {
                categories[index] = ((TaskListItem) displayItems[index]).category;
            }
        }

        CategoryChooserDialog dialog = new CategoryChooserDialog(dialogParent, false, ViewType.TASK, categories, this.moduleHost);
        Runnable runnable = () -> {
            if (dialog.isConfirmed()) {
                String[] result;
                int resultIndex;
                // only save when at least one category was changed
                for (resultIndex = 0, result = dialog.getResult(); resultIndex < result.length && (result[resultIndex] == null || result[resultIndex].equals(categories[resultIndex])); ++resultIndex) {
                }

                if (resultIndex != result.length) {
                    this.dispatchItems(displayItems, result, 13, this);
                }

            }
        };
        dialog.show(this.moduleHost.getDesktopExtensions().getGlassPaneParent(this), runnable, false);
    }

    void applyCategoryType(ContactLinks[] displayItems, String categories, boolean add) {
        // Each item is sent on its own, because every item gets its own merged category string.
        for (int tagType = 0; tagType < displayItems.length; ++tagType) {
            String categoryString = displayItems[tagType].getName();
            categoryString = add ? CategoryChooserDialog.addCategory(categoryString, categories) : CategoryChooserDialog.removeCategory(categoryString, categories);
            this.handleItemsWithText(new ContactLinks[]{displayItems[tagType]}, categoryString, 13, this);
        }
    }

    private void updateSearchText() {
        boolean quickSearchActive = this.advancedSearchButton.isSelected();
        if (!quickSearchActive) {
            // In this branch the flag is always false, so this is always the trimmed field text.
            String quickSearchText = !quickSearchActive ? this.detailPanel.getText().trim() : "";
            // Re-filters when the text changed, or when a full search set searchPending. A later
            // quick search with unchanged text still resets once.
            if (!quickSearchText.equals(this.filterSettings.searchText) || this.searchPending) {
                this.filterSettings.searchText = quickSearchText;
                this.searchPending = false;
                this.resetSearchStates(true);
            }
        }
    }

    private void runSearch(boolean quickFind) {
        // A full search clears the quick-search text and sets searchPending. The next quick search
        // then re-applies even if its text is unchanged.
        String searchText = quickFind ? this.detailPanel.getText() : "";
        if (!quickFind) {
            this.filterSettings.searchText = "";
            this.searchPending = true;
            this.resetSearchStates(true);
            this.focusOwner.markUpdated(true);
        } else {
            // Besides refiltering, the new text is pushed to every cache-capable handler returned
            // for category 5.
            if (!searchText.equals(this.filterSettings.searchText) || this.searchPending) {
                this.filterSettings.searchText = searchText;
                this.searchPending = false;
                this.resetSearchStates(true);
                for (ModuleItemHandlerInterface handler : this.moduleHost.getModuleItemHandlers(5)) {
                    if (handler instanceof ModuleCacheInterface) {
                        ((ModuleCacheInterface) handler).setModuleSearchCriteria(ModuleType.TASK, searchText);
                    }
                }
            } else if (searchText.length() == 0) {
                return;
            }
        }

        this.refreshScreen(RefreshType.NORMAL, null);
    }

    private void showBuddyMenu(ActionEvent event) {
        this.userMenu.removeAll();
        // The user code follows the prefix. A suffix that cannot be parsed gives 0, and then no
        // menu is shown. The menu is cleared first in every case.
        int userCode = NumberUtils.parseInt(event.getActionCommand().substring("UserComboAction".length()), 0);
        if (userCode != 0 && userCode != this.poolInterface.getUserIDCode()) {
            List prefix = this.moduleHost.getMessengerModule().getBuddyMenuItems(userCode, 0, null);
            if (prefix == null) {
                return;
            }

            // The cast assumes the messenger returns Swing components.
            for (JComponent item : (List<JComponent>) prefix) {
                this.userMenu.add(item);
            }

            this.userMenu.applyComponentOrientation(this.getComponentOrientation());
            PopupUtils.showPopup(this.userMenu, (JComponent) event.getSource(),
                    new Point(((JComponent) event.getSource()).getWidth(), 0));
        }
    }

    void showTaskInBackground(TaskItem item) {
        if (item != null) {
            // Cursor type 3 is WAIT_CURSOR. It is shown while the mail job runs in the background.
            this.setCursor(Cursor.getPredefinedCursor(3));
            this.moduleHost.getThreadPool().invokeInBackground(new MailTaskRunnable(this, item));
        }
    }

    GroupFolderData[] getAllFolders2() {
        return this.allFolders2;
    }

    private void showPreferences(boolean includeOptions, boolean includeFolders) {
        TaskOptionsPanel optionsPanel = new TaskOptionsPanel(this.dataService, this.moduleHost);
        TaskFoldersPreferencePanel foldersPanel = new TaskFoldersPreferencePanel(this, this.moduleHost);
        // Slot 0 holds options and slot 1 holds folders. A slot stays null when its panel is
        // excluded, and the folders panel also needs the subscription check.
        PluggablePanelInterface[] panels = new PluggablePanelInterface[2];
        if (includeOptions) {
            panels[0] = optionsPanel;
        }

        if (includeFolders && this.dataService.isSubscribedUser("GOLD1", false, null, null)) {
            panels[1] = foldersPanel;
        }

        this.moduleHost.showPreferenceDialog(DialogUtils.getFrameForComponent(this), panels, () ->
                this.moduleHost.reloadPreferences());
    }

    private void showColorsDialog(ActionEvent event) {
        if (this.dataService.isSubscribedUser("GOLD1", true, LocaleUtils.getString("Resources/LocaleInfo", "This_feature_is_only_available_in_the_UVC_Gold_Edition."),
                DialogUtils.getFrameForComponent(this))) {
            List users = this.getUsers();
            // Assumes all three folder arrays are non-null. A null array throws
            // NullPointerException before the dialog opens.
            ArrayList folders = new ArrayList(this.allFolders.length + this.folderData.length + this.sharedFolders.length);
            folders.addAll(Arrays.asList(this.allFolders));
            folders.addAll(Arrays.asList(this.folderData));
            folders.addAll(Arrays.asList(this.sharedFolders));
            FolderPermissionsPanel permissionsPanel = new FolderPermissionsPanel(2, users, folders, this.poolInterface.getUserIDCode(), this, this.moduleHost);
            PluggablePanelInterface[] panels = new PluggablePanelInterface[1];
            panels[0] = permissionsPanel;
            this.moduleHost.showPreferenceDialog(DialogUtils.getFrameForComponent(this),
                    panels, null);
        }
    }

    private void changeGroupBy(ActionEvent event) {
        // The suffix is 1-based, and a missing or bad number counts as 1. "GroupByAction3" gives
        // index 2, and "GroupByAction" alone gives 0.
        this.groupByIndex = NumberUtils.parseInt(event.getActionCommand().substring("GroupByAction".length()), 1) - 1;
        this.refreshScreen(RefreshType.NORMAL, null);
    }

    private void changeSortOrder(ActionEvent event) {
        // Anything other than the ascending command sets descending (offset 1).
        this.groupBySortOffset = event.getActionCommand() == "GroupBySortAscendingAction" ? 0 : 1;
        this.refreshScreen(RefreshType.NORMAL, null);
    }

    private void changeShowMode(ActionEvent event) {
        // The bare command selects mode 0.
        if (event.getActionCommand() == "ShowAction") {
            this.searchMode = 0;
        } else {
            // the digit after the command prefix is 1-based
            this.searchMode = event.getActionCommand().charAt("ShowAction".length()) - 49;
        }

        // The view submenu and the show panel must have matching child order, because both are
        // indexed by the mode.
        JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) this.currentViewMenu.getMenuComponent(this.searchMode);
        if (!menuItem.isSelected()) {
            menuItem.setSelected(true);
        }

        AbstractButton button = (AbstractButton) this.showPanel.getComponent(this.searchMode);
        if (!button.isSelected()) {
            button.setSelected(true);
        }

        this.refreshScreen(RefreshType.NORMAL, null);
    }

    void printTasks(ActionEvent event) {
        PluggablePanelInterface[] prefix = this.getPrintingPreferencePanels();
        this.moduleHost.showPrintDialog(DialogUtils.getFrameForComponent(this), prefix, false, null);
    }

    /**
     * Puts each selected item's status field to the term (0 is short term, 1 is long term), then
     * notifies the handlers once for the whole batch.
     */
    private void moveTasksToTerm(int term) {
        TaskItem[] taskItems;
        if ((taskItems = this.taskPanelDelegate.getSelectedGroups()).length == 0) {
            return;
        }

        TaskItem[] selected = taskItems;
        int count = taskItems.length;

        for (int i = 0; i < count; ++i) {
            TaskItem taskItem = selected[i];
            taskItem.status = (short) term;
        }

        this.notifyItemHandlers(taskItems, (Date) null, true);
    }

    TaskListItem createRepeatTask(TaskItem original) {
        Task task = new Task(this.moduleHost);
        task.loadTask(original.getType(), original.getCode(), original.getOwnerCode(), original.getFolderCode());
        // Recipients are loaded only for recurring tasks, which are the tasks that rollForward can
        // advance.
        if (task.data.recurrenceText.length() > 0) {
            task.loadRecipients(original.getType(), original.getCode(), original.getOwnerCode(), original.getFolderCode());
        }

        // A false result means there is no next occurrence. The caller then gets null and nothing
        // is saved.
        if (task.rollForward()) {
            // The new item is saved after the user is told that the next occurrence was created.
            TaskListItem taskItem = new TaskListItem(task, 2);
            PopupUtils.showMessage(this, LocaleUtils.getString("Resources/Task/LocaleInfo", "RepeatTaskCompletedInfo"),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1);
            this.saveTask(taskItem, true, false);
            return taskItem;
        } else {
            return null;
        }
    }

    void closeTicket(ContactLinks contact) {
        // Runs on the thread pool because the remote call blocks.
        this.moduleHost.getThreadPool().invokeInBackground(() -> {
            RemoteProcedureInterface procedure =
                    this.poolInterface.getRemoteProcedure("GV_TicketClosed_790", 6, null);
            procedure.setParamValue(0, (short) 2);
            procedure.setParamValue(1, 0);
            procedure.setParamValue(2, 0);
            procedure.setParamValue(3, contact.getCode());
            procedure.setParamValue(4, contact.getFolderCode());
            procedure.setParamValue(5, contact.getOwnerCode());

            procedure.executeQuery(true);
            if (procedure.moveNext()) {
                // Any failure while reading the row or sending is only logged. Execution then
                // falls through to close the procedure.
                try {
                    String senderText = procedure.getString(0);
                    String messageText = procedure.getString(1);
                    String ticketSubject = procedure.getString(2);
                    String[] nameParts = MessageRecipientData.splitNameEmail(senderText);
                    // fall back to the address when no display name is given
                    if (nameParts[0] == null || nameParts[0].length() == 0) {
                        nameParts[0] = nameParts[1];
                    }

                    this.moduleHost.getBrowserHandler().sendMail(ticketSubject, new EmailInfoData(0, 0, 0, 0, nameParts[0], nameParts[0], nameParts[1], EmailInfoType.EMAIL, true, false), contact.getSubject(), messageText, false,
                            false);
                } catch (Throwable e) {
                    UVCLogger.log(e, null, true);
                }
            }
            // Not in a finally block. An exception thrown by executeQuery or moveNext skips this
            // close.
            procedure.close();
        });
    }
}
