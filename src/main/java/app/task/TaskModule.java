/*
 * Builds and runs the task module of a pluggable Swing client: a left pane with view filters and a
 * folder tree of users, a right pane with a search header and the task list panel, plus the
 * module's menus, toolbar items and print and preference panels. The host calls the constructor,
 * then setupMainMenuItems and setupToolbarItems in PHASE1, then initialize, which reads the menus
 * and toolbar buttons those calls create. buildUserList loads users and folders (the folders on a
 * background thread behind a latch), and updateUsers installs the checked users and folders under
 * cacheLock. Tasks live in a TaskDataCache filled by loadTasks and by refreshCache notifications,
 * and isDataFound filters each item by view mode, term buttons, category, folders and search
 * state. Search state is a ModuleState kept for this module and one per other module type, and
 * task changes are sent to other clients as text commands through sendTaskUpdate.
 */
package app.task;

import common.CategoryRenderer;
import common.EventRegistry;
import common.SearchCriteria;
import common.SearchTypes;
import common.SearchViewPanel;
import common.StackPanel;
import common.TaskColumn;
import com.uvc.ui.ToolbarItem;
import common.ViewOptions;
import common.items.ModuleState;
import common.items.TaskPanelInterface;

import app.dashboard.pref.TaskDashboardPreferencePanel;
import app.dashboard.pref.TaskFoldersPreferencePanel;
import app.dashboard.pref.TaskOptionsPanel;

import settings.ModulePreferencePanel;

import com.uvc.ClientSession;
import com.uvc.StateHolder;
import com.uvc.borders.BorderUtils;
import com.uvc.borders.EdgeBorder;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.widgets.ActionCheckBox;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.BasePanel;
import com.uvc.gui.CheckMenuItem;
import com.uvc.widgets.LocalizedLabel;
import com.uvc.ui.MenuItem;
import com.uvc.ui.PersistentSplitPane;
import com.uvc.ui.PopupMenu;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.RadioMenuItem;
import com.uvc.ui.SectionHeader;
import com.uvc.widgets.SizedComboBox;
import com.uvc.widgets.StyledScrollPane;
import com.uvc.widgets.StyledViewport;
import com.uvc.ui.SubMenu;
import com.uvc.widgets.ToolbarButton;
import com.uvc.ui.ToolbarToggleButton;
import com.uvc.ui.split.CollapsibleSplitPane;
import com.uvc.widgets.advanced.SearchField;
import com.uvc.widgets.icons.ArrowIcon;
import com.uvc.widgets.renderers.SavedSearchRenderer;
import com.uvc.widgets.resources.FramePosition;
import com.uvc.ui.icons.IconLoader;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggableModuleInterface.LayoutType;
import com.uvc.module.PluggableModuleInterface.PreferencePanelType;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.swingext.ButtonStripHandlerInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import locale.LocaleResources;

import com.uvc.data.ModuleActionComponentData;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.ToggleMenuItem;
import com.uvc.module.ModuleActionComponentInterface.LoadingPhase;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.services.MessengerModuleInterface.MessageFlags;
import com.uvc.services.MessengerModuleInterface.MessageStatus;
import com.uvc.services.WindowInterface;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import common.items.ContactLinks;
import common.items.TaskItem;
import app.task.print.TaskDetailPrintPanel;
import app.task.print.TaskPrintPanel;
import app.task.print.TaskTablePrintPanel;
import shared.CategoryButton;
import shared.SearchResultsPanel;
import app.tasks.Task;
import controls.buttons.DismissButton;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.CategoryData.ViewType;
import com.uvc.gui.DetailPanel;
import com.uvc.gui.ToggleButton;
import com.uvc.gui.ToggleButtonImpl;
import com.uvc.gui.ToolbarActionButton;
import com.uvc.gui.ToolbarSeparator;
import com.uvc.module.ModuleActionComponentLinkInterface.ItemType;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import app.task.TaskQuery;
import shared.CriteriaGroup;
import shared.HeaderPanel;
import shared.SearchCriterion;
import com.uvc.core.ApplicationInterface;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.BaseLabel;
import com.uvc.ui.BaseScrollPane;
import com.uvc.ui.BaseSplitPane;
import com.uvc.module.ModuleUtils;
import com.uvc.utils.UVCLogger;
import java.awt.CardLayout;
import java.util.Collections;
import java.util.GregorianCalendar;
import javax.swing.Action;
import common.CategoryChooserDialog;
import common.ColumnSet;
import common.EditSearchDialog;
import common.SaveSearchDialog;
import com.uvc.data.EmailInfoData;
import com.uvc.data.EmailInfoData.EmailInfoType;
import com.uvc.data.GroupFolderData.DefaultGroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.database.RemoteProcedureInterface;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.Date;
import folders.FolderEditDialog;
import folders.FolderPermissionsPanel;
import folders.FolderShareDialog;
import common.AccessEntry;
import com.uvc.data.ContactInfoData;
import com.uvc.data.ModuleItemData;
import com.uvc.services.MessengerModuleInterface;
import java.util.Collection;
import shared.CategoryItem;
import shared.ColorSettingsHelper;
import shared.FolderTreeUtils;
import shared.SavedViewType;
import com.uvc.CompletionLatch;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.services.MessengerModuleInterface.UserInfoType;
import com.uvc.ui.ListComboModel;
import com.uvc.ui.tree.CheckNode;
import java.util.Enumeration;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import navigation.FolderNavigator;
import com.uvc.module.PluggableModulePanelInterface.TitleAndIconType;
import com.uvc.module.SaveRunnable;
import com.uvc.ui.Separator;
import com.uvc.ui.buttons.ButtonStyle;
import com.uvc.ui.support.ImageScaler;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import common.LinkCodes;
import shared.cache.CacheInvalidator;
import common.items.FieldValue;
import tickets.cache.TaskCache;
import java.text.DateFormat;
import java.util.TimeZone;

public final class TaskModule extends AbstractPanelPluggableModule implements TaskPanelInterface, ModuleActionComponentInterface, ModuleActionComponentLinkInterface, ModuleCacheInterface, ModuleItemHandlerInterface, ActionListener, KeyListener {

	/**
	 * Pool-wide services: signed-in user code, remote procedures, offline state and local caching
	 * flags.
	 */
	GlobalPoolInterface globalPool;
	private Frame frame;
	ClientSession moduleHost;
	/**
	 * Task list panel placed in the results card; opening, deleting, selection, refresh and detail
	 * display are delegated to it.
	 */
	TaskPanel eventForwarder;
	private DashboardTaskView dashboardPanel;
	/**
	 * User preference data cast to EventRegistry; null until initialize runs, so getMyTasksUser
	 * and most actions need initialize first.
	 */
	EventRegistry dataService;
	/**
	 * User whose tasks the list shows; set to the My Tasks user in initialize and replaced by
	 * setCurrentUser.
	 */
	UserInfoData currentUser;
	private TaskModulePanel contentPanel;
	TaskFolderTree folderTree;
	/**
	 * User list built by buildUserList; null until the first build, and getUsers treats null as
	 * "not built yet" in a double-checked lock on lock.
	 */
	volatile List taskList;
	private final Object taskLock = new Object();
	private final Object loadLock = new Object();
	/**
	 * Users checked in the folder tree. Starts empty so hasPendingTasks and getTaskList see zero
	 * users before the first updateUsers, and is replaced as a whole under cacheLock.
	 */
	private UserInfoData[] users = new UserInfoData[0];
	GroupFolderData[] groupFolders;
	/**
	 * Project folders copied from the data service in buildUserList, filtered to visible users.
	 */
	GroupFolderData[] sharedFolders;
	private GroupFolderData[] customFolders;
	GroupFolderData[] visibleFolders;
	private CategoryData[] categories;
	/**
	 * Saved views of the task type; combo entry n (from 1) maps to element n - 1, entry 0 being
	 * the default view.
	 */
	private SearchCriteria[] savedSearches = new SearchCriteria[0];
	/**
	 * Remembers task editor window placement under the key TaskFramePos and tracks the open task
	 * windows that cleanup, findOpenWindow and canCloseAndExit iterate.
	 */
	private FramePosition framePosition = new FramePosition("TaskFramePos", false);
	/**
	 * Set by an advanced search run so the next quick-search comparison resets the results even
	 * when the text did not change.
	 */
	boolean searchPending = false;

	/**
	 * Local-store preferences: split pane dividers, tree state, checked folders, detail pane
	 * visibility.
	 */
	PreferenceProperties preferences;
	/**
	 * Remote-store preferences holding the TaskViewType string written by saveUserProperties and
	 * read by initialize.
	 */
	private PreferenceProperties folderPreferences;

	private TaskDataCache taskCache;
	/**
	 * Moment of the last refresh; onWakeupFromSystray compares its day with today.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Current view, 0 to 5 in the order Active, All, Active plus On hold, Next 7 days, Overdue,
	 * Completed. The same value indexes currentViewMenu, viewCurrentMenu and the buttons in
	 * showPanel.
	 */
	private int searchMode = 0;
	/**
	 * Index of the chosen group-by radio item, 0 (none) to 10.
	 */
	private int groupByIndex = 0;
	private int groupSortOrder = 0;
	private int startIndex = 0;
	private int endIndex = 0;
	/**
	 * Folder that the edit, share and delete folder actions work on.
	 */
	GroupFolderData selectedFolder = null;
	private TaskColumnSet columnSet;
	private ViewOptions optionsView;
	/**
	 * Advanced search panel; its criteria drive the advanced branch of isDataFound.
	 */
	private SearchViewPanel focusOwner;
	/**
	 * Criteria used when the Default entry of the saved search combo is chosen.
	 */
	private SearchCriteria savedSearch;
	private SearchField searchField;
	private ToolbarButton saveButton;
	private SizedComboBox savedSearchCombo;
	/**
	 * Created by buildPanelControls; its text is the quick-search text, and it is hidden while the
	 * advanced search bar is open.
	 */
	DetailPanel detailPanel;
	private JComponent buttonStrip;
	/**
	 * Short-term toggle; with secondViewButton (long-term) it filters taskType 0 and 1, and
	 * actionPerformed keeps at least one of the two selected.
	 */
	AbstractButton firstViewButton;
	private AbstractButton secondViewButton;
	private boolean viewChanged = false;
	private AbstractButton activeTasksButton;
	private AbstractButton allTasksButton;
	private AbstractButton activePlusOnHoldButton;
	private AbstractButton next7DaysButton;
	private AbstractButton overdueButton;
	private AbstractButton completedButton;
	/**
	 * Drag flavour for local object references within the same JVM.
	 */
	static final DataFlavor TASK_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
	static final DataFlavor[] TASK_FLAVORS = {TaskModule.TASK_FLAVOR};
	ArrayMap taskIcons = new ArrayMap();
	static final int SELECTION_NONE = 0;
	static final int SELECTION_SINGLE = 1;
	static final int SELECTION_MULTIPLE = 2;
	private PopupMenu mainMenu;
	private PopupMenu userMenu;
	private SubMenu currentViewMenu;
	private SubMenu groupByMenu;
	private SubMenu statusMenu;
	private MenuItem newTaskItem;
	private MenuItem openTaskItem;
	private MenuItem deleteTaskItem;
	private MenuItem copyTaskItem;
	private MenuItem pasteTaskItem;
	private MenuItem printTaskItem;
	private MenuItem markCompletedItem;
	private MenuItem forwardTaskItem;
	private MenuItem linkContactItem;
	private MenuItem linkNoteItem;
	MenuItem linkMessageItem;
	MenuItem expandItem;
	MenuItem collapseItem;
	private MenuItem refreshItem;
	private MenuItem propertiesItem;
	private SubMenu priorityMenu;
	private SubMenu progressMenu;
	private SubMenu categoryMenu;
	private SubMenu sortMenu;
	private SubMenu moveMenu;
	private SubMenu copyMenu;
	private SubMenu linkMenu;
	private SubMenu sendMenu;
	private SubMenu viewMenu;
	private CheckMenuItem showCompletedItem;
	private CheckMenuItem showDetailsItem;
	private SubMenu filterMenu;
	private CheckMenuItem showAssignedItem;
	private CheckMenuItem showNotesItem;
	private ArrayList selectedTasks = new ArrayList<>();
	private ToolbarButton newButton;
	private ToolbarButton deleteButton;
	private ToolbarButton printButton;
	private ToolbarButton refreshButton;
	private ToolbarItem toolbarGroup;
	private ToolbarButton completeButton;
	private ToolbarToggleButton listPaneButton;
	private ToolbarToggleButton detailPaneButton;
	private ToolbarButton newTaskButton;
	private ArrayMap folderMap = new ArrayMap();
	private final ModuleState moduleState = new ModuleState();
	private boolean loading = false;
	private StateHolder stateHolder = new StateHolder();
	private UserInfoData selectedUser = null;
	private TaskColumn[] visibleColumns;
	private TaskColumn[] allColumns;
	private String searchText = "";
	private ArrayMap categoryColors = new ArrayMap();

    private JPanel advancedSearchPanel;
    private JCheckBox assignedOwnerCheckBox;
    private JPanel resultsCardPanel;
    private JLabel categoriesLabel;
    JComboBox categoryCombo;
    private JPanel optionsPanel;
    private JScrollPane taskScrollPane;
    private JButton expandAllButton;
    private JPanel leftCardPanel;
    private JPanel collapsedCardPanel;
    private JSplitPane mainSplitPane;
    private JPanel advancedTopPanel;
    private JPanel rightContainer;
    private JPanel searchCardPanel;
    private JPanel headerPanel;
    private JPanel checkBoxPanel;
    private JPanel showPanel;
    private JPanel categoryComboPanel;
    private JScrollPane groupScrollPane;
    private JPanel groupPanel;
    private JSplitPane detailSplitPane;
    private JPanel topPanel;
    private JPanel optionsHolderPanel;
   /**
    * Guards the pair users and selectedFolders so readers such as getTaskList take a consistent
    * snapshot of both.
    */
   private final Object cacheLock = new Object();
   /**
    * Folders checked in the tree; null until the first updateUsers.
    */
   GroupFolderData[] selectedFolders;
   /**
    * True while rebuildTree or a separator rollback sets combo selections in code, so the combo
    * action handlers return without acting on those events.
    */
   boolean ready = false;
   /**
    * Selected index of the category combo; 0 is the All entry, so only values above 0 filter.
    */
   private int categoryIndex = 0;
   /**
    * Last real saved search selection, restored when a separator or the Customize entry is picked.
    */
   private int savedSearchIndex = 0;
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
   private SubMenu editMenu;
   private SubMenu deleteMenu;
   private SubMenu copyToMenu;
   private SubMenu menuComponents;
   private SubMenu viewGroupByMenu;
   private SubMenu sortByMenu;
   private SubMenu headersMenu;
   private SubMenu viewCurrentMenu;
   private ToggleMenuItem advancedSearchMenuItem;
   private ToggleMenuItem detailPaneMenuItem;
   private SubMenu detailPaneLocationMenu;
   private ToggleMenuItem detailPaneToggle;
   private ToggleMenuItem bottomLocationToggle;
   private JButton dismissButton;
   /**
    * One ModuleState per other module type, keyed by the type's ordinal, holding the users,
    * folders, search text and refresh callback that module asked for.
    */
   private ArrayMap cacheEntries = new ArrayMap();
    // Group-by menu indices; the menu holds one radio item per grouping
    private static final int GROUP_BY_NONE = 0;
    /**
     * Last group-by index; the menu has eleven grouping items, 0 to 10, and setGroupBy rejects
     * anything outside that range.
     */
    private static final int GROUP_BY_COMPLETED_DATE = 10;
    /**
     * 0 for ascending and 1 for descending group order; added to the ascending item's index in
     * updateGroupByMenuSelection.
     */
    private int groupBySortOffset = 0;
    private CategoryButton categoryButton;
    /**
     * Search state of this module's own list, as opposed to the per-module states in cacheEntries.
     */
    private final ModuleState filterSettings = new ModuleState();
    private ToggleButton advancedSearchButton;
    private ToolbarButton openButton;
    private ToolbarButton forwardButton;
    /**
     * Popup components contributed by linked modules, appended to mainMenu after all links have
     * answered.
     */
    private ArrayList popupExtraComponents = new ArrayList<>();
	/**
	 * Custom task folders of visible users, copied in buildUserList.
	 */
	GroupFolderData[] folderData;
	/**
	 * Default folders per user (assigned, task and project), built in buildUserList;
	 * findGroupFolder searches it when the folder code is 0.
	 */
	private GroupFolderData[] allFolders;
    /**
     * Lock for building the user list; getUsers and buildUserList both take it.
     */
    private final Object lock = new Object();
    /**
     * Set when folder preferences change; the next restoreTreeSelection then looks for a folder
     * requested through FolderNavigator.
     */
    private boolean foldersDirty = false;
    /**
     * Passed to TaskQuery in loadTasks, and also compared with searchMode, where the value 1 is
     * the All view.
     */
    static final int TASK_MODE = 1;
    static final int FOLDER_MODE = 2;
   static final int DEFAULT_MODE = 1;
   MenuItem menuItem;
   /**
    * Released when the background folder load of buildUserList finishes; buildUserList waits on it
    * before reading the folder lists.
    */
   private CompletionLatch loader = new CompletionLatch();
   /**
    * Created on first use by getMyTasksUser and shared from then on.
    */
   private UserInfoData myTasksUser = null;
   /**
    * Access list for thread code 2, and projectAccessList for code 5; a null list makes
    * getAccessEntry ask the data service instead.
    */
   private AccessEntry[] userAccessList;
   private AccessEntry[] projectAccessList;
	PreferenceProperties properties;
	private PreferenceProperties moduleProperties;
    private AbstractButton focusTimerComponent;
    MenuItem copyItem;
    /**
     * Comma list of user codes last sent to the server; updateUsers sends a new list only when
     * this text changes.
     */
    private String mycodes = "";
    /**
     * Link items handed out per window or component, so updateModuleUILinkItems can enable the
     * right one.
     */
    private ArrayMap handlerMap = new ArrayMap();


