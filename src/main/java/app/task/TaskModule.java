package app.task;

import common.CategoryRenderer;
import common.EventRegistry;
import common.SearchCriteria;
import common.SearchTypes;
import common.SearchViewPanel;
import common.StackPanel;
import common.TaskColumn;
import common.ToolbarItem;
import common.ViewOptions;
import common.ui.ModuleState;
import common.ui.TaskPanelInterface;

import app.dashboard.pref.TaskDashboardPreferencePanel;
import app.dashboard.pref.TaskFoldersPreferencePanel;
import app.dashboard.pref.TaskOptionsPanel;

import settings.ModulePreferencePanel;

import com.uvc.ClientSession;
import com.uvc.StateHolder;
import com.uvc.borders.BorderUtils;
import com.uvc.borders.EdgeBorder;
import com.uvc.core.ApplicationInterface$ModuleType;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.widgets.ActionCheckBox;
import com.uvc.widgets.ActionFactory;
import com.uvc.widgets.BasePanel;
import com.uvc.widgets.CheckMenuItem;
import com.uvc.widgets.LocalizedLabel;
import com.uvc.widgets.MenuItem;
import com.uvc.widgets.PersistentSplitPane;
import com.uvc.widgets.PopupMenu;
import com.uvc.widgets.PopupUtils;
import com.uvc.widgets.RadioMenuItem;
import com.uvc.widgets.SectionHeader;
import com.uvc.widgets.SizedComboBox;
import com.uvc.widgets.StyledScrollPane;
import com.uvc.widgets.StyledViewport;
import com.uvc.widgets.SubMenu;
import com.uvc.widgets.ToolbarButton;
import com.uvc.widgets.ToolbarToggleButton;
import com.uvc.widgets.UiHelper;
import com.uvc.widgets.advanced.CollapsibleSplitPane;
import com.uvc.widgets.advanced.SearchField;
import com.uvc.widgets.icons.ArrowIcon;
import com.uvc.widgets.renderers.SavedSearchRenderer;
import com.uvc.widgets.resources.FramePosition;
import com.uvc.widgets.resources.IconLoader;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggableModuleInterface$LayoutType;
import com.uvc.module.PluggableModuleInterface$PreferencePanelType;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceDataInterface$StoreType;
import com.uvc.swingext.ButtonStripHandlerInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.ArrayMap;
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

/**
 * Task module shell: builds the filter, view and search panels in the constructor, then reads
 * preferences in initialize(); the constructor touches no user data, so initialize() must run
 * before any preference-dependent method.
 */
public final class TaskModule extends AbstractPanelPluggableModule implements TaskPanelInterface, ModuleActionComponentInterface, ModuleActionComponentLinkInterface, ModuleCacheInterface, ModuleItemHandlerInterface, ActionListener, KeyListener {

	GlobalPoolInterface mail;
	private Frame frame;
	ClientSession moduleHost;
	TaskPanel eventForwarder;
	private DashboardTaskView dashboardPanel;
	EventRegistry dataService;
	UserInfoData currentUser;
	private TaskModulePanel contentPanel;
	private TaskFolderTree folderTree;
	List taskList;
	private final Object taskLock = new Object();
	private final Object loadLock = new Object();
	private UserInfoData[] users = new UserInfoData[0];
	GroupFolderData[] groupFolders;
	GroupFolderData[] sharedFolders;
	private GroupFolderData[] customFolders;
	GroupFolderData[] visibleFolders;
	private CategoryData[] categories;
	private SearchCriteria[] savedSearches = new SearchCriteria[0];
	private FramePosition framePosition = new FramePosition("TaskFramePos", false);
	boolean searchPending = false;

	PreferenceProperties preferences;
	private PreferenceProperties folderPreferences;

	private TaskDataCache taskCache;
	private Calendar calendar = Calendar.getInstance();
	private int viewMode = 0;
	private int groupByIndex = 0;
	private int groupSortOrder = 0;
	private int startIndex = 0;
	private int endIndex = 0;
	GroupFolderData selectedFolder = null;
	private TaskColumnSet columnSet;
	private ViewOptions optionsView;
	private SearchViewPanel viewLayout;
	private SearchCriteria savedSearch;
	private SearchField searchField;
	private ToolbarButton saveButton;
	private SizedComboBox savedSearchCombo;
	UiHelper uiHelper;
	private JComponent buttonStrip;
	AbstractButton firstViewButton;
	private AbstractButton secondViewButton;
	private boolean viewChanged = false;
	private AbstractButton activeTasksButton;
	private AbstractButton allTasksButton;
	private AbstractButton activePlusOnHoldButton;
	private AbstractButton next7DaysButton;
	private AbstractButton overdueButton;
	private AbstractButton completedButton;
	static final DataFlavor DRAG_NODE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
	static final DataFlavor[] DRAG_FLAVORS = {TaskModule.DRAG_NODE_FLAVOR};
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
	private JButton newTaskButton;
	private ArrayMap folderMap = new ArrayMap();
	private final ModuleState moduleState = new ModuleState();
	private boolean loading = false;
	private StateHolder stateHolder = new StateHolder();
	private UserInfoData selectedUser = null;
	private TaskColumn[] visibleColumns;
	private TaskColumn[] allColumns;
	private String searchText = "";
	private ArrayMap categoryColors = new ArrayMap();

