package task;

import shared.CategoryButton;
import shared.SearchResultsPanel;
import shared.data.ModuleState;
import shared.data.TaskItem;
import shared.data.TaskPanelInterface;
import app.tasks.Task;
import controls.buttons.DismissButton;

import com.uvc.ModuleHost;
import com.uvc.core.ApplicationInterface$ModuleType;
import com.uvc.core.RefreshScreenInterface$RefreshType;
import com.uvc.data.CategoryData$ViewType;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.gui.CheckMenuItem;
import com.uvc.gui.DetailPanel;
import com.uvc.gui.MenuItem;
import com.uvc.gui.MenuSeparator;
import com.uvc.gui.PopupMenu;
import com.uvc.gui.PopupUtils;
import com.uvc.gui.RadioMenuItem;
import com.uvc.gui.SubMenu;
import com.uvc.gui.ToggleButton;
import com.uvc.gui.ToggleButtonImpl;
import com.uvc.gui.ToolbarActionButton;
import com.uvc.gui.ToolbarButton;
import com.uvc.gui.ToolbarSeparator;
import com.uvc.gui.ActionFactory;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentInterface$LoadingPhase;
import com.uvc.module.ModuleActionComponentInterface$ParentType;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleActionComponentLinkInterface$ItemType;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

public final class TaskNoteController extends AbstractPanelPluggableModule implements TaskPanelInterface,
        ModuleActionComponentInterface,
        ModuleActionComponentLinkInterface, ModuleCacheInterface, ModuleItemHandlerInterface,
        ActionListener, KeyListener {

    GlobalPoolInterface globalPool;
    ModuleHost moduleHost;
    TaskPanel eventForwarder;
    private TaskModulePanel contentPanel;

    // Group-by menu indices; the menu holds one radio item per grouping
    private static final int GROUP_BY_NONE = 0;
    private static final int GROUP_BY_COMPLETED_DATE = 10;

    private int searchMode = 0;
    private int groupByIndex = GROUP_BY_NONE;
    private int groupBySortOffset = 0;
    private int categoryIndex = 0;

    DetailPanel detailPanel;
    private CategoryButton categoryButton;

    private JPanel resultsPanel;

    private final ModuleState filterSettings = new ModuleState();

    private ToggleButton advancedSearchButton;
    private ToggleButton detailPaneButton;

    private ToolbarButton newTaskButton;
    private ToolbarButton openButton;
    private ToolbarButton deleteButton;
    private ToolbarButton printButton;

    private ToolbarButton forwardButton;

    private JButton dismissButton;

    private PopupMenu mainMenu;

    private AbstractButton activeTasksButton;
    private SubMenu groupByMenu2;
    private SubMenu menuComponents;
    private SubMenu viewCurrentMenu;
    private MenuItem openItem;
    private MenuItem moveMenuItem;
    private SubMenu categoryMenu;
    private MenuItem forwardItem;
    private MenuItem assignTaskItem;
    private SubMenu editMenu;
    private SubMenu deleteMenu;
    private MenuItem deleteItem;
    private SubMenu copyToMenu;
    private SubMenu sortByMenu;
    private MenuItem transferItem;
    private SubMenu statusMenu;
    private CheckMenuItem advancedSearchMenuItem;
    private CheckMenuItem detailPaneMenuItem;
    private CheckMenuItem detailPaneToggle;
    private CheckMenuItem bottomLocationToggle;

    private ArrayList popupExtraComponents = new ArrayList<>();

    /**
     * Item order is an index contract: positions 0 to 10 match groupByIndex, and the last two
     * items are ascending then descending, read by offset from the end. The two ButtonGroups keep
     * grouping and sort order as separate single choices.
     */
    private void populateGroupByMenu(SubMenu menu) {
        ButtonGroup bd = new ButtonGroup();
        ActionListener al = this;

        RadioMenuItem itemGroupByNone = new RadioMenuItem(
                ActionFactory.createAction("Resources/Task/LocaleInfo", "None", "GroupByAction1", al));
        bd.add(itemGroupByNone);
        menu.add(itemGroupByNone);
        RadioMenuItem itemGroupByCategory = new RadioMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Categories", "GroupByAction2", al));
        bd.add(itemGroupByCategory);
        menu.add(itemGroupByCategory);
        RadioMenuItem itemGroupByContact = new RadioMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Linked_Contacts", "GroupByAction3", al));
        bd.add(itemGroupByContact);
        menu.add(itemGroupByContact);
        RadioMenuItem itemGroupByShortLong = new RadioMenuItem(
                ActionFactory.createAction("Resources/Task/LocaleInfo", "Short_term/Long_term", "GroupByAction4", al));
        bd.add(itemGroupByShortLong);
        menu.add(itemGroupByShortLong);
        RadioMenuItem itemGroupByRecipient = new RadioMenuItem(
                ActionFactory.createAction("Resources/Task/LocaleInfo", "Task_Recipients", "GroupByAction5", al));
        bd.add(itemGroupByRecipient);
        menu.add(itemGroupByRecipient);
        RadioMenuItem itemGroupByFolder = new RadioMenuItem(
                ActionFactory.createAction("Resources/Task/LocaleInfo", "Folder", "GroupByAction6", al));
        bd.add(itemGroupByFolder);
        menu.add(itemGroupByFolder);
        RadioMenuItem itemGroupByPriority = new RadioMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Priority", "GroupByAction7", al));
        bd.add(itemGroupByPriority);
        menu.add(itemGroupByPriority);
        RadioMenuItem itemGroupByStatus = new RadioMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Status", "GroupByAction8", al));
        bd.add(itemGroupByStatus);
        menu.add(itemGroupByStatus);

        RadioMenuItem itemGroupByStart = new RadioMenuItem(
                ActionFactory.createAction("Resources/Task/LocaleInfo", "Start_Date", "GroupByAction9", al));
        bd.add(itemGroupByStart);
        menu.add(itemGroupByStart);
        RadioMenuItem itemGroupByDue = new RadioMenuItem(
                ActionFactory.createAction("Resources/Task/LocaleInfo", "Due_Date", "GroupByAction10", al));
        bd.add(itemGroupByDue);
        menu.add(itemGroupByDue);
        RadioMenuItem itemGroupByCompleted = new RadioMenuItem(
                ActionFactory.createAction("Resources/Task/LocaleInfo", "Completed_Date", "GroupByAction11", al));
        bd.add(itemGroupByCompleted);
        menu.add(itemGroupByCompleted);

        // The separator sits between the two radio groups, so it takes index 11 and the sort items
        // follow it.
        menu.add(new MenuSeparator());

        ButtonGroup bdTwo = new ButtonGroup();

        RadioMenuItem itemGroupByAscending = new RadioMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "GroupBySortAscending",
                        "GroupBySortAscendingAction", al));
        bdTwo.add(itemGroupByAscending);
        menu.add(itemGroupByAscending);
        RadioMenuItem itemGroupByDescending = new RadioMenuItem(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "GroupBySortDescending",
                        "GroupBySortDescendingAction", al));
        bdTwo.add(itemGroupByDescending);
        menu.add(itemGroupByDescending);
    }

    /**
     * Adds menu and popup items contributed by linked task modules. With no links nothing is
     * added, not even the separators. Items whose parent is not DEFAULT are returned to the caller
     * to place rather than added here.
     */
    private List collectMenuItems() {
        ArrayList menuExtraItem = new ArrayList<>();
        ModuleActionComponentLinkInterface[] moduleLinks = moduleHost.getModuleUILinks(
                ApplicationInterface$ModuleType.TASK);
        if (moduleLinks.length == 0)
            return menuExtraItem;

        menuComponents.add(new MenuSeparator());
        mainMenu.add(new MenuSeparator());

        // One shared listener serves every contributed button. It sends the event to every link,
        // not just the one that owns the button, so each link must ignore commands it does not
        // recognise.
        ActionListener actionListener = event -> {
            TaskItem[] tasks = new TaskItem[0];
            if (eventForwarder.getSelectedGroup() != null) {
                tasks = new TaskItem[] { eventForwarder.getSelectedGroup() };
                // An unloaded selection has its details collected first, and only when the lookup
                // finds data, so links get a filled item when one exists.
                if (!tasks[0].isLoaded()) {
                    Task task = new Task(moduleHost);
                    task.canPerformAction(tasks[0].getId(), tasks[0].getItemType(), tasks[0].isLoaded(),
                            tasks[0].getOwnerId());
                    if (task.data.count != 0)
                        task.collectDetails(tasks[0]);
                }
            }

            ModuleActionComponentLinkInterface[] maclis1 = moduleLinks;
            for (ModuleActionComponentLinkInterface moduleLink1 : maclis1)
                moduleLink1.moduleUILinkActionPerformed(event, globalPool.getUserIDCode(), tasks, null);
        };

        ModuleActionComponentData[] mambs;
        for (ModuleActionComponentLinkInterface moduleLink : moduleLinks) {
            mambs = moduleLink.getModuleUILinkItems(ModuleActionComponentLinkInterface$ItemType.MENU,
                    menuComponents);
            if (mambs != null) {
                ModuleActionComponentData[] maclis = mambs;
                for (ModuleActionComponentData maclis2 : maclis) {
                    if (maclis2.getComponent() instanceof AbstractButton)
                        ((AbstractButton) maclis2.getComponent()).addActionListener(actionListener);

                    if (maclis2.getParentID() == ModuleActionComponentInterface$ParentType.DEFAULT)
                        menuComponents.add((Component) maclis2.getComponent());
                    else
                        menuExtraItem.add(maclis2);
                }
            }

            // now the popup menu
            ModuleActionComponentData[] mambs1 = moduleLink.getModuleUILinkItems(
                    ModuleActionComponentLinkInterface$ItemType.POPUPMENU, mainMenu);
            if (mambs1 != null) {
                ModuleActionComponentData[] maclis = mambs1;
                for (ModuleActionComponentData maclis3 : maclis) {
                    if (maclis3.getComponent() instanceof AbstractButton)
                        ((AbstractButton) maclis3.getComponent()).addActionListener(actionListener);

                    popupExtraComponents.add(maclis3.getComponent());
                }
            }
        }

        // The popup items are added only after every link has been asked, so they follow the
        // separator in link order.
        for (JComponent jComponent : (ArrayList<JComponent>) popupExtraComponents) {
            mainMenu.add(jComponent);
        }

        return menuExtraItem;
    }

    // ---- module hook overrides ----
    public void updateUIMainMenu(JMenu menu, ModuleActionComponentInterface$ParentType parentType) {
        if (parentType == ModuleActionComponentInterface$ParentType.VIEW) {
            advancedSearchMenuItem.setSelected(advancedSearchButton.isSelected());
            detailPaneMenuItem.setSelected(eventForwarder.getSplitPane().isDetailPaneVisible());
            detailPaneToggle.setSelected(eventForwarder.getSplitPane().getOrientation() == 1);
            bottomLocationToggle
                    .setSelected(eventForwarder.getSplitPane().getOrientation() == 0);

            // searchMode is used as a position in viewCurrentMenu, so each view mode value must
            // match the order of that submenu's radio items.
            JRadioButtonMenuItem view = (JRadioButtonMenuItem) viewCurrentMenu.getMenuComponent(searchMode);
            if (!view.isSelected())
                view.setSelected(true);
        } else if (parentType == ModuleActionComponentInterface$ParentType.DEFAULT) {
            if (menu == groupByMenu2) {
                eventForwarder.tableHeader.updateGroupByMenu(groupByMenu2);
                return;
            } else if (menu == sortByMenu) {
                eventForwarder.tableHeader.updateSortByMenu(sortByMenu);
                return;
            }

            // The indices 6, 7, 11, 12 and 14 used below are fixed positions in this menu.
            // Reordering the menu changes which items these checks enable.
            int count = eventForwarder.getSelectedRowCount();
            TaskItem task = eventForwarder.getSelectedGroup();
            // A selected row of item type 0 is treated as no selection, so every action below
            // stays disabled for it.
            if (task != null && task.getItemType() == 0)
                task = null;

            ((JMenuItem) menu.getMenuComponent(6)).setEnabled(task != null);

            ((JMenuItem) menu.getMenuComponent(7)).setEnabled(task != null && (count > 1 || !task.isReadOnly()));
            // On macOS the submenus are disabled rather than hidden, while other platforms hide
            // them outright.
            if (SystemUtils.isMacOS()) {
                deleteMenu.setEnabled(task != null && !task.isReadOnly());
                copyToMenu.setEnabled(task != null);
            } else {
                deleteMenu.setVisible(task != null && !task.isReadOnly());
                copyToMenu.setVisible(task != null);
            }

            JMenuItem menuMoveTo = (JMenuItem) menu.getMenuComponent(11);
            // Moving is offered only for term 0 or 1. Term 0 moves to long term and any other term
            // moves to short term, so the command and text must be reset on every refresh.
            menuMoveTo.setEnabled(task != null && !task.isReadOnly() && task.term <= 1);

            if (task != null) {
                if (task.term == 0) {
                    menuMoveTo.setActionCommand("MoveToLongTermAction");
                    menuMoveTo.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_To_Long_Term"));
                } else {
                    menuMoveTo.setActionCommand("MoveToShortTermAction");
                    menuMoveTo.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_To_Short_Term"));
                }
            }

            ((JMenuItem) menu.getMenuComponent(12)).setEnabled(task != null && !task.isReadOnly());
            ((JMenuItem) menu.getMenuComponent(14)).setEnabled(task != null);

            // Linked modules always receive an array and never null, holding either one selected
            // task or none.
            TaskItem[] selectedTasks = task != null ? new TaskItem[] { task } : new TaskItem[0];

            ModuleActionComponentLinkInterface[] moduleLinks = moduleHost.getModuleUILinks(
                    ApplicationInterface$ModuleType.TASK);
            for (ModuleActionComponentLinkInterface moduleLink : moduleLinks) {
                moduleLink.updateModuleUILinkItems(ModuleActionComponentLinkInterface$ItemType.MENU,
                        menuComponents, globalPool.getUserIDCode(),
                        selectedTasks);
            }
        }
    }

    /**
     * Builds the toolbar only in PHASE1 and returns null in every other phase, so callers must
     * handle null. Calling it again replaces the button fields with new instances.
     */
    public List setupToolbarItems(ModuleActionComponentInterface$LoadingPhase loadingPhase) {
        if (loadingPhase != ModuleActionComponentInterface$LoadingPhase.PHASE1)
            return null;
        List toolbarItems = new ArrayList<>();

        newTaskButton = new ToolbarActionButton();
        newTaskButton.setAction(ActionFactory.createAction("Resources/Task/LocaleInfo", "New_Task",
                "New_Task...", "NewAction",
                this));
        newTaskButton.setIconName("Task/New");
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                newTaskButton));
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR,
                -1, new ToolbarSeparator()));

        openButton = new ToolbarActionButton();
        openButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Open", "Open...",
                "EditTaskAction", this));
        openButton.setIconName("Task/Open");
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                openButton));

        deleteButton = new ToolbarActionButton();
        deleteButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete",
                "Delete...", "DeleteTaskAction", this));
        deleteButton.setIconName("Task/Delete");
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                deleteButton));
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));

        forwardButton = new ToolbarActionButton();
        forwardButton
                .setAction(
                        ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Forward_via_e-mail",
                                "Forward_via_e-mail...",
                                "ForwardAction", this));
        forwardButton.setIconName("Task/Forward");
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                forwardButton));

        printButton = new ToolbarActionButton();
        printButton.setAction(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction",
                        this));
        printButton.setIconName("Task/Print");
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                printButton));
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));

        categoryButton = new CategoryButton(ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                "Categories",
                "Categories...", "CategoryAction", this, true, false, false), "CategoryTypeAction",
                this,
                moduleHost, CategoryData$ViewType.TASK);
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                categoryButton));
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));

        detailPaneButton = new ToggleButtonImpl();
        detailPaneButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                "Show_Detail_Pane", null, null));
        detailPaneButton.setIconName("DetailPane");
        detailPaneButton.setToolTipKey("Resources/MainPackage/LocaleInfo", "Show_Detail_Pane");
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                detailPaneButton));
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));

        advancedSearchButton = new ToggleButtonImpl();
        advancedSearchButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                "Advanced_Search", null, null));
        advancedSearchButton.setIconName("Task/Find");
        advancedSearchButton.setToolTipKey("Resources/MainPackage/LocaleInfo", "Advanced_Search");
        toolbarItems.add(new ModuleActionComponentData(ModuleActionComponentInterface$ParentType.MAIN_TOOLBAR, -1,
                advancedSearchButton));

        // A single listener handles both toggles and tells them apart by the item that changed.
        ItemListener il = event -> {
            if (event.getItem() == advancedSearchButton)
                toggleAdvancedSearch();
            else if (event.getItem() == detailPaneButton)
                toggleDetailPane();
        };

        advancedSearchButton.addItemListener(il);
        detailPaneButton.addItemListener(il);

        return toolbarItems;
    }

    private void toggleDetailPane() {
        eventForwarder.getSplitPane().setDetailPaneVisible(detailPaneButton.isSelected(), false);
        eventForwarder.updateDetail();
    }

    private void toggleAdvancedSearch() {
        setSearchVisible(advancedSearchButton.isSelected());
    }

    void updateToolbarState() {
        // This can run before the toolbar or panel exist, and does nothing until both are built.
        if (openButton == null || eventForwarder == null)
            return;

        TaskItem task = eventForwarder.getSelectedGroup();
        if (task != null && task.getItemType() == 0)
            task = null;
        // In a sandbox-restricted host forwarding stays disabled even with a selection.
        boolean disableTransferToOtherComputer = moduleHost.isSandboxRestricted();

        openButton.setEnabled(task != null); // open
        deleteButton.setEnabled(task != null && !task.isReadOnly()); // delete
        categoryButton.setEnabled(task != null && !task.isReadOnly()); // category
        forwardButton.setEnabled(task != null && !disableTransferToOtherComputer); // forward
    }

    void buildPanelControls(JPanel panel) {
        detailPanel = DetailPanel.create(this, null);
        panel.add(detailPanel);

        panel.add(Box.createHorizontalStrut(10));

        dismissButton = new DismissButton(3, this);
        panel.add(dismissButton);
    }

    /**
     * The search and detail panels take turns: showing one hides the other. Leaving search clears
     * the detail panel and empties the filter text before the refresh, so the list is reloaded
     * without a filter.
     */
    void setSearchVisible(boolean showSearch) {
        ((SearchResultsPanel) resultsPanel).setSearchMode(showSearch, true);
        detailPanel.setVisible(!showSearch);
        contentPanel.validate();

        boolean hasFilterSettings = filterSettings.filterText.length() > 0;
        if (!showSearch) {
            detailPanel.clear();
            filterSettings.filterText = "";
        }

        refreshScreen(RefreshScreenInterface$RefreshType.NORMAL, null);
    }

    /**
     * Refreshes enablement for the current selection before showing the popup, and lets linked
     * modules update their popup items too. count allows delete on multi-selections with the same
     * rule as the main menu.
     */
    void showPopupMenu(MouseEvent e, TaskItem task, int count) {
        Component invoker = e.getComponent();
        Point p = e.getPoint();

        boolean disableTransferToOtherComputer = moduleHost.isSandboxRestricted();

        openItem.setEnabled(task != null);
        deleteItem.setEnabled(task != null && (count > 1 || !task.isReadOnly()));
        if (SystemUtils.isMacOS()) {
            editMenu.setEnabled(task != null && !task.isReadOnly());
            categoryMenu.setEnabled(task != null);
            statusMenu.setEnabled(task != null && !task.isReadOnly());
        } else {
            editMenu.setVisible(task != null && !task.isReadOnly());
            categoryMenu.setVisible(task != null);

            statusMenu.setVisible(task != null && !task.isReadOnly());
        }
        moveMenuItem.setEnabled(task != null && !task.isReadOnly() && task.term <= 1);

        forwardItem.setEnabled(task != null && !task.isReadOnly());
        transferItem.setEnabled(task != null && !disableTransferToOtherComputer);
        assignTaskItem.setEnabled(task != null && !task.isReadOnly());

        if (task != null) {
            // make sure correct status is selected
            if (statusMenu.getMenuComponentCount() > task.status) {
                ((RadioMenuItem) statusMenu.getMenuComponent(task.status)).setSelected(true);
            }

            // setup the move menu item
            if (task.term == 0) {
                moveMenuItem.setActionCommand("MoveToLongTermAction");
                moveMenuItem.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_To_Long_Term"));
            } else {
                moveMenuItem.setActionCommand("MoveToShortTermAction");
                moveMenuItem.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_To_Short_Term"));
            }
        }
        TaskItem[] selectedTasks = task != null ? new TaskItem[] { task } : new TaskItem[0];

        ModuleActionComponentLinkInterface[] moduleLinks = moduleHost.getModuleUILinks(
                ApplicationInterface$ModuleType.TASK);
        for (ModuleActionComponentLinkInterface moduleLink : moduleLinks)
            moduleLink.updateModuleUILinkItems(ModuleActionComponentLinkInterface$ItemType.POPUPMENU,
                    mainMenu, globalPool.getUserIDCode(), selectedTasks);

        PopupUtils.show(mainMenu, invoker, p);
    }

    int getGroupByIndex() {
        return groupByIndex;
    }

    int getGroupBySortOffset() {
        return groupBySortOffset;
    }

    void setGroupBy(int groupBy, int groupSortOffset) {
        // Out-of-range values fall back to no grouping, so only 0 through 10 (the eleven radio
        // items) are ever stored. The sort offset is kept as given and not checked here.
        if (groupBy < GROUP_BY_NONE || groupBy >= GROUP_BY_COMPLETED_DATE + 1)
            groupBy = GROUP_BY_NONE;

        groupByIndex = groupBy;
        groupBySortOffset = groupSortOffset;
    }

    private void updateGroupByMenuSelection(SubMenu menu) {
        // groupByIndex is used directly as a menu position, which holds because the eleven
        // grouping items are added first, in order, from index 0. Inserting anything before them
        // shifts every grouping.
        JRadioButtonMenuItem mi = (JRadioButtonMenuItem) menu.getMenuComponent(groupByIndex);
        if (!mi.isSelected())
            mi.setSelected(true);

        // The ascending item sits second from last and descending last, so an offset of 0 picks
        // ascending and 1 picks descending. With eleven grouping items, one separator and the two
        // sort items, the count is 14, so ascending is index 12 and descending index 13.
        int ascIndex = menu.getMenuComponentCount() - 2;
        // With no grouping the offset is ignored and ascending stays selected, so a stale offset
        // cannot point past the last item.
        if (groupByIndex > GROUP_BY_NONE)
            ascIndex += groupBySortOffset;
        mi = (JRadioButtonMenuItem) menu.getMenuComponent(ascIndex);
        if (!mi.isSelected())
            mi.setSelected(true);

        // Both sort-order items are enabled only while a real grouping is chosen, since ordering
        // groups means nothing when grouping is off.
        mi = (JRadioButtonMenuItem) menu.getMenuComponent(menu.getMenuComponentCount() - 2);
        mi.setEnabled(groupByIndex > GROUP_BY_NONE);
        mi = (JRadioButtonMenuItem) menu.getMenuComponent(menu.getMenuComponentCount() - 1);
        mi.setEnabled(groupByIndex > GROUP_BY_NONE);
    }
}