	/**
	 * Order matters: initComponents must create the panels before anything below casts or fills
	 * them, and contentPanel and eventForwarder need frame, globalPool and moduleHost assigned first.
	 */
	public TaskModule(Frame frame, GlobalPoolInterface globalPool, ClientSession moduleHost) {

		// Builds the panel tree; the casts below rely on the concrete classes it creates.
		initComponents();
		((CollapsibleSplitPane) mainSplitPane).setCollapsible(leftCardPanel, "expandedPanel", "collapsedPanel", 50);

		// The collapsed card's only control; its ExpandAllAction moves the divider back out.
		expandAllButton.setIcon(new ArrowIcon(Color.darkGray,Color.darkGray,Color.darkGray, 9,3));
		expandAllButton.setActionCommand("ExpandAllAction");
		expandAllButton.addActionListener(this);

		this.globalPool = globalPool;
		this.frame = frame;
		this.moduleHost = moduleHost;

		// The tree gets this module so tree events can reach it, and the scroll pane so it can
		// style it.
		folderTree = new TaskFolderTree(this, (StyledScrollPane) groupScrollPane);
		folderTree.setHeaderPanel(advancedTopPanel, true);

		groupScrollPane.setViewportView(folderTree);

		// createScrollPane may return a plain scroll pane; then a StyledViewport is put in and the
		// options panel set again, since swapping the viewport drops the old view.
		if (taskScrollPane instanceof StyledScrollPane) {
			((StyledScrollPane) taskScrollPane).setBackgroundStyle(true, PopupUtils.isLargeTheme());
		} else {
			taskScrollPane.setViewport(new StyledViewport());
			taskScrollPane.setViewportView(optionsPanel);
			((StyledViewport) taskScrollPane.getViewport()).setBackgroundStyle(true, PopupUtils.isLargeTheme());
		}
		
		taskScrollPane.setBorder(BorderFactory.createEmptyBorder());

		BorderUtils.setEdgeBorder(groupScrollPane, true, false, false, false, null, 160);
		BorderUtils.setEdgeBorder(groupPanel, true, false, false, false, null, 32);
		taskScrollPane.getVerticalScrollBar().setUnitIncrement(10);

		//Create the buttons...
		activeTasksButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_tasks", "ShowAction", this));
		allTasksButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "All_tasks", "ShowAction2", this));		
		activePlusOnHoldButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_+_On_hold", "ShowAction3", this));
		next7DaysButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Next_7_days", "ShowAction4", this));
		overdueButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Overdue_tasks", "ShowAction5", this));
		completedButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Completed_tasks", "ShowAction6", this));

		ButtonGroup group = new ButtonGroup();
		group.add(activeTasksButton);
		group.add(allTasksButton);
		group.add(activePlusOnHoldButton);
		group.add(next7DaysButton);
		group.add(overdueButton);
		group.add(completedButton);
		
		activeTasksButton.setToolTipText(LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewActiveTasks"));
		activeTasksButton.setHorizontalAlignment(SwingConstants.LEADING);
		showPanel.add(activeTasksButton);

		allTasksButton.setToolTipText(LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewAllTasks"));
		allTasksButton.setHorizontalAlignment(SwingConstants.LEADING);
		showPanel.add(allTasksButton);
		
		activePlusOnHoldButton.setToolTipText(LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewActiveOnHold"));
		activePlusOnHoldButton.setHorizontalAlignment(SwingConstants.LEADING);
		showPanel.add(activePlusOnHoldButton);
		
		next7DaysButton.setToolTipText(LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewNext7Days"));
		next7DaysButton.setHorizontalAlignment(SwingConstants.LEADING);
		showPanel.add(next7DaysButton);
		
		overdueButton.setToolTipText(LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewOverdueTasks"));
		overdueButton.setHorizontalAlignment(SwingConstants.LEADING);
		showPanel.add(overdueButton);
		
		completedButton.setToolTipText(LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewCompletedTasks"));
		completedButton.setHorizontalAlignment(SwingConstants.LEADING);
		showPanel.add(completedButton);

		// Adds the short-term and long-term toggles at the top of checkBoxPanel.
		createViewButtons();
		
		((ActionCheckBox) assignedOwnerCheckBox).setAction(ActionFactory.createCheckBoxAction("Resources/Task/LocaleInfo", "Assigned_Owner", "AssignedTaskViewAction", this));
		assignedOwnerCheckBox.putClientProperty("JComponent.sizeVariant", "small");

		searchField = new SearchField(this);

		// Mac buttons get a taller margin than other platforms.
		saveButton = new ToolbarButton();
		if (SystemUtils.isMac()) {
			saveButton.setMargin(new Insets(7, 7, 7, 7));
		} else {
			saveButton.setMargin(new Insets(1, 7, 1, 7));
		}
		saveButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Save", "SaveAction", this));
		saveButton.setCommandKey("SaveSearch");

		BasePanel searchPanel = new BasePanel();
		searchPanel.setLayout(new GridLayout(0, 1, 0, 4));
		searchPanel.add(searchField);
		searchPanel.add(saveButton);

		// Axis 0 is BoxLayout.X_AXIS, so label, strut and combo line up in a row.
		BasePanel savedSearchPanel = new BasePanel();
		savedSearchPanel.setLayout(new BoxLayout(savedSearchPanel, 0));
		
		LocalizedLabel savedSearchLabel = new LocalizedLabel();
		savedSearchLabel.setLocalizedText("Resources/LocaleInfo", "Saved_Searches:");
		savedSearchPanel.add(savedSearchLabel);
		
		// Its model is filled in rebuildTree; events are handled under SavedSearchAction.
		savedSearchCombo = new SizedComboBox();
		savedSearchPanel.add(Box.createHorizontalStrut(4));
		savedSearchCombo.setRenderer(new SavedSearchRenderer());
		savedSearchCombo.setActionCommand("SavedSearchAction");
		savedSearchCombo.addActionListener(this);
		savedSearchCombo.setMinimumWidth(150);
		savedSearchCombo.setMaximumWidth(250);
		savedSearchCombo.setMaximumRowCount(30);
		savedSearchPanel.add(savedSearchCombo);

		checkBoxPanel.setBorder(new TitledBorder(BorderUtils.getGroupBorder(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Type")));

		topPanel.add(new SectionHeader(false, "Resources/Task/LocaleInfo", "Current_View"), BorderLayout.NORTH);

		SectionHeader label = new SectionHeader(false, "Resources/Task/LocaleInfo", "Show_Live_Tasks_for");
		label.attachTo(groupScrollPane);
		
		((LocalizedLabel) categoriesLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "Categories:");

		// The host's panel for this module; getPanel and getPanelListener return it.
		contentPanel = new TaskModulePanel(frame, globalPool, this, this.moduleHost);
		headerPanel.setBorder(new EdgeBorder(false, false, true, false, null));
		detailSplitPane.setBorder(BorderFactory.createEmptyBorder());

		// Icons shared by name; both priority keys map to the same image.
		taskIcons.put("TaskIcon", IconLoader.loadIcon("ToDo16", true));
		taskIcons.put("LinkedMessageIcon", IconLoader.loadIcon("Inbox16", true));
		taskIcons.put("AlertIcon", IconLoader.getIcon("Alert"));
		taskIcons.put("RepeatIcon", IconLoader.getIcon("Repeat"));
		taskIcons.put("PriorityIcon2", IconLoader.getIcon("Attention"));
		taskIcons.put("PriorityIcon3", IconLoader.getIcon("Attention"));
		taskIcons.put("PrintRepeatIcon", IconLoader.getIcon("Repeat_Print"));

		// The task panel is the only card added here, under TaskCard.
		eventForwarder = new TaskPanel(frame, globalPool, this, this.moduleHost);
		resultsCardPanel.add(eventForwarder, "TaskCard");
		folderTree.setModuleHost(this.moduleHost);
		folderTree.setScrollPane(groupScrollPane);

		if (SystemUtils.isMac()) {
			categoriesLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		}
		// Combo model comes from rebuildTree; selections go through CategoryViewTypeAction.
		categoryCombo.putClientProperty("JComponent.sizeVariant", "small");
		categoryCombo.setRenderer(new CategoryRenderer(true));
		categoryCombo.setActionCommand("CategoryViewTypeAction");
		categoryCombo.addActionListener(this);

		// Matches custom-field criteria in matchesCriterion.
		optionsView = new ViewOptions(this.moduleHost, 1);
		savedSearch = new SearchCriteria(0, LocaleUtils.getString("Resources/LocaleInfo", "New_Search_View"), SearchTypes.DEFAULT, null, 0, 1, true);
		columnSet = new TaskColumnSet(1, this.moduleHost);
		
		// Advanced search view built from the default criteria and the column set, sitting above
		// the results.
		focusOwner = new SearchViewPanel(savedSearch, columnSet, savedSearchPanel, searchPanel, this.moduleHost);
		advancedSearchPanel.add(focusOwner, BorderLayout.NORTH);
		focusOwner.setMinimumSize(new Dimension(10, 10));
		
		// Large themes get a taller search area, 200 instead of 160 pixels.
		focusOwner.setPreferredSize(PopupUtils.isLargeTheme() ? new Dimension(300, 200) : new Dimension(300, 160));

		((StackPanel) headerPanel).setPanels(searchCardPanel, new JPanel[] { advancedSearchPanel }, null, null);
		
		// keyPressed runs an advanced search when Enter is pressed in this component.
		focusOwner.getSearchComponent().addKeyListener(this);
		
	}

	/**
	 * Uses a platform button strip when the handler supplies one, else a plain one-row GridLayout
	 * panel, and inserts it at index 0 of checkBoxPanel above the assigned-owner box.
	 */
	private void createViewButtons() {
		
		BasePanel buttonPanel = new BasePanel();
		buttonPanel.setLayout(new GridLayout(1, 0));

		boolean leftToRight = checkBoxPanel.getComponentOrientation().isLeftToRight();
		ButtonStripHandlerInterface buttonStripHandler = SwingPluggableExtensions.getButtonStripHandler();
		buttonStrip = buttonStripHandler.createButtonStrip();
		if (buttonStrip == null) {
			buttonStrip = buttonPanel;
		}
		checkBoxPanel.add(buttonStrip, 0);
		firstViewButton = buttonStripHandler.createButton("Resources/Task/LocaleInfo", "Short_term_tasks", null, leftToRight, !leftToRight, this, false, true);
		secondViewButton = buttonStripHandler.createButton("Resources/Task/LocaleInfo", "Long_term_tasks", null, !leftToRight, leftToRight, this, false, true);

		// A real strip gets the buttons in reverse order for right-to-left text; the GridLayout
		// fallback already follows the component orientation, so it keeps normal order.
		if (!leftToRight && (buttonStrip != buttonPanel)) {
			buttonStrip.add(secondViewButton);
			buttonStrip.add(firstViewButton);
		} else {
			buttonStrip.add(firstViewButton);
			buttonStrip.add(secondViewButton);
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (mainMenu != null) {
			// Status texts are reread for the new locale; item i of the status menu stands for
			// status value i.
			String[] statusTexts = LocaleResources.getStringArray("TaskStatusText");
			for (int i = 0; i < statusTexts.length; i++) {
				((RadioMenuItem) statusMenu.getMenuComponent(i)).setText(statusTexts[i]);
			}
			SwingUtilities.updateComponentTreeUI(mainMenu);
		}
		// Older macOS versions need the options panel forced opaque; elsewhere the styled viewport
		// background is refreshed.
		if (optionsPanel != null && SystemUtils.isMac() && !SystemUtils.isOSVersionAtLeast(10, 5, 0)) {
			((BasePanel) optionsPanel).setForceOpaque(true);
			((BasePanel) optionsPanel).setOpaque(true);
		} else if ((taskScrollPane != null) && (taskScrollPane.getViewport() instanceof StyledViewport)) {
			((StyledViewport) taskScrollPane.getViewport()).setBackgroundStyle(true, PopupUtils.isThemeBackground());
		}
		if (userMenu != null) {
			SwingUtilities.updateComponentTreeUI(userMenu);
		}
		if (framePosition != null) {
			framePosition.refreshUI();
		}
		if (detailPanel != null) {
			// updateFor returns the panel to use from now on, which may be a new object.
			this.detailPanel = this.detailPanel.updateFor(this);
		}
		
		// The strip is pulled out now and rebuilt on a later event, carrying over both selections
		// so the current view filter is not lost.
		if (buttonStrip != null && buttonStrip.getParent() != null) {
			buttonStrip.getParent().remove(buttonStrip);
			// the strip is rebuilt later so that it picks up the new look and feel
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					boolean firstSelected = firstViewButton.isSelected();
					boolean secondSelected = secondViewButton.isSelected();
					createViewButtons();
					firstViewButton.setSelected(firstSelected);
					secondViewButton.setSelected(secondSelected);
					buttonStrip.revalidate();
				}
			});
		}

		updateButtonFont();
	}

	private void updateButtonFont() {
		// Null during the superclass constructor's updateUI, before createViewButtons has run.
		if (firstViewButton == null) {
			return;
		}
		
		Font font = UIManager.getFont("Button.font");
		if (font == null) {
			// Falls back to 12-point Dialog when the look and feel defines no button font.
			font = new Font("Dialog", Font.PLAIN, 12);
		}
		if (LookUtils.isCompactLook()) {
			// Compact looks shrink the font to 90 percent, so a 13-point font becomes 11.7 points.
			font = font.deriveFont(Font.PLAIN, font.getSize() * 0.9F);
		}
		assignedOwnerCheckBox.setFont(font);
	}

	@Override
	public void applyComponentOrientation(ComponentOrientation orientation) {
		super.applyComponentOrientation(orientation);
		if (mainMenu != null) {
			mainMenu.applyComponentOrientation(orientation);
		}
		framePosition.applyOrientation(orientation);
	}

	/**
	 * Must run after setupMainMenuItems and setupToolbarItems, since it reads currentViewMenu and
	 * detailPaneButton. Restores the saved view settings and wires the content panel to the data
	 * service.
	 */
	public void initialize() {

		dataService = (EventRegistry) moduleHost.getUserPreferenceData();
		contentPanel.initialize();
		moduleHost.registerModuleUILinkListener(this, ModuleType.TASK, ModuleType.CONTACT);
		moduleHost.registerModuleUILinkListener(new ContactLinkActionHandler(this), ModuleType.TASK,
				ModuleType.INBOX);
		moduleHost.registerModuleUILinkListener(new NoteLinkActionHandler(this), ModuleType.TASK,
				ModuleType.NOTE);
		// Registers this module as an item handler so other modules can route task items to
		// openItem, deleteItems and the handle methods.
		moduleHost.addModuleItemHandler(this, 2);
		currentUser = getMyTasksUser();
		preferences = this.dataService.getUserProperties(StoreType.LOCALSTORE);
		folderPreferences = this.dataService.getUserProperties(StoreType.REMOTESTORE);

		framePosition.setPreferences(preferences);

		((PersistentSplitPane) mainSplitPane).setDefaultDividerLocation(200);
		((PersistentSplitPane) mainSplitPane).restoreDividerLocation(preferences, "TaskSplitPane", false);

		// The cache needs dataService, so it can only be made once that is set above.
		taskCache = new TaskDataCache(moduleHost, dataService);
		dataService.register(contentPanel);        
		this.updateButtonFont();

		// Fields are view mode, short-term, long-term, two fixed 1s, assigned owner, group-by
		// index and sort offset. The default "0,1,1,1,1,1,9,0" gives the Active view, both terms,
		// assigned tasks shown, grouping by due date (index 9) ascending.
		String[] curView = StringUtils.split(folderPreferences.getString(null, "TaskViewType", "0,1,1,1,1,1,9,0"), ',');
		if (curView.length > 0) {
			searchMode = NumberUtils.parseInt(curView[0], 0);
		}
		// The stored mode must be 0 to 5, as it indexes the menu item and the button directly.
		JRadioButtonMenuItem crtViewMenuItem = (JRadioButtonMenuItem) currentViewMenu.getMenuComponent(searchMode);
		if (!crtViewMenuItem.isSelected()) {
			crtViewMenuItem.setSelected(true);
		}

		AbstractButton crtViewButton = (AbstractButton) showPanel.getComponent(searchMode);
		if (!crtViewButton.isSelected()) {
			crtViewButton.setSelected(true);
		}

		// Term flags need at least three fields; shorter strings keep the buttons as built.
		if (curView.length > 2) {
			firstViewButton.setSelected(curView[1].charAt(0) == '1');
			secondViewButton.setSelected(curView[2].charAt(0) == '1');
		}
		if (curView.length > 5) {
			assignedOwnerCheckBox.setSelected(curView[5].charAt(0) == '1');
		}else{
			assignedOwnerCheckBox.setSelected(true);
		}
		// Group-by needs all eight fields; unparsable values fall back to 1 and 0.
		if (curView.length > 7) {
			setGroupBy(NumberUtils.parseInt(curView[6], 1), NumberUtils.parseInt(curView[7], 0));
		}
		eventForwarder.setUserConfig(dataService);
		// The detail pane state comes from local preferences, 1 meaning shown.
		detailPaneButton.setSelected(preferences.getInt(null, "TaskSplitPaneShown", 0) == 1);
	}

	public void updatePreferences() {
		// The My Tasks user keeps the account's current handle and full name after preferences
		// change.
		getMyTasksUser().setHandle(dataService.handle);
		getMyTasksUser().setFullName(dataService.firstName + ' ' + dataService.lastName);
		eventForwarder.reloadSettings();
		taskCache.refresh();
	}

	public void setupTheme(Properties pi, boolean fullTheme, boolean active) {
		eventForwarder.setPreferences(pi, fullTheme);
		if (active) {
			eventForwarder.reloadSettings();
		}
	}

	public void screenLayoutChanged(LayoutType layout, boolean active) {
		detailSplitPane.setDividerLocation(preferences.getInt(null, "TaskSplitPane2", 360));
		eventForwarder.onLayoutChanged(layout, active);
	}

	public PluggablePanelInterface[] getPreferencePanels(PreferencePanelType pt) {
		
		PluggablePanelInterface prefPanels[];
		// Both dashboard kinds get only the dashboard preference panel.
		if ((pt == PreferencePanelType.DASHBOARD) || (pt == PreferencePanelType.MINIDASHBOARD)) {
			
			prefPanels = new PluggablePanelInterface[1];
			prefPanels[0] = new TaskDashboardPreferencePanel(this, dashboardPanel, dataService, moduleHost);
		
		} else if (pt == PreferencePanelType.NORMAL) {
			
			// The array always has three slots, but the folder and module panels are filled only
			// when the subscription check passes, so slots 1 and 2 may stay null.
			prefPanels = new PluggablePanelInterface[3];
			prefPanels[0] = new TaskOptionsPanel(dataService, moduleHost);

			if (dataService.isSubscribedUser("GOLD1", false, null, null)) {
				prefPanels[1] = new TaskFoldersPreferencePanel(this, moduleHost);
				prefPanels[2] = new ModulePreferencePanel(1, moduleHost, this);
			}
			
		} else {
			prefPanels = null;
		}
		return prefPanels;
	
	}

   public PluggablePanelInterface[] getPrintingPreferencePanels() {
      // No panels until the user list has been built.
      if (this.taskList == null) {
         return new PluggablePanelInterface[0];
      } else {
         TaskItem[] selected = this.eventForwarder.getSelectedGroups();
         PreferenceProperties prefs = this.preferences;
         // Selection-based printing applies only when this module's frame is the active one and
         // the panel is showing.
         boolean multisel = this.moduleHost.getDesktopExtensions().getActiveFrame() == DialogUtils.getFrameForComponent(this) && this.isShowing();
         return new PluggablePanelInterface[]{
            new TaskPrintPanel(this.moduleHost, prefs, this.getUsers(), this.users, this, this.searchMode, 0, selected, false, multisel),
            new TaskDetailPrintPanel(this.moduleHost, prefs, this.getUsers(), this.users, this, this.searchMode, 0, selected, false, null, multisel && selected != null),
            new TaskTablePrintPanel(this.moduleHost, prefs, this.eventForwarder.getTaskTable(), false)
         };
      }
   }

   final void saveSelectedFolders() {
      // Nothing is saved before the user list and a folder selection exist.
      if (this.taskList != null && this.selectedFolders != null) {
         synchronized(this.cacheLock) {
            this.folderTree.saveSelection(this.selectedFolders, this.preferences, "SelectedTaskFoldersV2");
         }

      }
   }

   public void saveUserProperties(StoreType type) {
      this.eventForwarder.onStoreChanged(type);
      // Local store keeps layout (tree state, dividers, detail pane); any other store gets the
      // TaskViewType string that initialize parses.
      if (type == StoreType.LOCALSTORE) {
         this.folderTree.saveState(this.preferences, "");
         ((PersistentSplitPane)this.mainSplitPane).saveDividerLocation();
         this.preferences.setValue(null, "TaskSplitPane2", this.detailSplitPane.getDividerLocation());
         this.preferences.setValue(null, "TaskSplitPaneShown", this.detailPaneButton.isSelected() ? 1 : 0);
      } else {
         // For example, view 2, short-term on, long-term off, assigned on, group 9 descending
         // gives "2,1,0,1,1,1,9,1".
         String viewtype = Integer.toString(this.searchMode) + ',' + (this.firstViewButton.isSelected() ? "1" : "0") + ',' + (this.secondViewButton.isSelected() ? "1" : "0") + ',' + "1,1," + (this.assignedOwnerCheckBox.isSelected() ? "1" : "0") + ',' + Integer.toString(this.getGroupByIndex()) + ',';
         viewtype = viewtype + Integer.toString(this.getGroupBySortOffset());
         this.folderPreferences.setValue(null, "TaskViewType", viewtype);
      }

   }

   public void cleanup() {
      this.eventForwarder.release();
      // Stops the content panel receiving data service events.
      this.dataService.removeListener(this.contentPanel);
      this.cacheEntries.clear();
      this.categoryIndex = 0;
      if (this.dashboardPanel != null) {
         this.dashboardPanel.unregister();
      }

      this.dashboardPanel = null;
      // The windows are copied to an array so closing them does not happen while iterating the
      // live window list.
      Object[] windows = this.framePosition.getWindows().toArray();

      for(Object window : windows) {
         ((WindowInterface)window).doClose(false);
      }

   }

   /**
    * The user is stored before the tree selection is restored, because both the dismiss check and
    * the restore read it. When the restore cleared the ticks and fired no check event itself (no
    * node of the user to tick), the tree's check event is fired here, so the list follows the tree.
    */
   public void setCurrentUser(UserInfoData user, boolean forceUpdate) {
      this.currentUser = user;
      this.dismissButton.setEnabled(this.currentUser.getUserCode() == this.globalPool.getUserIDCode());
      if (this.restoreTreeSelection(true, forceUpdate) && forceUpdate) {
         this.folderTree.firePropertyChange("CheckActionEvent", false, true);
      }
      this.eventForwarder.setUserInfo(this.currentUser);
   }

   UserInfoData getCurrentUser() {
      return this.currentUser;
   }

   boolean isCurrentUserReadOnly() {
      // The signed-in user can always edit their own tasks; anyone else's are read-only unless a
      // writable task folder of theirs is selected.
      if (this.currentUser.getUserCode() == this.globalPool.getUserIDCode()) {
         return false;
      } else {
         GroupFolderData fi = this.findSelectedFolder(this.currentUser.getUserCode());
         return fi == null || fi.isReadOnly();
      }
   }

   /**
    * Sends a task change to other clients. Each message is "V2", the update type, a line "ids TAB
    * folder TAB target folder TAB call type", the type code and, if any, the recipient codes,
    * lines ending in CR. With no tasks it sends "V2", the type, "0" and the signed-in user code.
    * folderMap maps each task to its target folder code; when null the target is the task's own
    * folder.
    */
   void sendTaskUpdate(int updType, ContactLinks[] tasks, HashMap folderMap, int callType) {
      if (tasks == null || tasks.length == 0) {
         this.moduleHost.getMessengerModule().sendMessageCmd(309370, 150, MessageFlags.REALTIMESERVER, MessageStatus.DEFAULT, "", "V2\r" + Integer.toString(updType) + '\r' + "0" + '\r' + Integer.toString(this.globalPool.getUserIDCode()) + '\r', null, 0, true);
      } else if (tasks.length == 1 && tasks[0] != null) {
         // A single task is sent without grouping, with its recipient codes as stored.
         String taskcmd = "V2\r" + Integer.toString(updType) + '\r';
         taskcmd = taskcmd + Integer.toString(tasks[0].getItemCode());
         taskcmd = taskcmd + '\t' + Integer.toString(tasks[0].getFolderCode()) + '\t' + Integer.toString(folderMap == null ? tasks[0].getFolderCode() : (Integer)folderMap.get(tasks[0])) + '\t' + callType + '\r';
         taskcmd = taskcmd + Integer.toString(tasks[0].getTypeCode()) + '\r';
         String members = ((TaskItem)tasks[0]).getRecipientCodes();
         if (members.length() > 0) {
            taskcmd = taskcmd + members + '\r';
         }

         this.moduleHost.getMessengerModule().sendMessageCmd(309370, 150, MessageFlags.REALTIMESERVER, MessageStatus.DEFAULT, "", taskcmd, null, 0, true);
      } else {
         // Works on a copy so removing sent tasks leaves the caller's array alone.
         ArrayList taskset = new ArrayList(Arrays.asList(tasks));

         // One message per group of tasks sharing folder, type and target folder
         while(true) {
            // Each pass starts a fresh iterator; the first remaining task seeds a group and the
            // inner loop pulls out all tasks matching it.
            Iterator it = taskset.iterator();
            if (!it.hasNext()) {
               return;
            }

            ContactLinks mref = (ContactLinks)it.next();
            // Null entries are dropped and skipped.
            if (mref == null) {
               it.remove();
               continue;
            }

            HashSet seenCodes = new HashSet();
            int folder = mref.getFolderCode();
            int toFolder = folderMap == null ? folder : (Integer)folderMap.get(mref);
            int type = mref.getTypeCode();
            String members = ((TaskItem)mref).getRecipientCodes();
            String taskcmd = "V2\r" + Integer.toString(updType) + '\r';
            taskcmd = taskcmd + Integer.toString(mref.getItemCode());
            it.remove();

            while(it.hasNext()) {
               mref = (ContactLinks)it.next();
               if (mref == null) {
                  it.remove();
               } else if (mref.getFolderCode() == folder && mref.getTypeCode() == type && (folderMap == null || toFolder == (Integer)folderMap.get(mref))) {
                  taskcmd = taskcmd + ',' + Integer.toString(mref.getItemCode());
                  if (members.length() > 0) {
                     members = members + ",";
                  }

                  members = members + ((TaskItem)mref).getRecipientCodes();
                  it.remove();
               }
            }

            taskcmd = taskcmd + '\t' + Integer.toString(folder) + '\t' + Integer.toString(toFolder) + '\t' + callType + '\r';
            taskcmd = taskcmd + Integer.toString(type) + '\r';

            // Recipient codes are deduplicated by their parsed value but written as given, so
            // members "4,8,4" become "4,8".
            for(String next : StringUtils.split(members, ',')) {
               int val = NumberUtils.toInt(next, 0);
               if (!seenCodes.contains(val)) {
                  if (!seenCodes.isEmpty()) {
                     taskcmd = taskcmd + ',';
                  }

                  seenCodes.add(val);
                  taskcmd = taskcmd + next;
               }
            }

            // The recipients line and its CR are left out when the group has no recipients.
            if (!seenCodes.isEmpty()) {
               taskcmd = taskcmd + '\r';
            }

            this.moduleHost.getMessengerModule().sendMessageCmd(309370, 150, MessageFlags.REALTIMESERVER, MessageStatus.DEFAULT, "", taskcmd, null, 0, true);
         }
      }
   }

   public List setupMainMenuItems(LoadingPhase phase) {
      // PHASE2 only gathers items from linked modules and needs mainMenu and menuComponents from
      // the earlier call; every other phase builds all the menus.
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
         // The radio items are added in searchMode order, so getMenuComponent(searchMode) finds
         // the current view.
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

         // One radio item per status text; the item's index is the status value that StatusAction
         // applies.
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
         // The folder tree's own popup gets the folder management items appended.
         PopupMenu popup = this.folderTree.createContextMenu();
         popup.add(new MenuSeparator());
         popup.add(this.newFolderItem);
         popup.add(this.accessSettings);
         popup.add(new MenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Share_Task_Folder", "ShareAction", this)));
         popup.add(this.deleteFolderItem);
         popup.add(new MenuSeparator());
         popup.add(this.setupFoldersItem);
         popup.add(this.changeColorsItem);
         popup.add(this.refreshItem);
         // Entries handed to the host: the Task menu for the menu bar, and header, sort, group-by,
         // detail pane, search bar and view entries for the View menu.
         List<ModuleActionComponentData> list = new ArrayList<ModuleActionComponentData>();
         this.menuComponents = new SubMenu("Resources/Task/LocaleInfo", "Task", "TaskMenuAction", true);
         list.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, this.menuComponents));
         this.menuComponents.setModule(this);
         this.headersMenu = new SubMenu("Resources/LocaleInfo", "Headers", "HeadersAction", false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.headersMenu));
         this.headersMenu.setModule(this);
         this.sortByMenu = new SubMenu("Resources/LocaleInfo", "Sort_by", "SortByMenuAction", false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.sortByMenu));
         this.sortByMenu.setModule(this);
         this.viewGroupByMenu = new SubMenu("Resources/MainPackage/LocaleInfo", "Group_By", null, false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.viewGroupByMenu));
         this.viewGroupByMenu.addMenuListener(menuActionListener);
         this.populateGroupByMenu(this.viewGroupByMenu);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, new MenuSeparator()));
         this.detailPaneMenuItem = new ToggleMenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Show_Detail_Pane", "Show_Detail_Pane", "ShowDetailPaneAction", this, true, false, false));
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.detailPaneMenuItem));
         this.detailPaneLocationMenu = new SubMenu("Resources/MainPackage/LocaleInfo", "Detail_Pane_Location", null, false);
         list.add(new ModuleActionComponentData(ParentType.VIEW, -1, this.detailPaneLocationMenu));
         ButtonGroup pb = new ButtonGroup();
         // Both location items share a command; actionPerformed checks whether the Right item is
         // selected and sets orientation 1 (JSplitPane.HORIZONTAL_SPLIT), else 0
         // (JSplitPane.VERTICAL_SPLIT).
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
         RadioMenuItem viewItem = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_tasks", "ShowAction", this));
         viewGroup.add(viewItem);
         this.viewCurrentMenu.add(viewItem);
         viewItem = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "All_tasks", "ShowAction2", this));
         viewGroup.add(viewItem);
         this.viewCurrentMenu.add(viewItem);
         viewItem = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_and_on_hold_tasks", "ShowAction3", this));
         viewGroup.add(viewItem);
         this.viewCurrentMenu.add(viewItem);
         viewItem = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Next_7_days", "ShowAction4", this));
         viewGroup.add(viewItem);
         this.viewCurrentMenu.add(viewItem);
         viewItem = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Overdue_tasks", "ShowAction5", this));
         viewGroup.add(viewItem);
         this.viewCurrentMenu.add(viewItem);
         viewItem = new RadioMenuItem(ActionFactory.createAction("Resources/Task/LocaleInfo", "Completed_tasks", "ShowAction6", this));
         viewGroup.add(viewItem);
         this.viewCurrentMenu.add(viewItem);
         // The order of additions to the Task menu is fixed: updateUIMainMenu reaches Open at 6,
         // Delete at 7, the term move at 11, Categories at 12 and Forward at 14, so inserting an
         // item here shifts those indices.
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
         // The Move-to submenu at index 9 of the Task menu, filled on demand by its menu listener.
         this.deleteMenu = new SubMenu("Resources/LocaleInfo", "Move_to", "MoveAction", false);
         this.deleteMenu.addMenuListener(moveActionListener);
         this.menuComponents.add(this.deleteMenu);
         // The Copy-to submenu at index 10, filled by the duplicate listener.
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
         tmi = new MenuItem(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Export", "ExportAction", this));
         this.menuComponents.add(tmi);
         return list;
      }
   }

    /**
     * Eleven grouping radio items with commands GroupByAction1 to GroupByAction11 (changeGroupBy
     * subtracts 1), a separator, then ascending and descending in their own group as the last two
     * entries, fourteen components in all.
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
     * Collects menu and popup items from modules linked to the task type. Items whose parent is
     * DEFAULT go into the Task menu, the rest are returned for the host to place, and popup items
     * are added to mainMenu at the end.
     */
    private List collectMenuItems() {
        ArrayList menuExtraItem = new ArrayList<>();
        ModuleActionComponentLinkInterface[] moduleLinks = moduleHost.getModuleUILinks(
                ModuleType.TASK);
        // With no links the menus stay without the extra separators.
        if (moduleLinks.length == 0)
            return menuExtraItem;

        menuComponents.add(new MenuSeparator());
        mainMenu.add(new MenuSeparator());

        // One listener for all link items; it passes the single selected task, loading its full
        // record first when only a summary is held.
        ActionListener actionListener = event -> {
            TaskItem[] tasks = new TaskItem[0];
            if (eventForwarder.getSelectedGroup() != null) {
                tasks = new TaskItem[] { eventForwarder.getSelectedGroup() };
                if (!tasks[0].isLoaded()) {
                    Task task = new Task(moduleHost);
                    task.loadTask(tasks[0].getType(), tasks[0].getCode(), tasks[0].getOwnerCode(),
                            tasks[0].getFolderCode());
                    // A code of 0 means the load found nothing, so no details are copied.
                    if (task.data.code != 0)
                        task.collectDetails(tasks[0]);
                }
            }

            for (ModuleActionComponentLinkInterface link : moduleLinks)
                link.moduleUILinkActionPerformed(event, globalPool.getUserIDCode(), tasks, null);
        };

        ModuleActionComponentData[] menuItems;
        for (ModuleActionComponentLinkInterface moduleLink : moduleLinks) {
            menuItems = moduleLink.getModuleUILinkItems(ItemType.MENU,
                    menuComponents);
            if (menuItems != null) {
                for (ModuleActionComponentData item : menuItems) {
                    if (item.getComponent() instanceof AbstractButton)
                        ((AbstractButton) item.getComponent()).addActionListener(actionListener);

                    if (item.getParentID() == ParentType.DEFAULT)
                        menuComponents.add((Component) item.getComponent());
                    else
                        menuExtraItem.add(item);
                }
            }

            // now the popup menu
            ModuleActionComponentData[] popupItems = moduleLink.getModuleUILinkItems(
                    ItemType.POPUPMENU, mainMenu);
            if (popupItems != null) {
                for (ModuleActionComponentData item : popupItems) {
                    if (item.getComponent() instanceof AbstractButton)
                        ((AbstractButton) item.getComponent()).addActionListener(actionListener);

                    popupExtraComponents.add(item.getComponent());
                }
            }
        }

        // Popup items are added only after every link has been asked, keeping them together after
        // one separator.
        for (JComponent jComponent : (ArrayList<JComponent>) popupExtraComponents) {
            mainMenu.add(jComponent);
        }

        return menuExtraItem;
    }

    // ---- module hook overrides ----
    public void updateUIMainMenu(JMenu menu, ParentType parentType) {
        // The View menu mirrors the toolbar toggles and the split orientation, 1 being right and 0
        // bottom.
        if (parentType == ParentType.VIEW) {
            advancedSearchMenuItem.setSelected(advancedSearchButton.isSelected());
            detailPaneMenuItem.setSelected(eventForwarder.getSplitPane().isDetailPaneVisible());
            detailPaneToggle.setSelected(eventForwarder.getSplitPane().getOrientation() == 1);
            bottomLocationToggle
                    .setSelected(eventForwarder.getSplitPane().getOrientation() == 0);

            JRadioButtonMenuItem view = (JRadioButtonMenuItem) viewCurrentMenu.getMenuComponent(searchMode);
            if (!view.isSelected())
                view.setSelected(true);
        } else if (parentType == ParentType.DEFAULT) {
            // The group, sort and header submenus are filled by the table header each time they
            // open.
            if (menu == viewGroupByMenu) {
                eventForwarder.tableHeader.updateGroupByMenu(viewGroupByMenu);
                return;
            } else if (menu == sortByMenu) {
                eventForwarder.tableHeader.updateSortByMenu(sortByMenu);
                return;
            } else if (menu == headersMenu) {
                eventForwarder.tableHeader.updateHeadersMenu(headersMenu);
                return;
            }

            int count = eventForwarder.getSelectedRowCount();
            TaskItem task = eventForwarder.getSelectedGroup();
            // A selection with type code 0 counts as no task.
            if (task != null && task.getTypeCode() == 0)
                task = null;

            ((JMenuItem) menu.getMenuComponent(6)).setEnabled(task != null);

            ((JMenuItem) menu.getMenuComponent(7)).setEnabled(task != null && (count > 1 || !task.isReadOnly()));
            // Mac disables the submenus; other platforms hide them.
            if (SystemUtils.isMac()) {
                deleteMenu.setEnabled(task != null && !task.isReadOnly());
                categoryMenu.setEnabled(task != null);
            } else {
                deleteMenu.setVisible(task != null && !task.isReadOnly());
                categoryMenu.setVisible(task != null);
            }

            JMenuItem menuMoveTo = (JMenuItem) menu.getMenuComponent(11);
            // Only taskType 0 (short term) and 1 (long term) can move between terms; the item's
            // command and text switch to the other term.
            menuMoveTo.setEnabled(task != null && !task.isReadOnly() && task.taskType <= 1);

            if (task != null) {
                if (task.taskType == 0) {
                    menuMoveTo.setActionCommand("MoveToLongTermAction");
                    menuMoveTo.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_To_Long_Term"));
                } else {
                    menuMoveTo.setActionCommand("MoveToShortTermAction");
                    menuMoveTo.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_To_Short_Term"));
                }
            }

            ((JMenuItem) menu.getMenuComponent(12)).setEnabled(task != null && !task.isReadOnly());
            ((JMenuItem) menu.getMenuComponent(14)).setEnabled(task != null);

            TaskItem[] selectedTasks = task != null ? new TaskItem[] { task } : new TaskItem[0];

            ModuleActionComponentLinkInterface[] moduleLinks = moduleHost.getModuleUILinks(
                    ModuleType.TASK);
            for (ModuleActionComponentLinkInterface moduleLink : moduleLinks) {
                moduleLink.updateModuleUILinkItems(ItemType.MENU,
                        menuComponents, globalPool.getUserIDCode(),
                        selectedTasks);
            }
        }
    }

    public List setupToolbarItems(LoadingPhase loadingPhase) {
        // All toolbar items are made in PHASE1; other phases add nothing and return null.
        if (loadingPhase != LoadingPhase.PHASE1)
            return null;
        List toolbarItems = new ArrayList<>();

        newTaskButton = new ToolbarActionButton();
        newTaskButton.setAction(ActionFactory.createAction("Resources/Task/LocaleInfo", "New_Task",
                "New_Task...", "NewAction",
                this));
        newTaskButton.setIconName("Task/New");
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                newTaskButton));
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR,
                -1, new ToolbarSeparator()));

        openButton = new ToolbarActionButton();
        openButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Open", "Open...",
                "EditTaskAction", this));
        openButton.setIconName("Task/Open");
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                openButton));

        deleteButton = new ToolbarActionButton();
        deleteButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Delete",
                "Delete...", "DeleteTaskAction", this));
        deleteButton.setIconName("Task/Delete");
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                deleteButton));
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));

        forwardButton = new ToolbarActionButton();
        forwardButton
                .setAction(
                        ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Forward_via_e-mail",
                                "Forward_via_e-mail...",
                                "ForwardAction", this));
        forwardButton.setIconName("Task/Forward");
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                forwardButton));

        printButton = new ToolbarActionButton();
        printButton.setAction(
                ActionFactory.createAction("Resources/MainPackage/LocaleInfo", "Print", "Print...", "PrintAction",
                        this));
        printButton.setIconName("Task/Print");
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                printButton));
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));

        categoryButton = new CategoryButton(ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                "Categories",
                "Categories...", "CategoryAction", this, true, false, false), "CategoryTypeAction",
                this,
                moduleHost, ViewType.TASK);
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                categoryButton));
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));

        // Its action has no command; the item listener below does the work when its state changes.
        detailPaneButton = new ToggleButtonImpl();
        detailPaneButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                "Show_Detail_Pane", null, null));
        detailPaneButton.setIconName("DetailPane");
        detailPaneButton.setToolTipKey("Resources/MainPackage/LocaleInfo", "Show_Detail_Pane");
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                detailPaneButton));
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));

        advancedSearchButton = new ToggleButtonImpl();
        advancedSearchButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                "Advanced_Search", null, null));
        advancedSearchButton.setIconName("Task/Find");
        advancedSearchButton.setToolTipKey("Resources/MainPackage/LocaleInfo", "Advanced_Search");
        toolbarItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                advancedSearchButton));

        // One listener serves both toggles, telling them apart by the item.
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
        // Before setupToolbarItems or the constructor's task panel exist there is nothing to
        // update.
        if (openButton == null || eventForwarder == null)
            return;

        TaskItem task = eventForwarder.getSelectedGroup();
        if (task != null && task.getTypeCode() == 0)
            task = null;
        // Forwarding is turned off when the host runs sandbox-restricted.
        boolean disableTransferToOtherComputer = moduleHost.isSandboxRestricted();

        openButton.setEnabled(task != null); // open
        deleteButton.setEnabled(task != null && !task.isReadOnly()); // delete
        categoryButton.setEnabled(task != null && !task.isReadOnly()); // category
        forwardButton.setEnabled(task != null && !disableTransferToOtherComputer); // forward
    }

    /**
     * Called by the host to fill the header control panel; creates detailPanel, whose text is the
     * quick search, and the dismiss button, both needed before any search or setCurrentUser call.
     */
    void buildPanelControls(JPanel panel) {
        detailPanel = DetailPanel.create(this, null);
        panel.add(detailPanel);

        panel.add(Box.createHorizontalStrut(10));

        dismissButton = new DismissButton(3, this);
        panel.add(dismissButton);
    }

    void setSearchVisible(boolean showSearch) {
        ((SearchResultsPanel) headerPanel).setSearchMode(showSearch, true);
        // The quick search field shows only while the advanced bar is hidden.
        detailPanel.setVisible(!showSearch);
        contentPanel.validate();

        boolean hasFilterSettings = filterSettings.searchText.length() > 0;
        // Closing the bar clears the quick-search field and text, so the list returns unfiltered.
        if (!showSearch) {
            detailPanel.clear();
            filterSettings.searchText = "";
        }

        refreshScreen(RefreshType.NORMAL, null);
    }

    void showPopupMenu(MouseEvent e, TaskItem task, int count) {
        Component invoker = e.getComponent();
        Point p = e.getPoint();

        boolean disableTransferToOtherComputer = moduleHost.isSandboxRestricted();

        openItem.setEnabled(task != null);
        // Delete stays available for several rows even when the clicked task is read-only.
        deleteItem.setEnabled(task != null && (count > 1 || !task.isReadOnly()));
        if (SystemUtils.isMac()) {
            editMenu.setEnabled(task != null && !task.isReadOnly());
            copyToMenu.setEnabled(task != null);
            statusMenu.setEnabled(task != null && !task.isReadOnly());
        } else {
            editMenu.setVisible(task != null && !task.isReadOnly());
            copyToMenu.setVisible(task != null);

            statusMenu.setVisible(task != null && !task.isReadOnly());
        }
        moveMenuItem.setEnabled(task != null && !task.isReadOnly() && task.taskType <= 1);

        categoriesItem.setEnabled(task != null && !task.isReadOnly());
        forwardItem.setEnabled(task != null && !disableTransferToOtherComputer);
        assignTaskItem.setEnabled(task != null && !task.isReadOnly());

        if (task != null) {
            // make sure correct status is selected
            if (statusMenu.getMenuComponentCount() > task.status) {
                ((RadioMenuItem) statusMenu.getMenuComponent(task.status)).setSelected(true);
            }

            // setup the move menu item
            if (task.taskType == 0) {
                moveMenuItem.setActionCommand("MoveToLongTermAction");
                moveMenuItem.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_To_Long_Term"));
            } else {
                moveMenuItem.setActionCommand("MoveToShortTermAction");
                moveMenuItem.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_To_Short_Term"));
            }
        }
        // Linked modules enable their popup items from this one-item (or empty) selection.
        TaskItem[] selectedTasks = task != null ? new TaskItem[] { task } : new TaskItem[0];

        ModuleActionComponentLinkInterface[] moduleLinks = moduleHost.getModuleUILinks(
                ModuleType.TASK);
        for (ModuleActionComponentLinkInterface moduleLink : moduleLinks)
            moduleLink.updateModuleUILinkItems(ItemType.POPUPMENU,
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
        // Values outside 0 to 10 fall back to no grouping, so 11 or -1 becomes 0; the sort offset
        // is stored as given.
        if (groupBy < GROUP_BY_NONE || groupBy >= GROUP_BY_COMPLETED_DATE + 1)
            groupBy = GROUP_BY_NONE;

        groupByIndex = groupBy;
        groupBySortOffset = groupSortOffset;
    }

    /**
     * Expects the layout from populateGroupByMenu. With its 14 components the ascending item sits
     * at 12, so descending (offset 1) is 13; with no grouping the ascending item is selected and
     * both sort items are disabled.
     */
    void updateGroupByMenuSelection(SubMenu menu) {
        JRadioButtonMenuItem mi = (JRadioButtonMenuItem) menu.getMenuComponent(groupByIndex);
        if (!mi.isSelected())
            mi.setSelected(true);

        int ascIndex = menu.getMenuComponentCount() - 2;
        if (groupByIndex > GROUP_BY_NONE)
            ascIndex += groupBySortOffset;
        mi = (JRadioButtonMenuItem) menu.getMenuComponent(ascIndex);
        if (!mi.isSelected())
            mi.setSelected(true);

        mi = (JRadioButtonMenuItem) menu.getMenuComponent(menu.getMenuComponentCount() - 2);
        mi.setEnabled(groupByIndex > GROUP_BY_NONE);
        mi = (JRadioButtonMenuItem) menu.getMenuComponent(menu.getMenuComponentCount() - 1);
        mi.setEnabled(groupByIndex > GROUP_BY_NONE);
    }

	/**
	 * Builds the fixed layout. The main split holds a left card panel (expanded: a vertical split
	 * of the scrolling view options over the folder tree; collapsed: the expand button) and a
	 * right side with the search header on top and the results card panel below.
	 */
	private void initComponents() {
		mainSplitPane = new com.uvc.ui.split.DividerSplitPane();
		leftCardPanel = new BasePanel();
		detailSplitPane = new BaseSplitPane();
		topPanel = new BasePanel();
		taskScrollPane = SwingPluggableExtensions.createScrollPane();
		optionsPanel = new BasePanel();
		optionsHolderPanel = new BasePanel();
		showPanel = new BasePanel();
		checkBoxPanel = new BasePanel();
		assignedOwnerCheckBox = new com.uvc.ui.BaseCheckBox();
		categoryComboPanel = new BasePanel();
		categoriesLabel = new BaseLabel();
		categoryCombo = new JComboBox<>();
		groupPanel = new BasePanel();
		advancedTopPanel = new BasePanel(true);
		groupScrollPane = new BaseScrollPane();
		collapsedCardPanel = new BasePanel();
		expandAllButton = SwingPluggableExtensions.createButton((Action)null);
		rightContainer = new BasePanel();
		headerPanel = new HeaderPanel();
		searchCardPanel = new BasePanel(true);
		advancedSearchPanel = new BasePanel(true);
		resultsCardPanel = new BasePanel();
		this.setLayout(new BorderLayout());
		// Starting divider; initialize later restores a saved position with default 200.
		mainSplitPane.setDividerLocation(175);
		mainSplitPane.setContinuousLayout(true);
		leftCardPanel.setLayout(new CardLayout());
		detailSplitPane.setDividerLocation(360);
		// Orientation 0 is JSplitPane.VERTICAL_SPLIT, so options sit above the tree.
		detailSplitPane.setOrientation(0);
		detailSplitPane.setContinuousLayout(true);
		detailSplitPane.setMinimumSize(new Dimension(10, 0));
		topPanel.setLayout(new BorderLayout());
		// Policy 31 is ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER; the options column only
		// scrolls vertically.
		taskScrollPane.setHorizontalScrollBarPolicy(31);
		taskScrollPane.setMinimumSize(new Dimension(10, 100));
		optionsPanel.setLayout(new BorderLayout());
		optionsHolderPanel.setLayout(new BorderLayout(0, 6));
		showPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
		showPanel.setLayout(new GridLayout(0, 1, 0, 2));
		optionsHolderPanel.add(showPanel, "North");
		checkBoxPanel.setLayout(new GridLayout(0, 1, 0, 6));
		checkBoxPanel.add(assignedOwnerCheckBox);
		optionsHolderPanel.add(checkBoxPanel, "Center");
		categoryComboPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
		categoryComboPanel.setLayout(new BorderLayout(0, 2));
		categoryComboPanel.add(categoriesLabel, "North");
		categoryComboPanel.add(categoryCombo, "Center");
		optionsHolderPanel.add(categoryComboPanel, "South");
		optionsPanel.add(optionsHolderPanel, "North");
		taskScrollPane.setViewportView(optionsPanel);
		topPanel.add(taskScrollPane, "Center");
		detailSplitPane.setTopComponent(topPanel);
		groupPanel.setMinimumSize(new Dimension(10, 120));
		groupPanel.setLayout(new BorderLayout());
		advancedTopPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		advancedTopPanel.setMinimumSize(new Dimension(0, 0));
		advancedTopPanel.setLayout(new BorderLayout());
		groupPanel.add(advancedTopPanel, "North");
		groupScrollPane.setMinimumSize(new Dimension(25, 40));
		groupScrollPane.setPreferredSize(new Dimension(250, 100));
		groupPanel.add(groupScrollPane, "Center");
		detailSplitPane.setBottomComponent(groupPanel);
		leftCardPanel.add(detailSplitPane, "expandedPanel");
		collapsedCardPanel.setLayout(new BorderLayout());
		collapsedCardPanel.add(expandAllButton, "First");
		leftCardPanel.add(collapsedCardPanel, "collapsedPanel");
		mainSplitPane.setLeftComponent(leftCardPanel);
		rightContainer.setLayout(new BorderLayout());
		headerPanel.setLayout(new BorderLayout());
		searchCardPanel.setLayout(new CardLayout());
		advancedSearchPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 1, 6));
		advancedSearchPanel.setLayout(new BorderLayout());
		searchCardPanel.add(advancedSearchPanel, "AdvancedSearchCard");
		headerPanel.add(searchCardPanel, "Center");
		rightContainer.add(headerPanel, "North");
		resultsCardPanel.setMinimumSize(new Dimension(50, 10));
		resultsCardPanel.setLayout(new CardLayout());
		rightContainer.add(resultsCardPanel, "Center");
		mainSplitPane.setRightComponent(rightContainer);
		this.add(mainSplitPane, "Center");
	}

	/**
	 * Creates the state for a module type on first use, so callers always get a state object.
	 */
	private ModuleState getModuleState(ApplicationInterface.ModuleType module) {
		ModuleState f = (ModuleState)cacheEntries.get(module.ordinal());
		if(f == null) {
			f = new ModuleState();
			cacheEntries.put(module.ordinal(), f);
		}
		return f;
	}

	@Override
	public void setModuleSelectedUsers(ApplicationInterface.ModuleType module, UserInfoData[] selectedUsers, GroupFolderData[] folders) {
		// The state is updated and updateUsers runs while holding its lock, so readers of this
		// state see users and folders change together.
		ModuleState f = this.getModuleState(module);
		synchronized(f) {
			f.userInfos = selectedUsers;
			f.folders = folders;
			// Passing this module's own users again lets updateUsers recompute the union of all
			// users, now including the other module's.
			if(users != null && selectedFolders != null) {
				updateUsers(Arrays.asList(users), Arrays.asList(selectedFolders), false);
			} else {
				updateUsers(Collections.EMPTY_LIST, Collections.EMPTY_LIST, false);
			}

		}
	}

	GroupFolderData findGroupFolder(int userCode, int folderCode) {
		// Folder code 0 means the user's default folder; the first default folder listed for a
		// user is returned, which is the assigned-task one wherever buildUserList added one.
		if(folderCode == 0) {
			GroupFolderData[] folders = allFolders;
			int count = folders.length;

			for(int index = 0; index < count; ++index) {
				GroupFolderData f = folders[index];
				if(f.getUserCode() == userCode) {
					return f;
				}
			}

			return null;
		} else {
			// Otherwise the custom folders are searched, then the project folders, both matched on
			// folder and user code.
			GroupFolderData[] folders = folderData;
			int count = folders.length;

			int index;
			GroupFolderData f;
			for(index = 0; index < count; ++index) {
				f = folders[index];
				if(f.getFolderCode() == folderCode && f.getUserCode() == userCode) {
					return f;
				}
			}

			folders = sharedFolders;
			count = folders.length;

			for(index = 0; index < count; ++index) {
				f = folders[index];
				if(f.getFolderCode() == folderCode && f.getUserCode() == userCode) {
					return f;
				}
			}

			return null;
		}
	}

	/**
	 * For the task type, the key picks the query: a TaskItem array refetches those items, a
	 * Boolean fetches everything in the selected folders. For other types, tasks come from the
	 * cache for that module's users and folders, and the callback is kept so refreshAllModules can
	 * refresh that module later.
	 */
	@Override
	public List getModuleDataVector(ApplicationInterface.ModuleType moduleType, Object key, RefreshScreenInterface cb) {
		ArrayList itemList = new ArrayList();
		if(moduleType == ApplicationInterface.ModuleType.TASK) {
			ResultSetInterface taskQuery = null;
			if(key instanceof TaskItem[]) {
				TaskItem[] query = (TaskItem[])key;
				StringBuilder idList = new StringBuilder();
				int count = query.length;

				for(int i = 0; i < count; ++i) {
					TaskItem info = query[i];
					// Null items and items with id 0 are left out of the id list.
					if(info != null && info.getId() != 0) {
						if(idList.length() > 0) {
							idList.append(',');
						}

						idList.append(info.getId());
					}
				}

				TaskQuery selection;
				// One item is fetched with its own user and folder; when its folder is unknown and
				// it belongs to someone other than its owner, the user's default folder is used.
				if(query.length == 1) {
					UserInfoData user = this.findUser(query[0].getUserCode());
					GroupFolderData groupFolder = this.findGroupFolder(query[0].getUserCode(), query[0].getFolderCode());
					if(groupFolder == null && query[0].getOwnerCode() != query[0].getUserCode()) {
						groupFolder = this.findGroupFolder(query[0].getUserCode(), 0);
					}

					selection = new TaskQuery(3, 1, idList.toString(),
							new UserInfoData[]{user},
							new GroupFolderData[]{groupFolder},
							this.moduleHost);
				} else {
					selection = new TaskQuery(3, 1, idList.toString(),
							this.getUserInfos(),
							this.selectedFolders,
							this.moduleHost);
				}

				taskQuery = selection.execute();
			} else if(key instanceof Boolean) {
				// Only queried when a task or assigned-task folder is checked, so a selection of
				// project folders alone returns nothing.
				boolean hasTaskFolder = false;

				GroupFolderData[] folders = this.selectedFolders;
				int count = folders.length;

				for(int index = 0; index < count; ++index) {
					GroupFolderData groupFolder = folders[index];
					if(groupFolder.getRecordType() == RecordType.TASK || groupFolder.getRecordType() == RecordType.ASSIGNEDTASK) {
						hasTaskFolder = true;
						break;
					}
				}

				if(hasTaskFolder) {
					taskQuery = (new TaskQuery(3, 0, "",
							this.getUserInfos(),
							this.selectedFolders,
							this.moduleHost)).execute();
				}
			}

			if(taskQuery != null) {
				Task record = new Task(this.moduleHost);
				GroupFolderData recordFolder = null;
				int access = 0;

				while(taskQuery.moveNext()) {
					if(record.parseRecord(taskQuery)) {
						// Tasks with status 5 or 6 are looked up in the default folder by setting
						// their group code to 0.
						if(record.data.status == 5 || record.data.status == 6) {
							record.data.taskGroupCode = 0;
						}

						recordFolder = this.findGroupFolder(record.holderUserCode, record.data.taskGroupCode);
						// Unknown folders give access 0.
						access = recordFolder == null ? 0 : recordFolder.getUserAccess();
						// access level 2 is raised to 1 for tasks in this state
						if((access & 15) == 2 &&
								(this.dataService.ticketsEnabled || (record.data.bitFlags & 1) > 0) &&
								(record.data.accessType & 7) == 1) {
							access = 1;
						}

						TaskItem item = new TaskItem(record, access);
						// The row holds the details too (notes, repeat, reminder), which the print panels read.
						record.collectDetails(item);
						// Column 47 holds the recipient codes that sendTaskUpdate and saveTask
						// split on commas.
						item.recipientCodes = taskQuery.getStringNoNull(47);
						itemList.add(item);
					}
				}

				taskQuery.close();
			}
		} else {
			ModuleState state = (ModuleState)this.cacheEntries.get(moduleType.ordinal());
			if(state == null) {
				return itemList;
			}

			synchronized(state) {
				// With no users or folders the callback is cleared, so refreshAllModules stops
				// refreshing that module.
				if(state.userInfos == null ||
						state.folders == null ||
						state.userInfos.length <= 0 ||
						state.folders.length <= 0) {
					state.refresher = null;
					return itemList;
				}

				boolean expanded = true;
				if(key instanceof Number) {
					// Key values 1 and 5, the All and Completed view numbers, ask for the expanded
					// set.
					expanded = ((Number)key).intValue() == 1 || ((Number)key).intValue() == 5;
				}

				this.taskCache.addEntries(state.userInfos,
						state.folders, expanded, itemList);
				state.refresher = cb;
			}
		}

		return itemList;
	}

	@Override
	public void setModuleSearchCriteria(ApplicationInterface.ModuleType moduleType, Object any) {
		ModuleState ms = this.getModuleState(moduleType);
		// Only text criteria are kept; anything else leaves the state unchanged.
		if(!(any instanceof String)) {
			return;
		}

		String searchVal = any.toString();
		synchronized(ms) {
			ms.searchText = searchVal;
			// Invalidation makes the next isDataFound rerun the server search.
			ms.invalidate();
		}
	}

	final void refreshAllModules() {
		Iterator iterator = this.cacheEntries.values().iterator();

		while(iterator.hasNext()) {
			ModuleState moduleState = (ModuleState)iterator.next();
			// Each callback runs under its state's lock, the same lock getModuleDataVector takes
			// when setting it.
			synchronized(moduleState) {
				if(moduleState.refresher != null) {
					moduleState.refresher.refreshScreen(RefreshType.NORMAL, null);
				}
			}
		}

	}

	private void resetSearchStates(boolean firstOnly) {
		this.filterSettings.invalidate();
		// With firstOnly true only this module's own search is invalidated; false also invalidates
		// every other module's state.
		if(!firstOnly) {
			Iterator iterator = this.cacheEntries.values().iterator();

			while(iterator.hasNext()) {
				ModuleState ms = (ModuleState)iterator.next();
				ms.invalidate();
			}

		}
	}

	/**
	 * Returns whether an item passes the current filters. A Task from another module is wrapped
	 * with access 2, its folder code set to 0 when it has no folder. For this module's own list,
	 * category, term, assigned-owner and folder filters come first; other modules' states skip
	 * them.
	 */
	@Override
	public boolean isDataFound(ApplicationInterface.ModuleType moduleType, Object itemData) {
		TaskItem t;
		if(itemData instanceof TaskItem) {
			t = (TaskItem)itemData;
		} else {
			if(!(itemData instanceof Task)) {
				return false;
			}

			t = new TaskItem((Task)itemData, 2);
			if(t.isFolderless()) {
				t.folderCode = 0;
			}
		}

		ModuleState state = this.filterSettings;
		if(moduleType != ApplicationInterface.ModuleType.TASK) {
			state = (ModuleState)this.cacheEntries.get(moduleType.ordinal());
			if(state == null) {
				return false;
			}
		}

		boolean searchActive = true;
		boolean textSearch = false;
		boolean advancedSearch = false;
		boolean matched = false;
		// The All (1) and Completed (5) views search more broadly on the server.
		boolean broadSearch = this.searchMode == 1 || this.searchMode == 5;
		if(state == this.filterSettings) {
			// With a category chosen, the item must list it: categories "Home,Work" pass when Work
			// is selected.
			if(this.categoryIndex > 0 && this.categoryIndex < this.categoryCombo.getItemCount()) {
				String selectedCategory = this.categoryCombo.getItemAt(this.categoryIndex).toString();
				String[] itemCategories = StringUtils.split(t.getCategories(), ',');
				int categoryCount = itemCategories.length;

				int categoryPos;
				for(categoryPos = 0; categoryPos < categoryCount; ++categoryPos) {
					String cat = itemCategories[categoryPos];
					if(selectedCategory.equals(cat)) {
						matched = true;
						break;
					}
				}

				if(!matched) {
					return false;
				}
			}

			// Types 5 and 6 pass whatever the term toggles say.
			if(this.firstViewButton.isSelected() && t.taskType == 0) {
				matched = true;
			} else if(this.secondViewButton.isSelected() && t.taskType == 1) {
				matched = true;
			} else if(t.taskType == 5 || t.taskType == 6) {
				matched = true;
			}

			if(!matched) {
				return false;
			}

			// With the assigned-owner box off, the owner's own copies of tasks that have
			// recipients are hidden.
			if(!this.assignedOwnerCheckBox.isSelected() &&
					t.getOwnerCode() == t.getUserCode() &&
					t.getRecipients() != null &&
					t.getRecipients().length() > 0) {
				return false;
			}

			matched = false;
			if(this.selectedFolders != null) {
				RecordType recordType = ModuleUtils.getRecordTypeFromTableRef(t.getTableRef());
				// A task held by someone other than its owner is matched against assigned-task
				// folders.
				if(t.getUserCode() != t.getOwnerCode()) {
					recordType = RecordType.ASSIGNEDTASK;
				}

				GroupFolderData[] lastFolder = this.selectedFolders;
				int mod = lastFolder.length;

				for(int on = 0; on < mod; ++on) {
					GroupFolderData groupFolder = lastFolder[on];
					if(groupFolder.getRecordType() == recordType && t.folderCode == groupFolder.getFolderCode() && t.getUserCode() == groupFolder.getUserCode()) {
						matched = true;
						break;
					}
				}
			}

			if(!matched) {
				return false;
			}

			// An open advanced bar means advanced search; otherwise a non-empty quick text means
			// text search.
			searchActive = this.advancedSearchButton.isSelected();
			advancedSearch = searchActive;
			if(!searchActive && state.searchText.length() > 0) {
				textSearch = true;
			}
		} else {
			// Another module's state always searches broadly and only by its text.
			broadSearch = true;
		}

		synchronized(state) {
			// No search to apply: bar closed with no quick text, or no advanced search and empty
			// text. The second case covers other modules with empty text.
			if(!searchActive && !textSearch || !advancedSearch && state.searchText.length() == 0) {
				return true;
			}

			// An empty advanced criteria list matches everything.
			if(advancedSearch && this.focusOwner.getCriteria().criteria.isEmpty()) {
				return true;
			}

			long now = System.currentTimeMillis();
			// Stale results are recomputed on the server before matching, and the state is stamped
			// so the next items reuse them.
			if(state.isStale() && (searchActive || textSearch)) {
				if(advancedSearch || state.searchText.length() > 0) {
					this.refreshSearchResults(state, searchActive || textSearch, advancedSearch, broadSearch);
				}

				state.touch(now);
			}

			// Criteria of type 1 use the server results: the item must not be in the excluded set
			// and must be in the matched set. The rest are matched locally. When isAll is true one
			// matching criterion returns true; when false one failing criterion returns false;
			// otherwise the last result stands.
			if(advancedSearch) {
				boolean found = false;
				Iterator iterator = this.focusOwner.getCriteria().criteria.iterator();

				SearchCriterion criterion;
				while(iterator.hasNext()) {
					criterion = (SearchCriterion)iterator.next();
					if(criterion.type == 1) {
						found = !this.filterSettings.excludedIds.contains(t.getId());
						if(found) {
							found = this.filterSettings.matchedIds.contains(t.getId());
						}
					} else {
						found = this.matchesCriterion(criterion, t);
					}

					if(found && this.focusOwner.getCriteria().isAll()) {
						return true;
					}

					if(!found && !this.focusOwner.getCriteria().isAll()) {
						return false;
					}
				}

				return found;
			} else if(this.matchesSearchText(t, state.searchText.toLowerCase())) {
				return true;
			} else {
				return state.matchedIds.contains(t.getId());
			}
		}
	}

	private boolean matchesCriterion(SearchCriterion criterion, TaskItem item) {
		boolean result = false;
		GregorianCalendar calendar;
		// Criterion types: 0 subject, 2 start date, 3 due date, 4 priority, 5 status, 6 percent
		// complete, 7 completed date; type 1 is settled through server ids in isDataFound, so it
		// is false here. Any other type is tested as a custom field.
		switch(criterion.type) {
		case 0:
			result = criterion.matchesText(item.getSubject());
			break;
		case 1:
			break;
		case 2:
			if(item.getStartDate() != null) {
				// The calendar's starting values are overwritten by setTime; a missing date never
				// matches.
				calendar = new GregorianCalendar(1970, 1, 1);
				calendar.setTime(item.getStartDate());
				result = criterion.matchesDate(calendar);
			}
			break;
		case 3:
			if(item.getDueDate() != null) {
				calendar = new GregorianCalendar(1970, 1, 1);
				calendar.setTime(item.getDueDate());
				result = criterion.matchesDate(calendar);
			}
			break;
		case 4:
			result = criterion.matchesNumber(item.priority);
			break;
		case 5:
			result = criterion.matchesNumber(item.status);
			break;
		case 6:
			result = criterion.matchesNumber((int)item.getPercentComplete());
			break;
		case 7:
			if(item.getCompletedDate() != null) {
				calendar = new GregorianCalendar(1970, 1, 1);
				calendar.setTime(item.getCompletedDate());
				result = criterion.matchesDate(calendar);
			}
			break;
		default:
			if(CriterionTypes.isCustom(criterion)) {
				result = this.optionsView.matches(criterion, item.getCustomFields());
			}
			break;
		}

		return result;
	}

	/**
	 * Runs a server search for each type-1 criterion and merges the ids. Patterns: operators 2 and
	 * 3 use the text as is, 4 gives "text%", 5 "%text", any other "%text%"; operators 1 and 3 feed
	 * the excluded set, the rest the included set.
	 */
	private void collectCriteriaMatches(HashSet included, HashSet excluded, CriteriaGroup group, UserInfoData[] userInfos, GroupFolderData[] folders) {
		boolean hasIncluded = false;
		boolean hasExcluded = false;
		boolean broadSearch = this.searchMode == 1 || this.searchMode == 5;
		Iterator iterator = group.criteria.iterator();

		while(iterator.hasNext()) {
			SearchCriterion criterion = (SearchCriterion)iterator.next();
			if(criterion.type == 1) {
				String pattern = "%" + criterion.getText() + "%";
				if(criterion.operator == 2 || criterion.operator == 3) {
					pattern = criterion.getText();
				} else if(criterion.operator == 4) {
					pattern = criterion.getText() + "%";
				} else if(criterion.operator == 5) {
					pattern = "%" + criterion.getText();
				}

				ArrayList ids = this.searchUserRecords(userInfos, folders, pattern, broadSearch);
				if(criterion.operator != 1 && criterion.operator != 3) {
					// With isAll false, later included results are intersected with earlier ones;
					// with isAll true they are added.
					if(hasIncluded && !group.isAll()) {
						included.retainAll(ids);
					} else {
						included.addAll(ids);
						hasIncluded = true;
					}
				} else if(hasExcluded && group.isAll()) {
					excluded.retainAll(ids);
				} else {
					excluded.addAll(ids);
					hasExcluded = true;
				}
			}
		}

		// With isAll true, an id both included and excluded counts as included.
		if(group.isAll()) {
			excluded.removeAll(included);
		}

	}

	private void refreshSearchResults(ModuleState state, boolean search, boolean advanced, boolean broadSearch) {
		state.matchedIds.clear();
		state.excludedIds.clear();
		UserInfoData[] userInfos;
		GroupFolderData[] folders;
		// This module's own state searches the checked users and folders; another module's state
		// uses what that module set.
		if(state == this.filterSettings) {
			userInfos = this.getUserInfos();
			folders = this.selectedFolders;
		} else {
			userInfos = state.userInfos;
			folders = state.folders;
		}

		CriteriaGroup group = null;
		if(search && advanced) {
			group = this.focusOwner.getCriteria();
		}

		if(!advanced) {
			// A text search is a single server query with the text wrapped in percent signs.
			state.matchedIds.addAll(this.searchUserRecords(userInfos, folders, "%" + state.searchText + "%", broadSearch));
		} else {
			this.collectCriteriaMatches(state.matchedIds, state.excludedIds, group, userInfos, folders);
		}

	}

	/**
	 * The caller passes the text already lower-cased, and item fields are lower-cased here, so
	 * matching ignores case.
	 */
	private boolean matchesSearchText(TaskItem item, String text) {
		String subject = "";
		String body = "";
		String notes = "";
		if(item.getSubject() != null) {
			subject = item.getSubject().toLowerCase();
		}

		if(item.getNotes() != null) {
			body = item.getNotes().toLowerCase();
		}

		if(item.getNotes() != null) {
			notes = item.getNotes().toLowerCase();
		}

		return subject.contains(text) || body.contains(text) || notes.contains(text);
	}

	private ArrayList searchUserRecords(UserInfoData[] userInfos, GroupFolderData[] folders, String pattern, boolean broadSearch) {
		ArrayList ids = new ArrayList();
		// No users means no query and an empty list.
		if(userInfos != null && userInfos.length != 0) {
			TaskQuery query = new TaskQuery(2, false, pattern, userInfos, folders, broadSearch, this.moduleHost);
			ResultSetInterface resultSet = query.execute();
			if(resultSet != null) {
				while(resultSet.moveNext()) {
					try {
						// Column 0 holds the item id; a row that fails to read is logged and
						// skipped.
						Integer id = Integer.valueOf((int)resultSet.getLong(0));
						ids.add(id);
					} catch (Throwable e) {
						UVCLogger.log(e, "SearchUserTask: " + e, false);
					}
				}

				resultSet.close();
			}

			return ids;
		} else {
			return ids;
		}
	}

	public ArrayList collectFolders(int userCode, boolean writableOnly, boolean includeTasks, boolean includeAssigned) {
		// Called for its side effect of building the folder arrays on first use.
		this.getUsers();
		ArrayList folders = new ArrayList(10);
		// Result order: default task folder, default assigned folder, then the user's custom
		// folders; writableOnly drops read-only ones.
		if(includeTasks) {
			GroupFolderData taskFolder = this.findFolder(userCode, RecordType.TASK);
			if(taskFolder != null && (!writableOnly || !taskFolder.isReadOnly())) {
				folders.add(taskFolder);
			}
		}

		if(includeAssigned) {
			GroupFolderData assignedFolder = this.findFolder(userCode, RecordType.ASSIGNEDTASK);
			if(assignedFolder != null && (!writableOnly || !assignedFolder.isReadOnly())) {
				folders.add(assignedFolder);
			}
		}

		GroupFolderData[] ownFolders = this.folderData;
		int count = ownFolders.length;

		for(int index = 0; index < count; ++index) {
			GroupFolderData folder = ownFolders[index];
			if(folder.getUserCode() == userCode && (!writableOnly || !folder.isReadOnly())) {
				folders.add(folder);
			}
		}

		return folders;
	}

	public List getAllFolders() {
		// Ensures the folder arrays exist before they are combined.
		this.getUsers();
		ArrayList folders = new ArrayList(this.allFolders.length + this.folderData.length + this.sharedFolders.length);
		folders.addAll(Arrays.asList(this.allFolders));
		folders.addAll(Arrays.asList(this.folderData));
		folders.addAll(Arrays.asList(this.sharedFolders));
		return folders;
	}

    private void openFolderDialog(boolean isNew) {
        // Creating a folder requires the subscription check, which shows its message when it
        // fails; editing does not.
        if (!isNew || this.dataService.isSubscribedUser("GOLD1", true,
                LocaleUtils.getString("Resources/LocaleInfo", "This_feature_is_only_available_in_the_UVC_Gold_Edition."), DialogUtils.getFrameForComponent(this))) {
            // Nothing happens before the folder lists exist, or when editing with no folder
            // chosen.
            if (this.folderData != null && (isNew || this.selectedFolder != null)) {
                ArrayList folders = this.collectFolders(this.globalPool.getUserIDCode(), false, true, false);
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
                        isDefaultFolder, this.globalPool.getUserIDCode(),
                        isNew ? RecordType.TASK : this.selectedFolder.getRecordType(), null, folders, true, 2, this, this.moduleHost))
                        .show(this.moduleHost.getDesktopExtensions().getGlassPaneParent(this), false);
            }
        }
    }

    /**
     * The confirmation text has %1 replaced by the folder name, and a DeleteEdit for that folder
     * is handed to the dialog.
     */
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
        // Events from the two term toggles skip the command dispatch and go to the final branch.
        if (event.getSource() != this.firstViewButton && event.getSource() != this.secondViewButton) {
            String actionCommand = event.getActionCommand();
            if (actionCommand == "FindToggleButtonAction") {
                // The dismiss button shares the command but only dismisses: with the bar closed it
                // leaves the quick search instead of opening the bar.
                if (event.getSource() == this.dismissButton && !this.advancedSearchButton.isSelected()) {
                    this.setSearchVisible(false);
                } else {
                    this.advancedSearchButton.doClick();
                }
            } else if (actionCommand == "ShowDetailPaneAction") {
                if (this.detailPaneButton.isVisible()) {
                    this.detailPaneButton.doClick();
                }
            } else if (actionCommand == "DetailPaneLocationAction") {
                if (this.detailPaneToggle.isSelected()) {
                    this.eventForwarder.getSplitPane().setOrientation(1);
                } else {
                    this.eventForwarder.getSplitPane().setOrientation(0);
                }
            } else if (actionCommand == "FindAction") {
                this.runSearch(false);
            } else if (actionCommand == "QuickFindAction") {
                this.runSearch(true);
            } else if (actionCommand != "NewAction" && actionCommand != "NewTaskAction"
                    && actionCommand != "NewShortTermTaskAction" && actionCommand != "NewLongTermTaskAction") {
                if (actionCommand == "EditTaskAction") {
                    this.eventForwarder.onOpen(event);
                } else if (actionCommand == "DeleteTaskAction") {
                    this.eventForwarder.onDelete(event);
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
                    // Text after the CategoryTypeAction prefix is the category added to each
                    // selected task.
                    this.applyCategoryType(this.eventForwarder.getSelectedGroups(),
                            actionCommand.substring("CategoryTypeAction".length()), true);
                } else if (actionCommand == "ExportToExcelAction") {
                    this.eventForwarder.getTaskTable().exportToExcel(this, this.moduleHost.getDesktopExtensions().getGlassPaneParent(this));
                } else if (actionCommand == "ExportAction") {
                    (new ExportWizard(DialogUtils.getFrameForComponent(this), true, false, this.globalPool, this.moduleHost)).setVisible(true);
                } else if (actionCommand == "AssignTaskAction") {
                    TaskItem taskItem = this.eventForwarder.getSelectedGroup();
                    if (taskItem == null) {
                        return;
                    }

                    // Assigning reopens the selected task for the current user with its repeats.
                    this.openTaskDetail(taskItem, (short) 0, this.currentUser.getUserCode(), -1, null, null, true, false);
                } else if (actionCommand == "StatusAction") {
                    TaskItem[] taskItems;
                    if ((taskItems = this.eventForwarder.getSelectedGroups()).length == 0) {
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

                    // With no custom folders of the signed-in user, sharing edits the default task
                    // folder instead of opening the share dialog.
                    if (this.collectFolders(this.globalPool.getUserIDCode(), false, false, false).isEmpty()) {
                        this.selectedFolder = this.findFolder(this.globalPool.getUserIDCode(), RecordType.TASK);
                        this.openFolderDialog(false);
                    } else {
                        FolderShareDialog shareDialog = new FolderShareDialog(DialogUtils.getFrameForComponent(this), false, RecordType.TASK,
                                this.folderData, this.findFolder(this.globalPool.getUserIDCode(), RecordType.TASK),
                                this.findSelectedFolder(this.globalPool.getUserIDCode()), this.moduleHost);
                        Runnable runnable =  () -> {
                            if (shareDialog.isConfirmed() && shareDialog.getResult() != null) {
                                this.selectedFolder = shareDialog.getResult();
                                // A folder chosen for sharing with permission type 0 is set to 1
                                // before it is edited.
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
                    // Refresh reapplies tree preferences, refreshes the cache and redraws the
                    // list.
                    this.folderTree.applyPreferences(this.preferences, "");
                    this.taskCache.refresh();
                    this.contentPanel.refreshScreen(RefreshType.NORMAL, null);
                } else if (actionCommand == "ForwardAction") {
                    this.showTaskInBackground(this.eventForwarder.getSelectedGroup());
                } else if (actionCommand == "CategoryViewTypeAction") {
                    // Ignored while rebuildTree sets the combo in code.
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
                    // The suffix is "folder_user", so "MoveAction12_7" moves the selection to
                    // folder 12 of user 7; DuplicateAction uses the same form with the last
                    // argument true.
                    String[] codes = StringUtils.split(actionCommand.substring("MoveAction".length()), '_');
                    this.runItemsInBackground(this.eventForwarder.getSelectedGroups(),
                            Integer.parseInt(codes[0]), Integer.parseInt(codes[1]), true, false);
                } else if (actionCommand.startsWith("DuplicateAction")) {
                    String[] codes = StringUtils.split(actionCommand.substring("DuplicateAction".length()), '_');
                    this.runItemsInBackground(this.eventForwarder.getSelectedGroups(),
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

                    // Entry 0 restores the default criteria; entry n applies saved search n - 1.
                    this.savedSearchIndex = this.savedSearchCombo.getSelectedIndex();
                    this.applySavedSearch(this.savedSearchIndex == 0 ? null : this.savedSearches[this.savedSearchIndex - 1], false);
                }
            } else {
                this.eventForwarder.onAssign(event, actionCommand == "NewLongTermTaskAction");
            }

        } else {
            // Keeps at least one term toggle on: if both end up off, the toggle without focus is
            // turned back on, so unticking short-term while long-term is off ticks long-term.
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
        // Ignored while the combos are being refilled in code.
        if (!this.ready) {
            if (createNew) {
                this.createSavedSearch();
            } else {
                if (criteria != null) {
                    // A copy is set, so editing the criteria leaves the saved search unchanged.
                    this.focusOwner.setCriteria(new SearchCriteria(criteria));
                    this.resetSearchStates(true);
                } else if (this.focusOwner.getCriteria() != this.savedSearch) {
                    this.focusOwner.setCriteria(this.savedSearch);
                    this.resetSearchStates(true);
                }

                this.refreshScreen(RefreshType.NORMAL, null);
            }

        }
    }

    private void saveSearch() {
        this.focusOwner.markUpdated(true);
        SearchCriteria criteria = new SearchCriteria(this.focusOwner.getCriteria());
        // Criteria of type 0 get the default new-view name.
        if (criteria.type == 0) {
            criteria.name = LocaleUtils.getString("Resources/LocaleInfo", "New_Search_View");
        }

        TaskColumnSet columnSet = new TaskColumnSet(1, this.moduleHost);
        // The column set needs the user list so user-based columns are offered.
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
        // Without a selection the chooser is not opened.
        if ((taskItems = this.eventForwarder.getSelectedGroups()).length == 0) {
            return;
        }

        this.chooseCategories(taskItems, DialogUtils.getFrameForComponent(this));
    }

    /**
     * Builds the current category for each item so the dialog can show it. Unsaved items (code 0)
     * and items that are not TaskItem keep a null entry.
     */
    public void chooseCategories(ContactLinks[] displayItems, Frame dialogParent) {
        String[] categories = new String[displayItems.length];
        int index;
        for (index = 0; index < categories.length; ++index) {
            if (displayItems[index] instanceof TaskItem && displayItems[index].getCode() != 0) {
                categories[index] = ((TaskItem) displayItems[index]).categories;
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

                // Flag 13 is the code applyCategoryType also uses for category text.
                if (resultIndex != result.length) {
                    this.dispatchItems(displayItems, result, 13, this);
                }

            }
        };
        dialog.show(this.moduleHost.getDesktopExtensions().getGlassPaneParent(this), runnable, false);
    }

    void applyCategoryType(ContactLinks[] displayItems, String categories, boolean add) {
        // Each item is sent separately since the merged category string differs per item; items
        // must be TaskItem.
        for (int tagType = 0; tagType < displayItems.length; ++tagType) {
            String categoryString = ((TaskItem) displayItems[tagType]).getCategories();
            categoryString = add ? CategoryChooserDialog.addCategory(categoryString, categories) : CategoryChooserDialog.removeCategory(categoryString, categories);
            this.handleItemsWithText(new ContactLinks[]{displayItems[tagType]}, categoryString, 13, this);
        }
    }

    private void updateSearchText() {
        boolean quickSearchActive = this.advancedSearchButton.isSelected();
        // Only the quick search updates filter text; the advanced bar keeps its own criteria.
        if (!quickSearchActive) {
            String quickSearchText = !quickSearchActive ? this.detailPanel.getText().trim() : "";
            // A changed trimmed text, or a pending advanced run, resets this module's search
            // results.
            if (!quickSearchText.equals(this.filterSettings.searchText) || this.searchPending) {
                this.filterSettings.searchText = quickSearchText;
                this.searchPending = false;
                this.resetSearchStates(true);
            }
        }
    }

    private void runSearch(boolean quickFind) {
        String searchText = quickFind ? this.detailPanel.getText() : "";
        // An advanced run clears the quick text and marks the search pending and the criteria
        // updated, so the next filter pass requeries.
        if (!quickFind) {
            this.filterSettings.searchText = "";
            this.searchPending = true;
            this.resetSearchStates(true);
            this.focusOwner.markUpdated(true);
        } else {
            if (!searchText.equals(this.filterSettings.searchText) || this.searchPending) {
                this.filterSettings.searchText = searchText;
                this.searchPending = false;
                this.resetSearchStates(true);
                // A new quick text is also passed to every caching handler, so other modules' task
                // views filter on it too.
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
        // The user code follows the UserComboAction prefix; a bad number becomes 0 and the menu is
        // not shown.
        int userCode = NumberUtils.parseInt(event.getActionCommand().substring("UserComboAction".length()), 0);
        if (userCode != 0 && userCode != this.globalPool.getUserIDCode()) {
            List prefix = this.moduleHost.getMessengerModule().getBuddyMenuItems(userCode, 0, null);
            if (prefix == null) {
                return;
            }

            for (JComponent item : (List<JComponent>) prefix) {
                this.userMenu.add(item);
            }

            this.userMenu.applyComponentOrientation(this.getComponentOrientation());
            // The buddy menu opens at the right edge of the clicked component.
            PopupUtils.showPopup(this.userMenu, (JComponent) event.getSource(),
                    new Point(((JComponent) event.getSource()).getWidth(), 0));
        }
    }

    void showTaskInBackground(TaskItem item) {
        if (item != null) {
            // Cursor 3 is Cursor.WAIT_CURSOR, shown while the mail task runs in the background.
            this.setCursor(Cursor.getPredefinedCursor(3));
            this.moduleHost.getThreadPool().invokeInBackground(new MailTaskRunnable(this, item));
        }
    }

    GroupFolderData[] getSelectedFolders() {
        return this.selectedFolders;
    }

    private void showPreferences(boolean includeOptions, boolean includeFolders) {
        TaskOptionsPanel optionsPanel = new TaskOptionsPanel(this.dataService, this.moduleHost);
        TaskFoldersPreferencePanel foldersPanel = new TaskFoldersPreferencePanel(this, this.moduleHost);
        // Panels left out stay null in the array handed to the dialog.
        PluggablePanelInterface[] panels = new PluggablePanelInterface[2];
        if (includeOptions) {
            panels[0] = optionsPanel;
        }

        if (includeFolders && this.dataService.isSubscribedUser("GOLD1", false, null, null)) {
            panels[1] = foldersPanel;
        }

        // Preferences are reloaded once the dialog finishes.
        this.moduleHost.showPreferenceDialog(DialogUtils.getFrameForComponent(this), panels, () ->
                this.moduleHost.reloadPreferences());
    }

    private void showColorsDialog(ActionEvent event) {
        if (this.dataService.isSubscribedUser("GOLD1", true, LocaleUtils.getString("Resources/LocaleInfo", "This_feature_is_only_available_in_the_UVC_Gold_Edition."),
                DialogUtils.getFrameForComponent(this))) {
            List users = this.getUsers();
            // The colours panel gets default, custom and project folders together, as in
            // getAllFolders.
            ArrayList folders = new ArrayList(this.allFolders.length + this.folderData.length + this.sharedFolders.length);
            folders.addAll(Arrays.asList(this.allFolders));
            folders.addAll(Arrays.asList(this.folderData));
            folders.addAll(Arrays.asList(this.sharedFolders));
            FolderPermissionsPanel permissionsPanel = new FolderPermissionsPanel(2, users, folders, this.globalPool.getUserIDCode(), this, this.moduleHost);
            PluggablePanelInterface[] panels = new PluggablePanelInterface[1];
            panels[0] = permissionsPanel;
            this.moduleHost.showPreferenceDialog(DialogUtils.getFrameForComponent(this),
                    panels, null);
        }
    }

    private void changeGroupBy(ActionEvent event) {
        // "GroupByAction10" gives index 9; an unparsable suffix gives 1 and so index 0. Unlike
        // setGroupBy, no range check is made.
        this.groupByIndex = NumberUtils.parseInt(event.getActionCommand().substring("GroupByAction".length()), 1) - 1;
        this.refreshScreen(RefreshType.NORMAL, null);
    }

    private void changeSortOrder(ActionEvent event) {
        // 0 for ascending, 1 for descending.
        this.groupBySortOffset = event.getActionCommand() == "GroupBySortAscendingAction" ? 0 : 1;
        this.refreshScreen(RefreshType.NORMAL, null);
    }

    private void changeShowMode(ActionEvent event) {
        if (event.getActionCommand() == "ShowAction") {
            this.searchMode = 0;
        } else {
            // the digit after the command prefix is 1-based
            this.searchMode = event.getActionCommand().charAt("ShowAction".length()) - 49;
        }

        JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) this.currentViewMenu.getMenuComponent(this.searchMode);
        if (!menuItem.isSelected()) {
            menuItem.setSelected(true);
        }

        // Keeps the side-panel button in step with the menu.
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
     * Puts each selected item's taskType field to the term (0 is short term, 1 is long term), then
     * notifies the handlers once for the whole batch, which stores the term and leaves the status.
     */
    private void moveTasksToTerm(int term) {
        TaskItem[] taskItems;
        if ((taskItems = this.eventForwarder.getSelectedGroups()).length == 0) {
            return;
        }

        int count = taskItems.length;

        for (int i = 0; i < count; ++i) {
            TaskItem taskItem = taskItems[i];
            // The items are changed in place before the background update runs.
            taskItem.taskType = (short) term;
        }

        this.notifyItemHandlers(taskItems, (Date) null, false);
    }

    /**
     * Builds the next occurrence of a repeating task and saves it as a new item. Returns null when
     * rollForward gives no next occurrence, which deleteTasks takes as a sign to leave the item
     * out.
     */
    TaskItem createRepeatTask(TaskItem original) {
        Task task = new Task(this.moduleHost);
        task.loadTask(original.getType(), original.getCode(), original.getOwnerCode(), original.getFolderCode());
        // Recipients are loaded only for recurring tasks, so the new occurrence keeps them.
        if (task.recurrence.type > 0) {
            task.loadRecipients(original.getType(), original.getCode(), original.getOwnerCode(), original.getFolderCode());
        }

        if (task.rollForward()) {
            TaskItem taskItem = new TaskItem(task, 2);
            PopupUtils.showMessage(this, LocaleUtils.getString("Resources/Task/LocaleInfo", "RepeatTaskCompletedInfo"),
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 1);
            this.saveTask(taskItem, true, false);
            return taskItem;
        } else {
            return null;
        }
    }

    void closeTicket(ContactLinks contact) {
        // The remote procedure runs in the background; its first row gives sender, message text
        // and subject for a mail.
        this.moduleHost.getThreadPool().invokeInBackground(() -> {
            RemoteProcedureInterface procedure =
                    this.globalPool.getRemoteProcedure("GV_TicketClosed_790", 6, null);
            procedure.setParamValue(0, (short) 2);
            procedure.setParamValue(1, 0);
            procedure.setParamValue(2, 0);
            procedure.setParamValue(3, contact.getCode());
            procedure.setParamValue(4, contact.getFolderCode());
            procedure.setParamValue(5, contact.getOwnerCode());

            try {
                procedure.executeQuery(true);
                if (procedure.moveNext()) {
                    try {
                        String senderText = procedure.getString(0);
                        String messageText = procedure.getString(1);
                        String ticketSubject = procedure.getString(2);
                        String[] nameParts = MessageRecipientData.splitNameEmail(senderText);
                        // fall back to the address when no display name is given
                        if (nameParts[0] == null || nameParts[0].length() == 0) {
                            nameParts[0] = nameParts[1];
                        }

                        this.moduleHost.getBrowserHandler().sendMail(null, new EmailInfoData(0, 0, 0, 0, nameParts[0], nameParts[0], nameParts[1], EmailInfoType.EMAIL, true, false), ticketSubject, messageText, false,
                                false);
                    } catch (Throwable e) {
                        UVCLogger.log(e, null, true);
                    }
                }
            } finally {
                // The procedure is closed even when the query or mail step fails; mail errors are
                // logged.
                procedure.close();
            }
        });
    }
    
    
    void notifyAssignedTask(boolean added, TaskItem taskEntry, int loggedInUserCode) {
        String msgText = null;
        if (added) {
            // Option bit 0 enables notices for added assignments and bit 1 for removed ones; with
            // the bit clear nothing is sent.
            if ((this.dataService.taskOptionFlags & 1) > 0) {
                msgText = LocaleUtils.getString(
                        "Resources/Task/LocaleInfo", "AssignedTaskModification1") + ' ' + this.dataService.firstName + ' ' + this.dataService.lastName;
            }
        } else {
            if ((this.dataService.taskOptionFlags & 2) > 0) {
                msgText = LocaleUtils.getString(
                        "Resources/Task/LocaleInfo", "AssignedTaskModification2") + ' ' + this.dataService.firstName + ' ' + this.dataService.lastName;
            }
        }
        // For example, user 3, folder 0, item 42, added gives the header "V2", 1, 2, 3, 0, 42
        // separated by tabs, then "1" and a CR, followed by the notice, the subject, any notes in
        // brackets and the closing hint.
        if (msgText != null) {
            // Tab-separated header (user, folder, item, change kind), then the readable text
            String msgInformation = "V2\t" + 1 + '\t' + 2 + '\t' +
                    taskEntry.getUserCode() + '\t' + taskEntry.getFolderCode() + '\t' +
                    taskEntry.getItemCode() + '\t' + (added ? "1\r" : "2\r") +
                    msgText + ".\n" + taskEntry.subject;
            if (taskEntry.getNotes() != null && taskEntry.getNotes().length() > 0) {
                msgInformation = msgInformation + " (" + taskEntry.getNotes() + ')';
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
     * Checks the checked users first, then when asked every other module's users, so a code counts
     * as shown if any view uses it.
     */
    boolean containsUserCode(int userCode, boolean includeCached) {
        for (UserInfoData user : users) {
            if (user.getUserCode() == userCode) {
                return true;

            }
        }
        
        if (includeCached) {
            for (ModuleState state : (Collection<ModuleState>)this.cacheEntries.values()) {
                if (state.userInfos == null) {
                    continue;
                }
                
                for (UserInfoData user : state.userInfos) {
                    if (user.getUserCode() == userCode) {
                        return true;

                    }
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * Returns the tasks for the ids. Without reload, cached tasks are taken and only missing ids
     * are queried; with reload every id is queried. Ids go out in comma lists that stop growing
     * once past 7900 characters, so one list can end a single id over. Access is worked out per
     * task as in getModuleDataVector.
     */
    TaskItem[] loadTasks(int[] ids, UserInfoData[] users, GroupFolderData[] folders, boolean reload, boolean bypassAccessCheck) {
        if (ids.length == 0) {
            return new TaskItem[0];
        }
        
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
                    
                    sb.append(((Integer)iter.next()).toString());
                } while (iter.hasNext() && sb.length() <= 7900);
                
                TaskQuery q;
                // A single id for a single user uses a direct query on that user's first folder,
                // so folders must then hold at least one entry.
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
                        
                        // Tasks with status 5 or 6 are looked up in the user's default folder.
                        if (task.data.status == 5 ||
                                task.data.status == 6) {
                            task.data.taskGroupCode = 0;
                        }
                        
                        GroupFolderData folderData = findGroupFolder(task.holderUserCode, task.data.taskGroupCode);
                        int access = (folderData == null ? 0 : folderData.getUserAccess());
                        
                        // Access level 2 in the low nibble is lowered to 1 when all tasks are tickets
                        // (ticketsEnabled) or the task has flag bit 0 set, and its own access bits are exactly
                        // 1. For example, access 0x12 with accessType 0x9 becomes 1.
                        if ((access & 0xf) == 2 && (this.dataService.ticketsEnabled ||
                                (task.data.bitFlags & 0x1) > 0) &&
                                (task.data.accessType & 0x7) ==
                                1) {
                            access = 1;
                        }
                        TaskItem item = new TaskItem(task, access);
                        // Column 46 is the sort key; column 47 the recipient codes.
                        item.sortKey = rs.getLong(46);
                        item.recipientCodes = rs.getStringNoNull(47);
                        list.add(item);
                    }
                    rs.close();

                }
            }
        }
        
        return (TaskItem[])list.toArray(new TaskItem[list.size()]);
    }
    
    
    /**
     * Updates the cache from change notifications. Codes 6 and 15 carry task changes, 30 and 33
     * folder or access changes, 100 an access change for a user. The host refreshes dependent
     * views when sendRefresh is called.
     */
    public void refreshCache(int refreshType, int userCode, String[] refreshTypeSpecificData) {
        switch (refreshType) {
            case 6:
            case 15: {
                    boolean added = false;
                    String[] specificData = null;
                    
                    final int[] additionalUserCodes;
                    // When more than five data fields are present, field 4 holds extra
                    // comma-separated user codes. userCode is always the first entry, so a value of
                    // "7,9" with userCode 3 gives {3, 7, 9}. An unparsable code becomes 0.
                    if (refreshTypeSpecificData.length > 5) {
                        final String token = refreshTypeSpecificData[4];
                        final String[] parts = StringUtils.split(token, ',');
                        additionalUserCodes = new int[parts.length + 1];
                        additionalUserCodes[0] = userCode;
                        for (int i = 0; i < parts.length; i++) {
                            additionalUserCodes[i + 1] =
                                    NumberUtils.parseInt(parts[i], 0);

                        }
                    } else {
                        additionalUserCodes = new int[] { userCode };
                    }
                    
                    for (int i = 0; i < additionalUserCodes.length; i++) {
                        // The change matters only if some code belongs to a user shown here or in
                        // another module.
                        if (containsUserCode(additionalUserCodes[i], true)) {
                            added = true;
                        }
                    }
                    
                    if (refreshTypeSpecificData.length > 2) {
                        // Field 2 split on tabs gives added ids (comma list), added folder id,
                        // removed folder id and change type; fewer than four parts counts as
                        // incomplete.
                        specificData = StringUtils.split(refreshTypeSpecificData[2], '\t');
                    }
                    
                    // Unusable details make the cache drop all affected users, refreshing views
                    // only when one of them is shown.
                    if (!added || specificData == null || specificData.length < 4) {
                        for (int i = 0; i < additionalUserCodes.length; i++) {
                            this.taskCache.removeUser(additionalUserCodes[i]);
                        }
                        
                        if (added) {
                            this.moduleHost.sendRefresh(2, refreshType, userCode, this,
                                    RefreshScreenInterface.RefreshType.REFRESHCACHE, null);
                        }
                    } else {
                        String[] addedCodeTexts = StringUtils.split(specificData[0], ',');
                        final int addedId = NumberUtils.parseInt(specificData[1], 0);
                        final int removedId = NumberUtils.parseInt(specificData[2], 0);
                        int type = NumberUtils.parseInt(specificData[3], 0);
                        
                        int[] addedCodes = new int[addedCodeTexts.length];
                        for (int i = 0; i < addedCodes.length; i++) {
                            addedCodes[i] = NumberUtils.parseInt(addedCodeTexts[i], 0);
                        }
                        
                        // When the added and removed folder ids differ, the task moved between
                        // folders, so the whole cache for userCode is discarded.
                        if (removedId != addedId) {
                            this.taskCache.removeUser(userCode);
                        }
                        
                        final ArrayList userList = new ArrayList();
                        final ArrayList folderList = new ArrayList();
                        
                        // Each affected user is marked changed for the query layer; the first code
                        // uses the added folder, the others their default folder, and only users
                        // with cached entries there are updated in place.
                        for (int max = additionalUserCodes.length, i = 0; i < max; i++) {
                            TaskQuery.markChanged(this.globalPool, additionalUserCodes[i], true);
                            
                            final UserInfoData user = findUser(additionalUserCodes[i]);
                            final GroupFolderData folder =
                                    findGroupFolder(additionalUserCodes[i], (userCode == additionalUserCodes[i] ? addedId : 0));
                            if (folder != null && this.taskCache.hasTaskEntries(new UserInfoData[] { user }, new GroupFolderData[] { folder }, false)) {
                                userList.add(user);
                                folderList.add(folder);
                            }
                        }
                        
                        // Only change types 0, 1 and 2 can be applied in place.
                        boolean valid = (type == 1 || type == 2 || type == 0);
                        
                        if (userList.isEmpty() || addedCodes.length <= 0 || !valid) {
                            for (int i = 0; i < additionalUserCodes.length; i++) {
                                this.taskCache.removeUser(additionalUserCodes[i]);
                            }
                            if (added) {
                                this.moduleHost.sendRefresh(2, refreshType, userCode, this,
                                        RefreshScreenInterface.RefreshType.REFRESHCACHE, null);
                            }
                        } else {
                            final UserInfoData[] users = (UserInfoData[])userList.toArray(new UserInfoData[userList.size()]);
                            final GroupFolderData[] folders = (GroupFolderData[])folderList.toArray(new GroupFolderData[folderList.size()]);
                            TaskItem[] items;
                            // Type 1 removes the cached tasks, type 2 reloads and replaces them,
                            // type 0 loads them as new items and logs a warning when fewer come
                            // back than were asked for.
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
                            
                            this.moduleHost.sendRefresh(2, refreshType, userCode, this,
                                    RefreshScreenInterface.RefreshType.REFRESHCACHE, null);
                        }
                    }
                    break;
                }
            case 30:
            case 33:
                // Maps the refresh code to the table reference whose access entries and folders
                // are checked.
                final int accessLevel =
                        ModuleUtils.getTableRefFromAccountManagementFolderTableRef(refreshType);
                // The user cache is dropped only when some access entry or folder for this record
                // type refers to userCode. Otherwise the event does not concern this module.
                if (!(getAccessEntry(accessLevel,
                        userCode).count > 0 ||
                        this.dataService.getAccessEntry(accessLevel, userCode, true).count > 0 ||
                        hasFolders(ModuleUtils.getRecordTypeFromTableRef(accessLevel), userCode) ||
                        this.dataService.hasAccess(ModuleUtils.getRecordTypeFromTableRef(accessLevel), false, userCode))) {
                    
                    break;
                }
                
                // The cache is dropped and the content panel is asked to rebuild its user cache.
                this.taskCache.removeUser(userCode);
                this.moduleHost.sendRefresh(2, refreshType, userCode, this.contentPanel,
                        RefreshScreenInterface.RefreshType.REFRESHUSERCACHE, null);
                break;
            
            
            
            case 100: {
                    this.taskCache.removeUser(userCode);
                    
                    AccessEntry contacts = getAccessEntry(2, userCode);
                    final AccessEntry contacts_ = this.dataService.getAccessEntry(2, userCode, true);
                    final AccessEntry calendar = getAccessEntry(5, userCode);
                    final AccessEntry calendar_ = this.dataService.getAccessEntry(5, userCode, true);
                    
                    // The content panel is refreshed only when this module's access counts for
                    // codes 2 or 5 differ from the data service's.
                    if (contacts.count != contacts_.count || calendar.count != calendar_.count) {
                        this.moduleHost.sendRefresh(2, refreshType, userCode, this.contentPanel,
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
        // The day stamp is reset on every refresh, so onWakeupFromSystray only refreshes again on
        // a new day.
        this.calendar = Calendar.getInstance();
        
        if (null != refreshType) {
            switch (refreshType) {
                case ACCOUNTMAINTENANCE:
                    // Account maintenance drops the signed-in user's cache and sends update type 6
                    // with no tasks.
                    this.taskCache.removeUser(this.globalPool.getUserIDCode());
                    resetSearchStates(false);
                    sendTaskUpdate(6, null, null, 0);
                    break;
                case REFRESHCACHE:
                    // A cache refresh invalidates every search state and refreshes every linked
                    // module view.
                    resetSearchStates(false);
                    refreshAllModules();
                    break;
                case UPDATEPREFFOLDERS:
                    // Folder preference changes are announced with type 30 and flagged for
                    // restoreTreeSelection; the list is not refreshed here.
                    sendTaskUpdate(30, null, null, 0);
                    this.foldersDirty = true;
                    return;
                case UPDATEPREFUSERCOLORS:
                    // Colour changes are announced only when the parameter is Boolean.TRUE; the
                    // tree is always rebuilt.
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
        
        // The quick-search text is picked up before the task panel redraws.
        updateSearchText();
        this.eventForwarder.onRefresh(refreshType);
    }
    
    
    /**
     * Called after the connection to the server has been reestablished.
     */
    public void reconnectNotify() {
        // An empty list of known users is passed, then every search is invalidated before the
        // panel refreshes.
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
    
    
    /**
     * Stores a saved task in the cache along with one copy per recipient, and with filtered set
     * tells other clients and views.
     */
    void saveTask(TaskItem item, boolean newItem, boolean filtered) {
        this.taskCache.addTask(item, newItem);
        for (String linkedId : StringUtils.split(item.getRecipientCodes(), ',')) {
            final TaskItem copy = new TaskItem(item);
            // A recipient code that does not parse becomes the owner, and the owner's copy is
            // filed under the item's user; recipients "5,8" give copies for users 5 and 8.
            copy.userCode = NumberUtils.parseInt(linkedId, item.getOwnerCode());
            if (copy.userCode == item.getOwnerCode()) {
                copy.userCode = item.getUserCode();
            }
            
            this.taskCache.addTask(copy, newItem);
            TaskQuery.markChanged(this.globalPool, copy.userCode, true);
        }
        
        if (newItem) {
            // A new item with no modification time gets the current time.
            if (item.getLastModified() == null) {
                item.setLastModified(new Date());
            }
            
            this.dataService.getAccessEntry(6, item.userCode, false);
            // When the search results were fresh, the new id is added to them and they are marked
            // fresh again, so a new task stays visible without rerunning the search.
            boolean dirty = this.filterSettings.isStale();
            resetSearchStates(false);
            if (!dirty) {
                this.filterSettings.matchedIds.add(item.getItemCode());
                this.filterSettings.touch(System.currentTimeMillis());
            }
        }
        
        else {
            resetSearchStates(false);
        }
        
        if (filtered) {
            // Short and long term tasks (taskType 0 or 1) are sent as update type 6, others as 15;
            // call type is 0 for new and 2 for changed items.
            if (item.taskType <= 1) {
                sendTaskUpdate(6, new ContactLinks[] { item }, null, (newItem ? 0 : 2));
            } else {
                sendTaskUpdate(15, new ContactLinks[] { item }, null, (newItem ?
                        0 : 2));
            }
            
            this.eventForwarder.onItemChanged(item, newItem, filtered);
            refreshAllModules();
        }
    }
    
    
    /**
     * Files a copy of a saved task made for another user (an assignee) in the local cache as a new
     * item, so views that show that user list it at once. The caller sends the update to the other
     * clients, and the saved task itself goes through saveTask.
     */
    void addItem(TaskItem item) {
        this.taskCache.addTask(item, true);
    }
    
    
    void removeTask(TaskItem item) {
        // The access entry for code 6 is refreshed before the task leaves the cache.
        this.dataService.getAccessEntry(6, item.userCode, true);
        this.taskCache.removeTask(item, false);
        refreshAllModules();
    }
    
    
    boolean isTaskFolder(int userCode, int folderId) {
        // No folder selection means no task folder is shown.
        if (null == this.selectedFolders) {
            return false;
        }
        
        for (GroupFolderData folder : this.selectedFolders) {
            if (userCode == folder.getUserCode() &&
                    folder.getRecordType() == GroupFolderData.RecordType.TASK &&
                    folderId == folder.getFolderCode()) {
                return true;

            }
        }
        return false;
    }
    
    
    boolean hasPendingTasks() {
        UserInfoData[] filterUsers;
        GroupFolderData[] filterFolders;
        
        // Users and folders are read together under cacheLock so they belong to the same
        // selection.
        synchronized (this.cacheLock) {
            filterUsers = this.users;
            filterFolders = this.selectedFolders;
        }
        
        // With no users checked, this reports true without asking the cache.
        if (filterUsers.length == 0) {
            return true;
        }
        // Modes 1 (all) and 5 (completed) count completed tasks too.
        return this.taskCache.hasTaskEntries(filterUsers, filterFolders, (this.searchMode ==
                TASK_MODE || this.searchMode == 5));
    }
    
    
    ArrayList getTaskList() {
        final ArrayList tasksList = new ArrayList();
        UserInfoData[] filterUsers;
        GroupFolderData[] filterFolders;
        
        synchronized (this.cacheLock) {
            filterUsers = this.users;
            filterFolders = this.selectedFolders;
        }
        
        // The All and Completed views include completed tasks.
        final boolean pendingOnly = (this.searchMode == TASK_MODE || this.searchMode == 5);
        
        // No users checked gives an empty list.
        if (filterUsers.length != 0) {
            this.taskCache.collectTasks(filterUsers, filterFolders, pendingOnly, tasksList);
        }
        
        return tasksList;
    }
    
    
    FramePosition getFramePosPref() {
        return this.framePosition;
    }
    
    
    GroupFolderData findSelectedFolder(int userCode) {
        final CheckNode node = (CheckNode)this.folderTree.getLastSelectedPathComponent();
        
        // A selected tree node wins when it is a task folder of the requested user. Otherwise the
        // first task folder of that user in selectedFolders is used.
        if (node != null && node.isFolderNode() &&
                node.getUserObject() instanceof GroupFolderData &&
                ((GroupFolderData)node.getUserObject()).getUserCode() == userCode &&
                ((GroupFolderData)node.getUserObject()).getRecordType() ==
                GroupFolderData.RecordType.TASK) {
            return (GroupFolderData)node.getUserObject();
        }
        
        if (null == this.selectedFolders) {
            return null;
        }
        
        for (GroupFolderData folder : this.selectedFolders) {
            if (userCode == folder.getUserCode() &&
                    folder.getRecordType() == GroupFolderData.RecordType.TASK) {
                return folder;

            }
        }
        return null;
    }
    
    
    /**
     * For each item that is not a TaskItem, TaskPanelInterface handlers are asked to apply the
     * date change until one accepts. endDate, when given, is the original date. All items are then
     * completed in the background with a wait cursor.
     */
    void notifyItemHandlers(ContactLinks[] items, Date endDate, boolean silent) {
        for (final ContactLinks si : items) {
            if (!(si instanceof TaskItem) && !silent) {
                final ModuleItemHandlerInterface[] moduleItemHandlers = this.moduleHost.getModuleItemHandlers(5);
                for (final ModuleItemHandlerInterface moduleItemHandler : moduleItemHandlers) {
                    if (!(moduleItemHandler instanceof TaskPanelInterface)) {
                        continue;
                    }
                    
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
        
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.moduleHost.getThreadPool().invokeInBackground(new CompleteTasksTask(this, items, silent));
    }
    
    
    final WindowInterface findOpenWindow(TaskItem item) {
        // Unsaved items (code 0) never match an open window.
        if (item.getItemCode() == 0) {
            return null;
        }
        
        final List windows = this.framePosition.getWindows();
        for (Object window : windows) {
            final WindowInterface taskWindow = (WindowInterface)window;
            // Each tracked window's detail panel is taken to be a TaskEditorPanel.
            final TaskItem taskItem = ((TaskEditorPanel)taskWindow.getDetailPanel()).getTaskItem();
            if (taskItem != null && taskItem.getItemCode() == item.getItemCode()) {
                return taskWindow;
            }
        }
        
        return null;
    }
    
    
    TaskEditorPanel openTaskDetail(TaskItem e, short viewerId_, int userCode, int folderId, ContactInfoData[] participants, String categoryName, boolean openRepeats, boolean allowReplyButton) {
        if (e != null && !(e instanceof TaskItem)) {
            final ModuleItemHandlerInterface[] moduleItemHandlers = this.moduleHost.getModuleItemHandlers(5);
            for (final ModuleItemHandlerInterface moduleItemHandler : moduleItemHandlers) {
                if (moduleItemHandler.openItem(new ModuleItemData(e.getUserCode(), e.getOwnerCode(),
                        e.getFolderCode(), e.getItemCode(), e.typeCode), false, null)) {
                    break;
                }
            }
            return null;
        }
        
        final TaskItem item = (TaskItem)e;
        if (null != item) {
            // A task already open in a window is brought to front and its panel returned instead
            // of a second editor.
            final WindowInterface interf = findOpenWindow(item);
            if (interf != null) {
                interf.activate();
                return (TaskEditorPanel)interf.getDetailPanel();

            }
        }
        final List users = getUsers();
        
        // Folder -1 means "use the user's selected task folder"; if none is found it stays -1.
        if (folderId == -1) {
            final GroupFolderData data = findSelectedFolder(userCode);
            if (data != null) {
                folderId = data.getFolderCode();
            }
        }
        
        // A new task picks up the category chosen in the side panel when the caller gives none.
        if (categoryName == null && categoryCombo.getSelectedIndex() > 0) {
            categoryName = (categoryCombo.getSelectedItem().toString());
        }

        final TaskEditorPanel panel = new TaskEditorPanel(item, users,
                userCode, folderId,
                viewerId_, this.dataService, this, participants, categoryName, openRepeats, allowReplyButton, this.moduleHost);
        this.moduleHost.showWindowDetailPanel(DialogUtils.getFrameForComponent(this), panel, getFramePosPref());
        return panel;
    }
    
    
    void deleteTasks(final TaskItem[] items) {
        // Any recurring item means the user must first choose what to delete.
        boolean hasRecurrences = false;
        for (final TaskItem item : items) {
            if (item != null && item.repeat > 0) {
                hasRecurrences = true;
                break;
            }
        }
        
        if (hasRecurrences) {
            final DeleteTaskDialog dialog = new DeleteTaskDialog(this.moduleHost.getDesktopExtensions().getActiveFrame(), false, 0);
            dialog.showDialog(this.moduleHost.getDesktopExtensions().getGlassPaneParent(null), () -> {
                if (!dialog.isAccepted()) {
                    return;
                }
                
                // Scope 1: each recurring item gets status text "1" with flag 11 and a next
                // occurrence; an item with no next occurrence is dropped (set to null), others
                // have repeat cleared before all are deleted.
                if (dialog.deleteScope == 1) {
                    TaskModule.this.moduleHost.getThreadPool().invokeInBackground(() -> {
                            for (int i = 0; i < items.length; i++) {
                                if (items[i] == null || items[i].repeat == 0) {
                                    continue;
                                }

                                TaskQuery.runBatch(globalPool, 11, new TaskItem[]{items[i]}, new String[]{"1"}, true);

                                if (createRepeatTask(items[i]) == null) {
                                    items[i] = null;
                                } else {
                                    items[i].repeat = 0;
                                }
                            }

                            // The batch delete runs on the same background thread after the
                            // roll-forward loop.
                            final DeleteEdit edit = new DeleteEdit(TaskModule.this, items);
                            edit.runOperation(1, 100);
                        });
                } else {
                    final DeleteEdit edit = new DeleteEdit(TaskModule.this, items);
                    edit.runOperation(1, 100);
                }
            }, true);
        } else {
            boolean hasTasks = false;
            final ArrayList foreignItemIdentities = new ArrayList();
            for (final TaskItem item : items) {
                if (item != null) {
                    if (!(item instanceof TaskItem)) {
                        foreignItemIdentities.add(new ModuleItemData(item.getUserCode(), item.getOwnerCode(), item.getFolderCode(), item.getItemCode(), item.typeCode));
                    } else {
                        hasTasks = true;
                    }
                }
            }
            
            // Items from other modules go to the first handler that accepts the delete.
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
                // Task items are deleted by the DeleteEdit once the user confirms.
                DialogUtils.showConfirmDialog(this.moduleHost.getDesktopExtensions().getActiveFrame(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Are_you_sure_you_want_to_delete_task_?"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Info"), 0, 3, 1, new DeleteEdit(this, items), true);
            }
        }
    }
    
    
    int getViewMode() {
        return this.searchMode;
    }
    
    
    /**
     * Matches folder code, user code and record type together; null when none fits.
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

   public List getUsers() {
      // Double-checked: the volatile field is tested again under the lock so only one caller
      // builds the list.
      if (this.taskList == null) {
         synchronized(this.lock) {
            if (this.taskList == null) {
               return this.buildUserList();
            }
         }
      }

      return this.taskList;
   }

   public UserInfoData getMyTasksUser() {
      if (this.myTasksUser == null) {
         // Uses the name fields of dataService, so it must not be called before initialize.
         this.myTasksUser = new UserInfoData(0, this.globalPool.getUserIDCode(), LocaleUtils.getString("Resources/Task/LocaleInfo", "My_Tasks"), this.dataService.firstName + ' ' + this.dataService.lastName, this.dataService.loginName, null, 0, "", 2, 0);
      }

      return this.myTasksUser;
   }

   public GroupFolderData findFolder(int userCode, RecordType recordType) {
      // Searches only default folders, so custom folders are never returned.
      for (int i = 0; i < this.allFolders.length; ++i) {
         if (this.allFolders[i].getUserCode() == userCode && this.allFolders[i].getRecordType() == recordType) {
            return this.allFolders[i];
         }
      }

      return null;
   }

   /**
    * Keeps folders of the signed-in user and of users in the list, removing the rest in place.
    */
   private void filterFolders(ArrayList userList, ArrayList folders) {
      Iterator it = folders.iterator();

      while (it.hasNext()) {
         GroupFolderData folder = (GroupFolderData) it.next();
         boolean found = false;
         if (folder.getUserCode() == this.globalPool.getUserIDCode()) {
            found = true;
         } else {
            Iterator userIt = userList.iterator();

            while (userIt.hasNext()) {
               UserInfoData user = (UserInfoData) userIt.next();
               if (folder.getUserCode() == user.getUserCode()) {
                  found = true;
                  break;
               }
            }
         }

         if (!found) {
            it.remove();
         }
      }
   }

   AccessEntry getAccessEntry(int threadCode, int userCode) {
      if (userCode == this.globalPool.getUserIDCode()) {
         // The signed-in user always gets access 2 on their own data.
         return new AccessEntry(userCode, 2, null);
      } else {
         AccessEntry[] accessList = this.userAccessList;
         // Code 5 reads the project list; a list not yet loaded defers to the data service, and a
         // user missing from a loaded list gets access 0.
         if (threadCode == 5) {
            accessList = this.projectAccessList;
         }

         if (accessList == null) {
            return this.dataService.getAccessEntry(threadCode, userCode, true);
         } else {
            for (int i = 0; i < accessList.length; ++i) {
               if (accessList[i].userCode == userCode) {
                  return accessList[i];
               }
            }

            return new AccessEntry(userCode, 0, null);
         }
      }
   }

   boolean hasFolders(RecordType type, int userCode) {
      GroupFolderData[] folders = this.folderData;
      // Project record types are checked against project folders, every other type against custom
      // folders.
      if (type == RecordType.PROJECT) {
         folders = this.sharedFolders;
      }

      if (folders == null) {
         return false;
      } else {
         for (GroupFolderData folder : folders) {
            if (folder.getUserCode() == userCode) {
               return true;
            }
         }

         return false;
      }
   }

   CategoryData[] getCategories() {
      return this.categories;
   }

   /**
    * Rebuilds users, folders and selection. Visible users are messenger users with an access
    * entry, preceded by My Tasks. It gives each user default folders, waits for the background
    * load of custom and project folders, sets icons and colours, restores the checked folders and
    * pushes them into updateUsers and the other caching handlers.
    */
   ArrayList buildUserList() {
      synchronized(this.lock) {
         this.categories = this.moduleHost.getUserPreferenceData().getCategoryData(ViewType.TASK);
         if (this.categoryButton != null) {
            this.categoryButton.setCategories(this.categories);
         }

         this.savedSearches = this.dataService.getSavedViews(SavedViewType.TASK);
         final ArrayList privateFolders = new ArrayList();
         final ArrayList sharedFolders = new ArrayList();
         final ArrayList furtherFolders = new ArrayList();
         ArrayList user = new ArrayList();
         // Released in advance so await returns at once when no background load starts.
         this.loader.setReleased(true);
         boolean subscribedUser = this.dataService.isSubscribedUser("GOLD1", false, null, null);
         boolean subscribedUser2 = subscribedUser;
         if (subscribedUser) {
            // Group folders are loaded in the background; the latch is released when done
            this.loader.setReleased(false);
            // The background task fills the two lists at once under their lock, which the reader
            // below takes too, so a load that outlasts loader.await is left out, not read half done.
            // Copies are added, so the icon and colour changes below do not touch the service's
            // own objects.
            this.moduleHost.getThreadPool().invokeInBackground(() -> {
               GroupFolderData[] taskFolders = TaskModule.this.dataService.getGroupFolderData(RecordType.TASK, false);
               GroupFolderData[] projectFolders = TaskModule.this.dataService.getGroupFolderData(RecordType.PROJECT, false);
               synchronized (privateFolders) {
                  for (GroupFolderData folder : taskFolders) {
                     privateFolders.add(new GroupFolderData(folder));
                  }

                  for (GroupFolderData folder : projectFolders) {
                     sharedFolders.add(new GroupFolderData(folder));
                  }
               }

               TaskModule.this.loader.release();
            });
         }

         ImageIcon privateFullAccessIcon = IconLoader.getIcon("TaskFullAccess");
         ImageIcon privateReadOnlyAccessIcon = IconLoader.getIcon("TaskReadOnlyAccess");
         ImageIcon sharedFullAccessIcon = IconLoader.getIcon("ProjectFullAccess");
         ImageIcon sharedReadOnlyAccessIcon = IconLoader.getIcon("ProjectReadOnlyAccess");
         UserInfoData[] messengerUsers = this.moduleHost.getMessengerModule().getUserInfoData(UserInfoType.UVCLIST);
         this.userAccessList = this.dataService.getAccessList(2);
         this.projectAccessList = null;

         // Each access entry adds the matching messenger user; without the subscription their
         // access type is set to 0. Users with access bits in the low nibble also get default
         // assigned and task folders.
         for (AccessEntry userAccess : this.userAccessList) {
            for (UserInfoData muser : messengerUsers) {
               if (muser.getUserCode() == userAccess.userCode) {
                  if (!subscribedUser2) {
                     muser.setAccessType(0);
                  } else {
                     muser.setAccessType(userAccess.accessType);
                  }

                  user.add(muser);
                  if ((muser.getAccessType() & 15) > 0) {
                     furtherFolders.add(this.dataService.getDefaultFolder(RecordType.ASSIGNEDTASK, muser.getUserCode(), userAccess.accessType));
                     furtherFolders.add(this.dataService.getDefaultFolder(RecordType.TASK, muser.getUserCode(), userAccess.accessType));
                  }
                  break;
               }
            }
         }

         if (subscribedUser) {
            this.projectAccessList = this.dataService.getAccessList(5);

            for (int i = 0; i < this.projectAccessList.length; ++i) {
               AccessEntry userAccess = this.projectAccessList[i];

               for (UserInfoData muser : messengerUsers) {
                  if (muser.getUserCode() == userAccess.userCode) {
                     // Project access adds users not already listed with access type 0, plus a
                     // project default folder when their entry has access bits.
                     if (!user.contains(muser)) {
                        muser.setAccessType(0);
                        user.add(muser);
                     }

                     if ((userAccess.accessType & 15) > 0) {
                        furtherFolders.add(this.dataService.getDefaultFolder(RecordType.PROJECT, muser.getUserCode(), userAccess.accessType));
                     }
                     break;
                  }
               }
            }
         }

         // Sorting first and inserting My Tasks afterwards keeps it at the top.
         Collections.sort(user);
         UserInfoData myTasks = this.getMyTasksUser();
         user.add(0, myTasks);
         myTasks.setIcon(privateFullAccessIcon);
         GroupFolderData MyTasks = this.dataService.getDefaultFolder(RecordType.TASK, myTasks.getUserCode(), 130);
         // Inserted at the front, so the signed-in user's defaults lead: assigned folder, then
         // project when subscribed, then task folder.
         furtherFolders.add(0, MyTasks);
         furtherFolders.add(0, this.dataService.getDefaultFolder(RecordType.ASSIGNEDTASK, myTasks.getUserCode(), 130));
         if (subscribedUser) {
            furtherFolders.add(1, this.dataService.getDefaultFolder(RecordType.PROJECT, myTasks.getUserCode(), 130));
         }

         UserColorsAndSettingsData[] colorsAndSettings = this.dataService.getUserColorsAndSettingsData(2);
         // Waits for the background folder load started above
         this.loader.await(45000);
         // Taking the same lock as the loader ensures the lists are read only when the loader is
         // not adding to them.
         synchronized (privateFolders) {
            this.filterFolders(user, privateFolders);
            this.filterFolders(user, sharedFolders);
            this.folderData = (GroupFolderData[])privateFolders.toArray(new GroupFolderData[privateFolders.size()]);
            this.sharedFolders = (GroupFolderData[])sharedFolders.toArray(new GroupFolderData[sharedFolders.size()]);
         }
         this.allFolders = (GroupFolderData[])furtherFolders.toArray(new GroupFolderData[furtherFolders.size()]);
         int i = 0;

         for (Iterator userIt = user.iterator(); userIt.hasNext(); ++i) {
            UserInfoData muser = (UserInfoData)userIt.next();
            ColorSettingsHelper.apply(muser, colorsAndSettings);
         }

         this.taskList = user;

         ArrayList allFoldersRaw = new ArrayList(Arrays.asList(this.folderData));
         allFoldersRaw.addAll(Arrays.asList(this.sharedFolders));
         allFoldersRaw.addAll(furtherFolders);
         Iterator folderIt = allFoldersRaw.iterator();

         GroupFolderData rawFolder;
         while(folderIt.hasNext()) {
            rawFolder = (GroupFolderData)folderIt.next();
            // Access low nibble 2 gets the full-access icon and 1 the read-only icon, project
            // folders using their own pair.
            if ((rawFolder.getUserAccess() & 15) == 2) {
               if (rawFolder.getRecordType() == RecordType.PROJECT) {
                  rawFolder.setIcon(sharedFullAccessIcon);
               } else {
                  rawFolder.setIcon(privateFullAccessIcon);
               }
            } else if ((rawFolder.getUserAccess() & 15) == 1) {
               if (rawFolder.getRecordType() == RecordType.PROJECT) {
                  rawFolder.setIcon(sharedReadOnlyAccessIcon);
               } else {
                  rawFolder.setIcon(privateReadOnlyAccessIcon);
               }
            }

            rawFolder.applyColorSettingsToFolder(colorsAndSettings);
         }

         ArrayList folders = new ArrayList();
         new ArrayList();
         ArrayList checkedUsers = new ArrayList();
         // Checked folders come from local preferences; the My Tasks folder is passed in as well.
         GroupFolderData[] checkedFoldersRaw = FolderTreeUtils.loadCheckedFolders(MyTasks, allFoldersRaw, this.preferences, "SelectedTaskFoldersV2");

         for (GroupFolderData folder : checkedFoldersRaw) {
            // Folders of other users count only with the subscription; a checked project folder
            // also marks its user for the other modules.
            if (folder.getUserCode() == this.globalPool.getUserIDCode() || subscribedUser2) {
               addUserByCode(folders, user, folder.getUserCode());
               if (folder.getRecordType() == RecordType.PROJECT) {
                  addUserByCode(checkedUsers, user, folder.getUserCode());
               }
            }
         }

         // Installs the checked users and folders and resets this module's search.
         this.updateUsers(folders, Arrays.asList(checkedFoldersRaw), true);

         for (ModuleItemHandlerInterface handler : this.moduleHost.getModuleItemHandlers(5)) {
            if (handler instanceof ModuleCacheInterface) {
               UserInfoData[] checkedUsersRaw = new UserInfoData[checkedUsers.size()];
               checkedUsers.toArray(checkedUsersRaw);
               ((ModuleCacheInterface)handler).setModuleSelectedUsers(ModuleType.TASK, checkedUsersRaw, checkedFoldersRaw);
            }
         }

         // Column set and task panel both get the full user list, not just the checked ones.
         this.columnSet.setUsers((UserInfoData[])user.toArray(new UserInfoData[user.size()]));
         this.eventForwarder.setSelectedUsers(user);
         return user;
      }
   }

   /**
    * Adds the first user in ulist with the code, unless already present; unknown codes add
    * nothing.
    */
   static void addUserByCode(ArrayList users, List ulist, int usercode) {
      Iterator it = ulist.iterator();

      while(it.hasNext()) {
         UserInfoData user = (UserInfoData)it.next();
         if (usercode == user.getUserCode()) {
            if (!users.contains(user)) {
               users.add(user);
            }
            break;
         }
      }

   }

   void rebuildTree() {
      // Holds off the combo action handlers while their models are replaced below.
      this.ready = true;
      ArrayList allFoldersRaw = new ArrayList();
      allFoldersRaw.addAll(Arrays.asList(this.allFolders));
      allFoldersRaw.addAll(Arrays.asList(this.folderData));
      allFoldersRaw.addAll(Arrays.asList(this.sharedFolders));
      GroupFolderData myTasks = this.findFolder(this.globalPool.getUserIDCode(), RecordType.TASK);
      GroupFolderData[] checkedFoldersRaw = FolderTreeUtils.loadCheckedFolders(myTasks, allFoldersRaw, this.preferences, "SelectedTaskFoldersV2");
      UserInfoData[] users = new UserInfoData[this.getUsers().size()];
      this.getUsers().toArray(users);
      CheckNode rootNode = this.folderTree.getRootNode();
      rootNode.removeAllChildren();
      CheckNode root = rootNode;

      for (UserInfoData user : users) {
         CheckNode userNode = new CheckNode(user, user.getColor(), user.getTextColor(), user.getIcon());
         userNode.setGroupNode(true);
         Color folderBgColor = null;
         // Offline, users without locally stored tasks are shown greyed out
         if (this.globalPool.isWorkingOffline()) {
            try {
               this.globalPool.getLocalDatabaseManager().getTableManager().initializeTables(new String[]{"Task"});
               if (!this.globalPool.getLocalDatabaseManager().getTableManager().isUserCodeInTable(user.getUserCode(), "Task")) {
                  folderBgColor = Color.LIGHT_GRAY;
               }
            } catch (Throwable ignored) {
            }
         }

         if (folderBgColor != null) {
            userNode.setTextColor(folderBgColor);
         }
         // A per-user Project Tasks node collects project folders and is added only when it has
         // children.
         CheckNode projectTaskNode = new CheckNode(LocaleUtils.getString("Resources/LocaleInfo", "Project_Tasks"), (Color)null, folderBgColor, new ImageIcon(this.getClass().getResource("/Icons/Project16.png")));
         projectTaskNode.setNodeType(12);
         ArrayList leaves = new ArrayList();
         ArrayList nodes = new ArrayList();

         for (GroupFolderData folder : this.allFolders) {
            if (folder.getUserCode() == user.getUserCode()) {
               CheckNode featureNode = null;
               if (folder.getRecordType() == RecordType.ASSIGNEDTASK) {
                  featureNode = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
                  userNode.add(featureNode);
               } else if (folder.getRecordType() == RecordType.TASK) {
                  featureNode = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
                  userNode.add(featureNode);
               } else if (folder.getRecordType() == RecordType.PROJECT) {
                  featureNode = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
                  projectTaskNode.add(featureNode);
               }

               if (featureNode != null) {
                  featureNode.setNodeType(0);
                  nodes.add(featureNode);
               }
            }
         }

         for (GroupFolderData folder : this.folderData) {
            // Folder code 0 entries are skipped here since default folders were added from
            // allFolders.
            if (folder.getFolderCode() != 0 && folder.getUserCode() == user.getUserCode()) {
               CheckNode node = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
               node.setNodeType(0);
               nodes.add(node);
               if (folder.getParentCode() == 0) {
                  userNode.add(node);
               } else {
                  leaves.add(node);
               }
            }
         }

         for (GroupFolderData folder : this.sharedFolders) {
            if (folder.getFolderCode() != 0 && folder.getUserCode() == user.getUserCode()) {
               CheckNode node = new CheckNode(folder, folder.getColor(), folderBgColor, folder.getIcon());
               node.setNodeType(0);
               nodes.add(node);
               if (folder.getParentCode() == 0) {
                  projectTaskNode.add(node);
               } else {
                  leaves.add(node);
               }
            }
         }

         // Child folders are attached after all nodes exist, so a parent listed later is still
         // found.
         Iterator it = leaves.iterator();

         while(it.hasNext()) {
            CheckNode folderNode = (CheckNode)it.next();
            FolderTreeUtils.attachToParent(folderNode, nodes, userNode, userNode, projectTaskNode);
         }

         it = nodes.iterator();

         while(it.hasNext()) {
            CheckNode folderNode = (CheckNode)it.next();
            // Ticks are restored from the saved checked folders.
            if (FolderTreeUtils.containsFolder(checkedFoldersRaw, (GroupFolderData)folderNode.getUserObject())) {
               folderNode.setChecked(true);
            }
         }

         CheckNode.sortChildren(userNode);
         if (!projectTaskNode.isLeaf()) {
            CheckNode.sortChildren(projectTaskNode);
            userNode.add(projectTaskNode);
         }

         // Users without any folder node are left out of the tree.
         if (!userNode.isLeaf()) {
            rootNode.add(userNode);
         }
      }

      this.folderTree.setModel(new DefaultTreeModel(root));
      this.folderTree.restoreState(this.preferences, "");
      // Category combo: All first, then each category, so combo index n is category n - 1.
      ArrayList categoryItems = new ArrayList(this.categories.length + 1);
      categoryItems.add(LocaleUtils.getString("Resources/LocaleInfo", "All"));

      for(int i = 0; i < this.categories.length; ++i) {
         categoryItems.add(new CategoryItem(this.categories[i], 14));
      }

      this.categoryCombo.setModel(new ListComboModel(categoryItems));
      // The old category index is kept when still valid, else reset to All.
      if (this.categoryIndex < categoryItems.size()) {
         this.categoryCombo.setSelectedIndex(this.categoryIndex);
      } else {
         this.categoryIndex = 0;
      }

      // Saved search combo: Default, the saved searches, a separator and Customize Views last;
      // SavedSearchAction relies on this layout.
      ArrayList searchList = new ArrayList(this.savedSearches.length + 3);
      searchList.add(LocaleUtils.getString("Resources/LocaleInfo", "Default"));
      searchList.addAll(Arrays.asList(this.savedSearches));
      searchList.add("SEPARATOR");
      searchList.add(LocaleUtils.getString("Resources/LocaleInfo", "Customize_Views..."));
      this.savedSearchCombo.setModel(new ListComboModel(searchList));
      this.savedSearchCombo.setSelectedIndex(0);
      this.ready = false;
      // The list is refreshed unless restoreTreeSelection already fired a check event.
      if (this.restoreTreeSelection(false, false)) {
         this.refreshScreen(RefreshType.NORMAL, (Object)null);
      }

   }

   /**
    * Returns false when it fired a tree check event itself; newItem selects the current user's
    * node if unchecked, and onUserSelected clears all ticks first.
    */
   final boolean restoreTreeSelection(boolean newItem, boolean onUserSelected) {
      CheckNode currentFolderNode = (CheckNode)this.folderTree.getLastSelectedPathComponent();

      // Walk up from the selection to the user node that contains it
      CheckNode selectedAfterCheck;
      for(selectedAfterCheck = currentFolderNode; selectedAfterCheck != null && !(selectedAfterCheck.getUserObject() instanceof UserInfoData); selectedAfterCheck = (CheckNode)selectedAfterCheck.getParent()) {
      }

      if (onUserSelected) {
         this.folderTree.setCheckedAll(this.folderTree.getRootNode(), false);
         // Unless a new user is being selected, only the selected node is ticked again.
         if (!newItem && currentFolderNode != null) {
            currentFolderNode.setChecked(true);
            this.folderTree.repaint();
         }
      }

      UserInfoData checkedUser = null;
      CheckNode root = this.folderTree.getRootNode();
      Enumeration children = root.children();

      while(children.hasMoreElements()) {
         CheckNode userNode = (CheckNode)children.nextElement();
         if (userNode.getUserObject() instanceof UserInfoData) {
            UserInfoData user = (UserInfoData)userNode.getUserObject();
            // The first checked user is remembered to switch to if the current user's node is
            // unchecked.
            if (userNode.isChecked() && checkedUser == null) {
               checkedUser = user;
            } else if (newItem && !userNode.isChecked() && user.getUserCode() == this.currentUser.getUserCode()) {
               // After the ticks were cleared, the user's folders are ticked with it, as a click on
               // its box does; otherwise they keep their ticks.
               if (onUserSelected) {
                  this.folderTree.setCheckedAll(userNode, true);
               }
               userNode.setChecked(true);
               this.folderTree.setSelectionPath(new TreePath(userNode.getPath()));
               this.folderTree.firePropertyChange("CheckActionEvent", false, true);
               this.folderTree.repaint();
               return false;
            }
         }
      }

      // After folder preferences change, a folder requested through FolderNavigator is checked and
      // selected once, then the request is cleared.
      if (this.foldersDirty) {
         Enumeration enumer = root.depthFirstEnumeration();

         while(enumer.hasMoreElements()) {
            CheckNode node = (CheckNode)enumer.nextElement();
            if (node.getUserObject() instanceof GroupFolderData) {
               this.foldersDirty = false;
               if (FolderNavigator.pendingFolder != null && FolderNavigator.pendingFolder.getRecordType() == RecordType.TASK && FolderNavigator.pendingFolder.getFolderCode() == ((GroupFolderData)node.getUserObject()).getFolderCode()) {
                  node.setChecked(true);
                  this.folderTree.setSelectionPath(new TreePath(node.getPath()));
                  FolderNavigator.pendingFolder = null;
                  this.folderTree.firePropertyChange("CheckActionEvent", false, true);
                  this.folderTree.repaint();
                  return false;
               }
            }
         }
      }

      if (selectedAfterCheck != null) {
         // A checked user other than the current one becomes current; if the current user's node
         // is unchecked, the first checked user takes over.
         if (selectedAfterCheck.isChecked() && ((UserInfoData)selectedAfterCheck.getUserObject()).getUserCode() != this.currentUser.getUserCode()) {
            this.contentPanel.selectUser((UserInfoData)selectedAfterCheck.getUserObject(), false);
         } else if (!selectedAfterCheck.isChecked() && ((UserInfoData)selectedAfterCheck.getUserObject()).getUserCode() == this.currentUser.getUserCode() && checkedUser != null) {
            this.contentPanel.selectUser(checkedUser, false);
         }
      }

      return true;
   }

    /**
     * Installs new checked users and folders, then syncs the server's list of users this client
     * watches and the cache with the union of all module views.
     */
    void updateUsers(List userList, List groupList, boolean setupScreen) {
        if(setupScreen) {
            resetSearchStates(true);
        }
        UserInfoData[] oldUsers = (users != null) ?users :new UserInfoData[0];
        
        ArrayList olduserList = new ArrayList();
        // Starts from every other module's users so they stay watched.
        Iterator index = cacheEntries.values().iterator();
        while(index.hasNext()) {
            ModuleState nextCache = (ModuleState)index.next();
            if(nextCache.userInfos == null) {
                continue;
            }
            for(int i=0; i<nextCache.userInfos.length; i++) {
                UserInfoData info = nextCache.userInfos[i];
                if(!olduserList.contains(info)) {
                    olduserList.add(info);
                }
            }
        }
        
        synchronized (cacheLock) {
            // Both arrays are replaced under cacheLock so readers never see one without the other.
            users = (UserInfoData[]) userList.toArray(new UserInfoData[userList.size()]);
            selectedFolders = (GroupFolderData[]) groupList.toArray(new GroupFolderData[groupList.size()]);
            for(int i=0; i<users.length; i++) {
                UserInfoData user = users[i];
                if(!olduserList.contains(user)) {
                    olduserList.add(user);
                }
            }
        }
        
 
        UserInfoData[] array = (UserInfoData[])olduserList.toArray(new UserInfoData[olduserList.size()]);
       
        StringBuilder sbCodes = new StringBuilder();
        for(int i=0; i<array.length; i++) {
            if(i>0) {
                sbCodes.append(',');
            }
            sbCodes.append(array[i].getUserCode());
        }
        // The list is sent only when it changed and the client is online; for users 3 and 7 the
        // text is "3,7".
        if(!mycodes.equals(sbCodes.toString())) {
            mycodes = sbCodes.toString();
            if(!globalPool.isWorkingOffline()) {
                RemoteProcedureInterface proc = globalPool.getRemoteProcedure("GV_UpdateActiveModuleUsers_470", 2, null);
                proc.setShowWarningMessage(false);
                proc.setParamValue(0, (short)2);
                proc.setParamValue(1, mycodes);
                proc.executeSql(2);
                proc.close();
            }
        }
        
        // Cached tasks of users outside the union are dropped.
        taskCache.removeUnknownUsers(array);
        
        // With local caching, a user added since the last call (compared by reference) has their
        // locally stored tasks cleared and cache invalidated.
        if(globalPool.isLocalCachingEnabled()) {
            for(int i=0; i<users.length; i++) {
                UserInfoData newUser = users[i];
                boolean contains = false;
                for(int j=0; j<oldUsers.length; j++) {
                    if(newUser == oldUsers[j]) {
                        contains = true;
                        break;
                    }
                }
                if(!contains) {
                    TaskCache.clearUserTasks(this.globalPool, newUser.getUserCode(), true);
                    CacheInvalidator.invalidate(this.globalPool, newUser.getUserCode(), 2);
                }
            }
        }
    }

	@Override
	public boolean openItem(ModuleItemData moduleItem, boolean isReadOnly, SaveRunnable saveRunnable) {
		UserInfoData owner = findUser(moduleItem.getRecipientUserCode());
		int accessType = (owner != null) ?owner.getAccessType() :0;
		// The signed-in user's own items get access 130; items in another user's folder take that
		// folder's access, else the owner's access type.
		if(moduleItem.getRecipientUserCode() == globalPool.getUserIDCode()) {
		    accessType = 130;
		}
		else if(moduleItem.getFolderCode()!=0) {
		    GroupFolderData groupFolder = findGroupFolder(moduleItem.getOwnerUserCode(), moduleItem.getFolderCode());
	        accessType = (groupFolder != null) ?groupFolder.getUserAccess() :0;
	    }
		
		
		TaskItem item = new TaskItem(moduleItem.getTableRefCode(), moduleItem.getOwnerUserCode(), accessType, moduleItem.getType(), moduleItem.getFolderCode());
		item.userCode = moduleItem.getRecipientUserCode();
		
		if(owner != null) {
		    // With local caching, a recipient shown in no view has their stored tasks cleared
		    // first.
		    if(globalPool.isLocalCachingEnabled() && !containsUserCode(moduleItem.getRecipientUserCode(), true)) {
		        TaskCache.clearUserTasks(this.globalPool, item.getUserCode(), true);
	        }
		}
		openTaskDetail(item, (short) 0, moduleItem.getOwnerUserCode(), 0, null, null, false, isReadOnly).setSaveRunnable(saveRunnable);
		return true;
	}

	@Override
	public boolean deleteItems(ModuleItemData[] moduleItemArray, Runnable runnable) {
		TaskItem[] items = new TaskItem[moduleItemArray.length];
		boolean res = false;
		for(int i=0; i<moduleItemArray.length; i++) {
			// Items of unknown owners, or whose load returns code 0, stay null in the array handed
			// to deleteTasks.
			UserInfoData owner = findUser(moduleItemArray[i].getRecipientUserCode());
			if(owner != null) {
				Task task = new Task(this.moduleHost);
				task.loadTask(
						moduleItemArray[i].getType(), 
						moduleItemArray[i].getTableRefCode(), 
						moduleItemArray[i].getRecipientUserCode(), 
						moduleItemArray[i].getFolderCode());
				if(task.data.code!=0) {
					items[i] = new TaskItem(task, owner.getAccessType());
					res = true;
				}
			}
		}
		deleteTasks(items);
		return res;
	}

    public PluggablePanelInterface[] getItemPrintingPreferencePanels(
            ModuleItemData[] moduleItemArray) {
        // Only the first item is printed, with empty properties instead of the module's
        // preferences.
        UserInfoData owner = findUser(moduleItemArray[0].getRecipientUserCode());
        int accessType = (owner != null) ?owner.getAccessType() :0;
        
        
        TaskItem item = new TaskItem(moduleItemArray[0].getTableRefCode(), moduleItemArray[0].getOwnerUserCode(), accessType, moduleItemArray[0].getType(), moduleItemArray[0].getFolderCode());
        item.userCode = moduleItemArray[0].getRecipientUserCode();

        PluggablePanelInterface[] result = new PluggablePanelInterface[2];
        
        Properties localCaching = new Properties();
        result[0] = new TaskPrintPanel(moduleHost, localCaching, getUsers(), null, this, 0, 0, new TaskItem[]{ item }, true, false);
        result[1] = new TaskDetailPrintPanel(moduleHost, localCaching, getUsers(), null, this, 0, 0, new TaskItem[]{ item }, true, null, true);
        return result;
    }

    @Override
	public boolean applyDateChange(ContactLinks linkedItem, Frame frame, Calendar dueDate, Calendar startDate, Calendar startCalendar, int flag) {
		if(!(linkedItem instanceof TaskItem)) {
			return false;
		}
		// The second calendar becomes the start date and the third the due date, the latter only
		// when the item already has one; the first is passed on as the original date.
		linkedItem.setStartDate(startDate.getTime());
		if(linkedItem.getDueDate() != null) {
			linkedItem.setDueDate(startCalendar.getTime());
		}
		Date d = null;
		if(dueDate != null ) {
			d = dueDate.getTime();
		}
		notifyItemHandlers(new ContactLinks[] { linkedItem }, d, false);
		return true;
	}

	@Override
	public boolean handleItems(ContactLinks[] items, Frame frame, int flag) {
	    if(items==null || items.length == 0) {
	        return false;
	    }
	    for(int i=0; i<items.length; i++) {
	        // The whole array is handled once as soon as any element is a TaskItem.
	        if(items[i] instanceof TaskItem) { //Ok for mixed item selection
	            runItemsInBackground(items, items[i].getUserCode(), flag, false, false);
                return true;
            }
	    }
	    return false;
	}

    @Override
    public boolean handleItemsWithFlag(ContactLinks[] items, Frame frame, int folderCode, int userCode) {
        if(items==null || items.length == 0) {
            return false;
        }
        for(ContactLinks item :items) {
            if(item instanceof TaskItem) { //Ok for mixed item selection
                runItemsInBackground(items, folderCode, userCode, false, true);
                return true;
            }
        }
        return false;
    }
	
    public boolean updateInPlaceItem(ModuleItemData moduleItem, String text, int flag) {
        Task task = new Task(this.moduleHost);
        task.loadTask(moduleItem.getType(), moduleItem.getTableRefCode(), moduleItem.getRecipientUserCode(), moduleItem.getFolderCode());
        // A task whose load gives code 0 is not handled.
        if(task.data.code!=0) {
            handleItemsWithText(new TaskItem[]{new TaskItem(task, 2)}, text, flag, null);
            return true;
        }
        return false;
    }

	@Override
	public boolean handleItemsWithStrings(ContactLinks[] items, Frame frame, String[] s, int flag) {
		if(items==null || items.length == 0) {
			return false;
		}
		// Flags 0, 1 and 3 are passed on as 10, 11 and 13; the first item must be a TaskItem.
		switch(flag) {
		case 0:
		case 1:
		case 3:
			if(!(items[0] instanceof TaskItem)) {
				return false;
			}
			dispatchItems(items, s, flag + 10, null);
			return true;
		}
		return false;
	}
	
	/**
     * Handles the given item if it is a task item.
     *        
     * @param linkedItem the item to handle
     * @param frame parent frame used for dialogs
     * @return True if the item is a task item, false if not
     */
	public boolean handleItem(ContactLinks linkedItem, Frame frame) {
		if(!(linkedItem instanceof TaskItem)) {
			return false;
		} 
		chooseCategories(new ContactLinks[] { linkedItem }, frame);
		return true;
	}

	final UserInfoData findUser(int userCode) {
	    // Code 0 is no user; the signed-in code maps to My Tasks, others are searched in the full
	    // user list, built on first call.
	    if(userCode == 0) {
	        return null;
	    }
		if(globalPool.getUserIDCode() == userCode) {
		    return getMyTasksUser();
		}
		for(UserInfoData user : (List<UserInfoData>) getUsers()) {
			if(user.getUserCode() == userCode) {
				return user;
			}
		}
		return null;
	}

	@Override
    public ModuleActionComponentData[] getModuleUILinkItems(
            ItemType itemType, Object windowOrComponent) {
        ModuleActionComponentData[] items = new ModuleActionComponentData[1];
        // Menus and popups get a New Task for Contact item, toolbars a New Task item; other item
        // types leave the slot null.
        if(itemType == ItemType.MENU || itemType == ItemType.POPUPMENU) {
            MenuItem menuItem = new MenuItem(ActionFactory.createMenuAction("Resources/Task/LocaleInfo", "New_Task_for_Contact...", "NewContactLinkTaskAction", null));
            items[0] = new ModuleActionComponentData(ParentType.DEFAULT, -1, menuItem);
        }
        else if(itemType == ItemType.TOOLBAR) {
            ToolbarItem item = new ToolbarItem();
            item.setAction(ActionFactory.createToolbarAction("Resources/Task/LocaleInfo", "New_Task", "New_Task...", "NewContactLinkTaskAction", null));
            item.setIconName("Task/New");
            items[0] = new ModuleActionComponentData(ParentType.TOOLBARS, -1, item);
        }
        
        
        // Stored per window or component so updateModuleUILinkItems and releaseModuleUILinkItems
        // find them.
        handlerMap.put(windowOrComponent, items);
        return items;
    }
	
	public void releaseModuleUILinkItems(ItemType itemType, Object windowOrComponent) {
	    handlerMap.remove(windowOrComponent);
    }

    @Override
    public void moduleUILinkActionPerformed(ActionEvent event, int userCode, Object[] linkeditems, SaveRunnable runnable) {
        if(event.getActionCommand().equals("NewContactLinkTaskAction")) {
            
            // A configured default user overrides the caller's user code.
            if(dataService.defaultUserCode!=0) {
                userCode = dataService.defaultUserCode;
            }
            
            UserInfoData user = findUser(userCode);
            // Falls back to the signed-in user when the target user is unknown or lacks access
            // value 2 in the low four bits, and collectFolders also finds no users for the code.
            if((user == null || (user.getAccessType()&15)!=2) && collectFolders(userCode, true, false, false).isEmpty()) {
                userCode = globalPool.getUserIDCode();
            }
            
            ContactInfoData[] contactLinks = null;
            Date[] startAndEndDate = null;
            ContactLinks[] note = null;
            // Contacts fill the participants, a date pair sets start and due dates, and a linked
            // item supplies its contacts, subject, field 1 as notes and its categories.
            if(linkeditems instanceof ContactInfoData[]) {
                contactLinks = (ContactInfoData[])linkeditems;
            }
            else if(linkeditems instanceof Date[]) {
                startAndEndDate = (Date[])linkeditems;
            }
            else if(linkeditems instanceof ContactLinks[] && linkeditems.length>0) {
                note = (ContactLinks[])linkeditems;
                contactLinks = LinkCodes.toContacts(((TaskItem) note[0]).getContactLinks());
            }
            
            TaskEditorPanel panel = openTaskDetail(null, (short) 0,  userCode, 0, contactLinks, null, false, false);
            if(startAndEndDate != null) {
                panel.setStartAndDueDates(startAndEndDate[0], startAndEndDate[1]);
            }
            if(note!=null) {
                FieldValue fieldValue = ((TaskItem) note[0]).getField(1);
                panel.setSubjectAndNotes(note[0].subject, (fieldValue!=null)?fieldValue.toString():"", null);
                panel.applyFieldValue(13, ((TaskItem) note[0]).getCategories());
            }
            panel.setSaveRunnable(runnable);

            
        }
    }

    @Override
    public void updateModuleUILinkItems(
            ItemType itemType, Object windowOrComponent, int userCode,
            Object[] linkedItems) {
        ModuleActionComponentData[] items = (ModuleActionComponentData[])handlerMap.get(windowOrComponent);
        if(items != null) {
            // The link item is enabled only when something is selected.
            items[0].getComponent().setEnabled(linkedItems.length>0);
        }
    }
	
	/** Adds the quick link buttons to the given panel */
    public void setupQuickLinks(JPanel p, int gap) {

        p.add(new Separator());
        BasePanel buttonPanel = new BasePanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(gap, 10, gap, 10));
        buttonPanel.setLayout(new GridLayout(0, 1, 0, gap));
        
        // One large button starting a new task through NewAction.
        ToolbarButton newAction = new ToolbarButton(ButtonStyle.DEFAULT, 32);
        newAction.setAction(ActionFactory.createAction("Resources/Task/LocaleInfo", "Create_new_Task", "NewAction", this));
        newAction.setIconName("ToDo16");
        newAction.setHorizontalAlignment(SwingConstants.LEADING);
        buttonPanel.add(newAction);
        p.add(buttonPanel);
    }
	
	public void forwardComponentEvent(ComponentEvent e, boolean show) {
	    eventForwarder.onShown(e, show);
    }
	
	/**
	 * After waking the date is compared by day, so a full refresh runs on a new day;
	 * otherwise a showing panel just gets a shown event replayed.
	 */
	public void onWakeupFromSystray() {
        Calendar now = Calendar.getInstance();
        
	    // A new day needs a full refresh, since Next 7 days and Overdue depend on the date.
	    if(!DateUtils.isSameDay(now, calendar)) {
	        calendar = now;
	        refreshScreen(RefreshType.NORMAL, null);
	    }
	    else if(isShowing()) {
    	    contentPanel.componentShown(new ComponentEvent(contentPanel, ComponentEvent.COMPONENT_SHOWN));
	    }
    }

	/**
     * @return False if an open task window does not allow closing, true otherwise
     */
    public boolean canCloseAndExit() {
        // Asks every open task window in turn and stops at the first that refuses to discard its
        // changes; each window's detail panel must be a TaskEditorPanel.
        Iterator it = framePosition.getWindows().iterator();
        while(it.hasNext()) {
            WindowInterface closeableWindow = (WindowInterface) it.next();
            
            if (!((TaskEditorPanel) closeableWindow.getDetailPanel()).confirmDiscardChanges()) {
                return false;
            }
        }
        return true;
    }
    
	//-------------------------------------------------------------------------
	//
	// ModuleDefintion Methods
	//
	//-------------------------------------------------------------------------

	public ModuleActionComponentInterface getModuleActionComponentsInterface() {
		return this;
	}

	public String getTitle(TitleAndIconType type) {
		return LocaleUtils.getString("Resources/Task/LocaleInfo", "TaskModuleTitle");
	}

	public ImageIcon getModuleIcon(TitleAndIconType type) {
	    if(null==type) {
            // No type gives the small icon.
            return IconLoader.load("SmallTaskIcon");
        }
        switch (type) {
            case    TABVIEW: 
            case    MEDIUM: return IconLoader.load("TabViewTaskIcon");
            case    LARGE: 
            // Scaled icons double in high-DPI mode (48 instead of 32, 42 instead of 28).
            case    MINIVIEW: return ImageScaler.scale(IconLoader.load("SpecialViewTaskIcon"), (PopupUtils.isHighDpi()) ?48 :32, (PopupUtils.isHighDpi()) ?48 :32, true);
            case    DUALVIEW: return ImageScaler.scale(IconLoader.load("SpecialViewTaskIcon"), (PopupUtils.isHighDpi()) ?42 :28, (PopupUtils.isHighDpi()) ?42 :28, true);
            case    SPCIALVIEW: return IconLoader.load("SpecialViewTaskIcon");
            default: return IconLoader.load("SmallTaskIcon");
        }
	}

	public JPanel getPanel() {
		return contentPanel;
	}

	public ComponentListener getPanelListener() {
		//The panel can well serve as its own listener
		return contentPanel;
	}

	public JPanel[] getDashboardPanels(boolean activate) {
	    if(!activate) {
	        return null;
	    }
	    // The dashboard view is created once and reused until cleanup clears it.
	    if (dashboardPanel == null) {
	        dashboardPanel = new DashboardTaskView(this, moduleHost);
        }
		return new JPanel[] { dashboardPanel };
	}

	public void onWorkingOfflineOnline(boolean working) {
	    // Going back online refreshes the panel as after a reconnect; going offline does nothing
	    // here.
	    if(working) {
	        contentPanel.refreshScreen(RefreshType.RECONNECTNOTIFY, null);
	    }
	}
	
	@Override
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Enter in the advanced search field runs the search, and the event is consumed.
        if(e.getSource()==focusOwner.getSearchComponent() && keyCode==KeyEvent.VK_ENTER) {
            runSearch(false);
            e.consume();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void keyReleased(KeyEvent e) {}
    
    void handleItemsWithText(ContactLinks[] items, String text, int flag, JPanel sender) { 
        // The same text is applied to every item.
        String[] s = new String[items.length];
        for(int i=0; i<items.length; i++) {
            s[i] = text;
        }
        dispatchItems(items, s, flag, sender);
    }
    
    void dispatchItems(ContactLinks[] items, String[] s, int flag, JPanel sender) { 
        // An empty selection does nothing.
        if(items.length == 0) {
            return;
        }
        // Other task-capable handlers are told first, then the edit runs for this module's items.
        for(ModuleItemHandlerInterface handler : moduleHost.getModuleItemHandlers(5)) {
            if(handler instanceof TaskPanelInterface) { 
                ((TaskPanelInterface)handler).handleItemsWithStrings(items, DialogUtils.getFrameForComponent(this), s, flag);
            }
        }
        new TaskFieldEdit(this, items, s, flag, sender, true).start();
    }
    
    void runItemsInBackground(ContactLinks[] items, int folderCode, int userCode, boolean notifyHandlers, boolean inPlace) { 
        // An empty selection starts no background job.
        if(items.length == 0) {
            return;
        }
        moduleHost.getThreadPool().invokeInBackground(new MoveEdit(this, items, folderCode, userCode, notifyHandlers, inPlace, true));
    }

    /**
     * Date and time of a task for its tooltip, in the task's own time zone (the default one when it
     * has none). A task without a date gets an empty text.
     */
    String formatDateTime(Date date, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

}