    private JPanel topPanel;
    private JCheckBox assignedOwnerCheckBox;
    private JPanel cardPanel;
    private JLabel categoriesLabel;
    JComboBox categoryCombo;
    private JPanel viewportPanel;
    private JScrollPane taskScrollPane;
    private JButton expandAllButton;
    private JPanel expandablePanel;
    private JPanel collapsiblePanel;
    private JSplitPane mainSplitPane;
    private JPanel folderPanel;
    private JPanel groupPanel;
    private JPanel bodyPanel;
    private JPanel resultsPanel;
    private JPanel typePanel;
    private JPanel showPanel;
    private JPanel sidePanel;
    private JScrollPane groupScrollPane;
    private JPanel detailPanel;
    private JSplitPane detailSplitPane;
    private JPanel viewPanel;
    private JPanel rootPanel;


	/**
	 * Order matters: initComponents must create the panels before anything below casts or fills
	 * them, and contentPanel and eventForwarder need frame, mail and moduleHost assigned first.
	 */
	public TaskModule(Frame frame, GlobalPoolInterface globalPool, ClientSession moduleHost) {

		initComponents();
		((CollapsibleSplitPane) mainSplitPane).setCollapsible(expandablePanel, "expandedPanel", "collapsedPanel", 50);

		expandAllButton.setIcon(new ArrowIcon(Color.darkGray,Color.darkGray,Color.darkGray, 9,3));
		expandAllButton.setActionCommand("ExpandAllAction");
		expandAllButton.addActionListener(this);

		mail = globalPool;
		this.frame = frame;
		this.moduleHost = moduleHost;

		folderTree = new TaskFolderTree(this, (StyledScrollPane) groupScrollPane);
		folderTree.setHeaderPanel(folderPanel, true);

		groupScrollPane.setViewportView(folderTree);

		// The scroll pane may come from initComponents as a styled pane or a plain one; a plain
		// pane gets a styled viewport so either way the background style applies.
		if (taskScrollPane instanceof StyledScrollPane) {
			((StyledScrollPane) taskScrollPane).setBackgroundStyle(true, PopupUtils.isLargeTheme());
		} else {
			taskScrollPane.setViewport(new StyledViewport());
			taskScrollPane.setViewportView(viewportPanel);
			((StyledViewport) taskScrollPane.getViewport()).setBackgroundStyle(true, PopupUtils.isLargeTheme());
		}
		
		taskScrollPane.setBorder(BorderFactory.createEmptyBorder());

		BorderUtils.setEdgeBorder(groupScrollPane, true, false, false, false, null, 160);
		BorderUtils.setEdgeBorder(detailPanel, true, false, false, false, null, 32);
		taskScrollPane.getVerticalScrollBar().setUnitIncrement(10);

		//Create the buttons...
		activeTasksButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_tasks", "ShowAction", this));
		allTasksButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "All_tasks", "ShowAction2", this));		
		activePlusOnHoldButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Active_+_On_hold", "ShowAction3", this));
		next7DaysButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Next_7_days", "ShowAction4", this));
		overdueButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Overdue_tasks", "ShowAction5", this));
		completedButton = SwingPluggableExtensions.createToggleButton(ActionFactory.createAction("Resources/Task/LocaleInfo", "Completed_tasks", "ShowAction6", this));

		// The group makes the six show filters mutually exclusive.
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

		createViewButtons();
		
		((ActionCheckBox) assignedOwnerCheckBox).setAction(ActionFactory.createCheckBoxAction("Resources/Task/LocaleInfo", "Assigned_Owner", "AssignedTaskViewAction", this));
		assignedOwnerCheckBox.putClientProperty("JComponent.sizeVariant", "small");

		searchField = new SearchField(this);

		saveButton = new ToolbarButton();
		// The larger vertical margin on Mac lets the save button match the search field height.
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

		BasePanel savedSearchPanel = new BasePanel();
		savedSearchPanel.setLayout(new BoxLayout(savedSearchPanel, 0));
		
		LocalizedLabel savedSearchLabel = new LocalizedLabel();
		savedSearchLabel.setLocalizedText("Resources/LocaleInfo", "Saved_Searches:");
		savedSearchPanel.add(savedSearchLabel);
		
		savedSearchCombo = new SizedComboBox();
		savedSearchPanel.add(Box.createHorizontalStrut(4));
		savedSearchCombo.setRenderer(new SavedSearchRenderer());
		savedSearchCombo.setActionCommand("SavedSearchAction");
		savedSearchCombo.addActionListener(this);
		savedSearchCombo.setMinimumWidth(150);
		savedSearchCombo.setMaximumWidth(250);
		savedSearchCombo.setMaximumRowCount(30);
		savedSearchPanel.add(savedSearchCombo);

		typePanel.setBorder(new TitledBorder(BorderUtils.getGroupBorder(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Type")));

		viewPanel.add(new SectionHeader(false, "Resources/Task/LocaleInfo", "Current_View"), BorderLayout.NORTH);

		SectionHeader label = new SectionHeader(false, "Resources/Task/LocaleInfo", "Show_Live_Tasks_for");
		label.attachTo(groupScrollPane);
		
		((LocalizedLabel) categoriesLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "Categories:");

		contentPanel = new TaskModulePanel(frame, mail, this, this.moduleHost);
		resultsPanel.setBorder(new EdgeBorder(false, false, true, false, null));
		detailSplitPane.setBorder(BorderFactory.createEmptyBorder());

		taskIcons.put("TaskIcon", IconLoader.loadIcon("ToDo16", true));
		taskIcons.put("LinkedMessageIcon", IconLoader.loadIcon("Inbox16", true));
		taskIcons.put("AlertIcon", IconLoader.getIcon("Alert"));
		taskIcons.put("RepeatIcon", IconLoader.getIcon("Repeat"));
		taskIcons.put("PriorityIcon2", IconLoader.getIcon("Attention"));
		taskIcons.put("PriorityIcon3", IconLoader.getIcon("Attention"));
		taskIcons.put("PrintRepeatIcon", IconLoader.getIcon("Repeat_Print"));

		eventForwarder = new TaskPanel(frame, mail, this, this.moduleHost);
		cardPanel.add(eventForwarder, "TaskCard");
		folderTree.setModuleHost(this.moduleHost);
		folderTree.setScrollPane(groupScrollPane);

		if (SystemUtils.isMac()) {
			categoriesLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		}
		categoryCombo.putClientProperty("JComponent.sizeVariant", "small");
		categoryCombo.setRenderer(new CategoryRenderer(true));
		categoryCombo.setActionCommand("CategoryViewTypeAction");
		categoryCombo.addActionListener(this);

		optionsView = new ViewOptions(this.moduleHost, 1);
		savedSearch = new SearchCriteria(0, LocaleUtils.getString("Resources/LocaleInfo", "New_Search_View"), SearchTypes.DEFAULT, null, 0, 1, true);
		columnSet = new TaskColumnSet(1, this.moduleHost);
		
		viewLayout = new SearchViewPanel(savedSearch, columnSet, savedSearchPanel, searchPanel, this.moduleHost);
		topPanel.add(viewLayout, BorderLayout.NORTH);
		viewLayout.setMinimumSize(new Dimension(10, 10));
		
		// The larger theme needs extra height for the search area, 200 instead of 160 pixels.
		viewLayout.setPreferredSize(PopupUtils.isLargeTheme() ? new Dimension(300, 200) : new Dimension(300, 160));

		((StackPanel) resultsPanel).setPanels(bodyPanel, new JPanel[] { topPanel }, null, null);
		
		// Key events in the search component reach this module's KeyListener methods.
		viewLayout.getSearchComponent().addKeyListener(this);
		
	}

	private void createViewButtons() {
		
		BasePanel buttonPanel = new BasePanel();
		buttonPanel.setLayout(new GridLayout(1, 0));

		boolean leftToRight = typePanel.getComponentOrientation().isLeftToRight();
		ButtonStripHandlerInterface buttonStripHandler = SwingPluggableExtensions.getButtonStripHandler();
		buttonStrip = buttonStripHandler.createButtonStrip();
		// A null strip means the platform offers no native button strip; the plain one-row grid
		// panel stands in for it.
		if (buttonStrip == null) {
			buttonStrip = buttonPanel;
		}
		typePanel.add(buttonStrip, 0);
		// The leading/trailing edge flags swap with orientation so the outer ends of the pair get
		// the rounded edges in either direction.
		firstViewButton = buttonStripHandler.createButton("Resources/Task/LocaleInfo", "Short_term_tasks", null, leftToRight, !leftToRight, this, false, true);
		secondViewButton = buttonStripHandler.createButton("Resources/Task/LocaleInfo", "Long_term_tasks", null, !leftToRight, leftToRight, this, false, true);

		// A platform strip is laid out by the handler itself, so in right-to-left orientation the
		// buttons are added in reverse; the plain GridLayout fallback is mirrored by Swing, so it
		// keeps the normal order.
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
			String[] statusTexts = LocaleResources.getStringArray("TaskStatusText");
			// Relabels the status radio items in place after a locale or look change; statusMenu
			// needs at least as many items as the resource array has entries.
			for (int i = 0; i < statusTexts.length; i++) {
				((RadioMenuItem) statusMenu.getMenuComponent(i)).setText(statusTexts[i]);
			}
			SwingUtilities.updateComponentTreeUI(mainMenu);
		}
		// Old Mac OS versions get a forced opaque viewport panel; elsewhere only the styled
		// viewport background is refreshed.
		if (viewportPanel != null && SystemUtils.isMac() && !SystemUtils.isOsVersionAtLeast(10, 5, 0)) {
			((BasePanel) viewportPanel).setForceOpaque(true);
			((BasePanel) viewportPanel).setOpaque(true);
		} else if ((taskScrollPane != null) && (taskScrollPane.getViewport() instanceof StyledViewport)) {
			((StyledViewport) taskScrollPane.getViewport()).setBackgroundStyle(true, PopupUtils.isThemeBackground());
		}
		if (userMenu != null) {
			SwingUtilities.updateComponentTreeUI(userMenu);
		}
		if (framePosition != null) {
			framePosition.refreshUI();
		}
		if (uiHelper != null) {
			// updateFor may return a different helper, so the field is replaced with its result.
			this.uiHelper = this.uiHelper.updateFor(this);
		}
		
		// The button strip is removed now and rebuilt on a later event, so the new look and feel
		// is fully installed before the platform strip handler creates its buttons again.
		if (buttonStrip != null && buttonStrip.getParent() != null) {
			buttonStrip.getParent().remove(buttonStrip);
			// the strip is rebuilt later so that it picks up the new look and feel
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The selection is read from the old buttons before createViewButtons replaces
					// the fields, otherwise both view toggles would reset.
					boolean view1 = firstViewButton.isSelected();
					boolean view2 = secondViewButton.isSelected();
					createViewButtons();
					firstViewButton.setSelected(view1);
					secondViewButton.setSelected(view2);
					buttonStrip.revalidate();
				}
			});
		}

		updateButtonFont();
	}

	private void updateButtonFont() {
		// Called from updateUI, which the superclass constructor can trigger before the fields are
		// set; the null check skips that early call.
		if (firstViewButton == null) {
			return;
		}
		
		Font font = UIManager.getFont("Button.font");
		if (font == null) {
			font = new Font("Dialog", Font.PLAIN, 12);
		}
		if (LookUtils.isCompactLook()) {
			// Compact looks shrink the font by a tenth, e.g. 12pt becomes 10.8pt.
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

	public void initialize() {

		// The user preference data is cast to EventRegistry; the other fields read below depend on
		// that cast succeeding.
		dataService = (EventRegistry) moduleHost.getUserPreferenceData();
		contentPanel.init();
		moduleHost.registerModuleUILinkListener(this, ApplicationInterface$ModuleType.TASK, ApplicationInterface$ModuleType.CONTACT);
		moduleHost.registerModuleUILinkListener(new ContactLinkActionHandler(this), ApplicationInterface$ModuleType.TASK,
				ApplicationInterface$ModuleType.INBOX);
		moduleHost.registerModuleUILinkListener(new NoteLinkActionHandler(this), ApplicationInterface$ModuleType.TASK,
				ApplicationInterface$ModuleType.NOTE);
		moduleHost.addModuleItemHandler(this, 2);
		currentUser = getMyTasksUser();
		// Window layout comes from the local store, while the view settings come from the remote
		// store.
		preferences = this.dataService.getUserProperties(UserPreferenceDataInterface$StoreType.LOCALSTORE);
		folderPreferences = this.dataService.getUserProperties(UserPreferenceDataInterface$StoreType.REMOTESTORE);

		framePosition.setPreferences(preferences);

		((PersistentSplitPane) mainSplitPane).setDefaultDividerLocation(200);
		((PersistentSplitPane) mainSplitPane).restoreDividerLocation(preferences, "TaskSplitPane", false);

		taskCache = new TaskDataCache(moduleHost, dataService);
		dataService.register(contentPanel);        
		this.updateButtonFont();

		// TaskViewType is a comma list: index 0 is the view mode, 1 and 2 the two type buttons, 5
		// the assigned-owner box, 6 and 7 the group-by pair. The default "0,1,1,1,1,1,9,0" yields
		// view mode 0, both type buttons on, owner box on and setGroupBy(9, 0).
		String[] curView = StringUtils.split(folderPreferences.getString(null, "TaskViewType", "0,1,1,1,1,1,9,0"), ',');
		// split always returns at least one element here, but the length checks below let shorter
		// stored strings fall back to defaults instead of throwing.
		if (curView.length > 0) {
			// A non-numeric first field falls back to 0; a number outside the menu's range is not
			// clamped and will fail in getMenuComponent.
			viewMode = NumberUtils.parseInt(curView[0], 0);
		}
		// The menu item and the show button share the same index, so the radio items in
		// currentViewMenu must stay in the same order as the six buttons added to showPanel.
		JRadioButtonMenuItem crtViewMenuItem = (JRadioButtonMenuItem) currentViewMenu.getMenuComponent(viewMode);
		if (!crtViewMenuItem.isSelected()) {
			crtViewMenuItem.setSelected(true);
		}

		// This relies on the six toggle buttons being the first components of showPanel, in the
		// order they were added in the constructor.
		AbstractButton crtViewButton = (AbstractButton) showPanel.getComponent(viewMode);
		if (!crtViewButton.isSelected()) {
			crtViewButton.setSelected(true);
		}

		// Index 2 is needed for both type buttons; charAt(0) throws on an empty field such as
		// "0,,1".
		if (curView.length > 2) {
			firstViewButton.setSelected(curView[1].charAt(0) == '1');
			secondViewButton.setSelected(curView[2].charAt(0) == '1');
		}
		// With fewer than six fields the owner filter defaults to on rather than off.
		if (curView.length > 5) {
			assignedOwnerCheckBox.setSelected(curView[5].charAt(0) == '1');
		}else{
			assignedOwnerCheckBox.setSelected(true);
		}
		// Both group-by fields are needed; the fallbacks here (1 and 0) differ from the value 9 in
		// the built-in default string.
		if (curView.length > 7) {
			setGroupBy(NumberUtils.parseInt(curView[6], 1), NumberUtils.parseInt(curView[7], 0));
		}
		eventForwarder.setUserConfig(dataService);
		// The detail pane shows only when the stored flag is exactly 1; any other value hides it.
		detailPaneButton.setSelected(preferences.getInt(null, "TaskSplitPaneShown", 0) == 1);
	}

	public void updatePreferences() {
		// Refreshes the current user's handle and name from preferences before reloading, so the
		// cache refresh sees the new identity.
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

	public void screenLayoutChanged(PluggableModuleInterface$LayoutType layout, boolean active) {
		// 360 is the default divider position when no TaskSplitPane2 value is stored.
		detailSplitPane.setDividerLocation(preferences.getInt(null, "TaskSplitPane2", 360));
		eventForwarder.onLayoutChanged(layout, active);
	}

	public PluggablePanelInterface[] getPreferencePanels(PluggableModuleInterface$PreferencePanelType pt) {
		
		PluggablePanelInterface prefPanels[];
		// Both dashboard kinds share one preference panel.
		if ((pt == PluggableModuleInterface$PreferencePanelType.DASHBOARD) || (pt == PluggableModuleInterface$PreferencePanelType.MINIDASHBOARD)) {
			
			prefPanels = new PluggablePanelInterface[1];
			prefPanels[0] = new TaskDashboardPreferencePanel(this, dashboardPanel, dataService, moduleHost);
		
		} else if (pt == PluggableModuleInterface$PreferencePanelType.NORMAL) {
			
			prefPanels = new PluggablePanelInterface[3];
			prefPanels[0] = new TaskOptionsPanel(dataService, moduleHost);

			// Without the subscription the array still has three slots, and slots 1 and 2 stay
			// null, so callers must skip null entries.
			if (dataService.isSubscribedUser("GOLD1", false, null, null)) {
				prefPanels[1] = new TaskFoldersPreferencePanel(this, moduleHost);
				prefPanels[2] = new ModulePreferencePanel(1, moduleHost, this);
			}
			
		} else {
			// Unknown panel types yield null, not an empty array.
			prefPanels = null;
		}
		return prefPanels;
	
	}
}
