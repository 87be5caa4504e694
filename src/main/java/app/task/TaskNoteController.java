package app.task;

import app.task.model.TaskRecord;
import app.task.TaskQuery;

import shared.CriteriaGroup;
import shared.CriterionMatcher;
import shared.DataService;
import shared.HeaderPanel;
import shared.SearchCriteriaPanel;
import shared.SearchCriterion;
import shared.item.ModuleState;
import shared.item.TaskItem;
import shared.item.TaskPanelInterface;

import com.uvc.core.ApplicationInterface;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.UserInfoData;
import com.uvc.database.ResultSetInterface;
import com.uvc.ui.BaseLabel;
import com.uvc.ui.BasePanel;
import com.uvc.ui.BaseScrollPane;
import com.uvc.ui.BaseSplitPane;
import com.uvc.ui.MenuItem;
import com.uvc.ui.ToggleButton;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public final class TaskNoteController extends AbstractPanelPluggableModule
   implements TaskPanelInterface, ModuleActionComponentInterface,
   ModuleActionComponentLinkInterface, ModuleCacheInterface, ModuleItemHandlerInterface,
   ActionListener, KeyListener {
	private JPanel advancedSearchPanel;
	private JCheckBox assignedOwnerCheckBox;
	private JPanel resultsCardPanel;
	private JLabel categoriesLabel;
	JComboBox categoryCombo;
	private JPanel optionsPanel;
	private JScrollPane taskScrollPane;
	private JButton collapsedButton;
	private JPanel leftCardPanel;
	private JPanel collapsedCardPanel;
	private JSplitPane mainSplitPane;
	private JPanel advancedTopPanel;
	private JPanel rightContainer;
	private JPanel searchCardPanel;
	private JPanel headerPanel;
	private JPanel checkBoxPanel;
	private JPanel headerGridPanel;
	private JPanel categoryComboPanel;
	private JScrollPane groupScrollPane;
	private JPanel groupPanel;
	private JSplitPane detailSplitPane;
	private JPanel topPanel;
	private JPanel optionsHolderPanel;
	com.uvc.ClientSession moduleHost;
	TaskPanel eventForwarder;
	private DashboardTaskView dashboardPanel;
	DataService dataService;
	private UserInfoData[] users = new UserInfoData[0];
	GroupFolderData[] folderData;
	GroupFolderData[] sharedFolders;
	private GroupFolderData[] allFolders;
	GroupFolderData[] selectedFolders;
	private CategoryData[] categories;
	PreferenceProperties preferences;
	private PreferenceProperties folderPreferences;
	private TaskDataCache taskCache;
	private int searchMode = 0;
	private int categoryIndex = 0;
	private int savedSearchIndex = 0;
	private CriterionMatcher matcher;
	private SearchCriteriaPanel focusOwner;
	AbstractButton firstViewButton;
	private AbstractButton secondViewButton;
	private MenuItem printItem;
	private ToggleButton advancedSearchButton;
	// search state per module type, keyed by the module type's ordinal
	private ArrayMap cacheEntries = new ArrayMap();
	private final ModuleState filterSettings = new ModuleState();

	private void initComponents() {
		mainSplitPane = new com.uvc.ui.split.DividerSplitPane();
		leftCardPanel = new BasePanel();
		detailSplitPane = new BaseSplitPane();
		topPanel = new BasePanel();
		taskScrollPane = SwingPluggableExtensions.createScrollPane();
		optionsPanel = new BasePanel();
		optionsHolderPanel = new BasePanel();
		headerGridPanel = new BasePanel();
		checkBoxPanel = new BasePanel();
		assignedOwnerCheckBox = new com.uvc.ui.BaseCheckBox();
		categoryComboPanel = new BasePanel();
		categoriesLabel = new BaseLabel();
		categoryCombo = new JComboBox<>();
		groupPanel = new BasePanel();
		advancedTopPanel = new BasePanel(true);
		groupScrollPane = new BaseScrollPane();
		collapsedCardPanel = new BasePanel();
		collapsedButton = SwingPluggableExtensions.createButton((Action)null);
		rightContainer = new BasePanel();
		headerPanel = new HeaderPanel();
		searchCardPanel = new BasePanel(true);
		advancedSearchPanel = new BasePanel(true);
		resultsCardPanel = new BasePanel();
		this.setLayout(new BorderLayout());
		// Initial divider positions are in pixels. The detail split uses vertical orientation (0),
		// with options on top and the group list below.
		mainSplitPane.setDividerLocation(175);
		mainSplitPane.setContinuousLayout(true);
		leftCardPanel.setLayout(new CardLayout());
		detailSplitPane.setDividerLocation(360);
		detailSplitPane.setOrientation(0);
		detailSplitPane.setContinuousLayout(true);
		detailSplitPane.setMinimumSize(new Dimension(10, 0));
		topPanel.setLayout(new BorderLayout());
		// Policy 31 turns off the horizontal scrollbar, so the options column keeps the pane's
		// width.
		taskScrollPane.setHorizontalScrollBarPolicy(31);
		taskScrollPane.setMinimumSize(new Dimension(10, 100));
		optionsPanel.setLayout(new BorderLayout());
		optionsHolderPanel.setLayout(new BorderLayout(0, 6));
		headerGridPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
		headerGridPanel.setLayout(new GridLayout(0, 1, 0, 2));
		optionsHolderPanel.add(headerGridPanel, "North");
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
		// The left side switches between the expanded and collapsed cards by these names.
		leftCardPanel.add(detailSplitPane, "expandedPanel");
		collapsedCardPanel.setLayout(new BorderLayout());
		collapsedCardPanel.add(collapsedButton, "First");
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
	 * Creates the state for a module type on first use, so the result is never null.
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
	public void setModuleSelectedUsers(ApplicationInterface.ModuleType module, UserInfoData[] users1, GroupFolderData[] folders) {
		ModuleState f = this.getModuleState(module);
		synchronized(f) {
			f.userInfos = users1;
			f.folders = folders;
			// The per-module state stores the new arguments, but the refresh runs on this
			// controller's own users and selectedFolders. Empty lists are used when either of
			// those is null.
			if(users != null && selectedFolders != null) {
				updateUsers(Arrays.asList(users), Arrays.asList(selectedFolders), false);
			} else {
				updateUsers(Collections.EMPTY_LIST, Collections.EMPTY_LIST, false);
			}

		}
	}

	GroupFolderData findGroupFolder(int userCode, int folderCode) {
		// Folder code 0 searches allFolders by user alone. Any other code must match both user and
		// folder in folderData first, then in sharedFolders. Null is returned when nothing
		// matches.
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

	@Override
	public List getModuleDataVector(ApplicationInterface.ModuleType moduleType, Object key, RefreshScreenInterface cb) {
		ArrayList itemList = new ArrayList();
		if(moduleType == ApplicationInterface.ModuleType.TASK) {
			ResultSetInterface taskQuery = null;
			if(key instanceof TaskItem[]) {
				TaskItem[] query = (TaskItem[])key;
				StringBuilder ft = new StringBuilder();
				TaskItem[] folder = query;
				int owner = query.length;

				for(int it = 0; it < owner; ++it) {
					TaskItem info = folder[it];
					// Null items and items with id 0 are skipped. The result is a comma-separated
					// id list, for example "12,40,7".
					if(info != null && info.getId() != 0) {
						if(ft.length() > 0) {
							ft.append(',');
						}

						ft.append(info.getId());
					}
				}

				TaskQuery selection;
				// With a single item, the query is limited to that item's user and folder. If that
				// folder is not found and the item was sent by someone else, the user's folderless
				// entry is used instead.
				if(query.length == 1) {
					UserInfoData user = this.findUser(query[0].getUserCode());
					GroupFolderData groupFolder = this.findGroupFolder(query[0].getUserCode(), query[0].getFolderCode());
					if(groupFolder == null && query[0].getSenderCode() != query[0].getUserCode()) {
						groupFolder = this.findGroupFolder(query[0].getUserCode(), 0);
					}

					selection = new TaskQuery(3, 1, ft.toString(),
							new UserInfoData[]{user},
							new GroupFolderData[]{groupFolder},
							this.moduleHost);
				} else {
					selection = new TaskQuery(3, 1, ft.toString(),
							this.getUserInfos(),
							this.selectedFolders,
							this.moduleHost);
				}

				taskQuery = selection.execute();
			} else if(key instanceof Boolean) {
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
				TaskRecord record = new TaskRecord(this.moduleHost);
				GroupFolderData recordFolder = null;
				int access = 0;

				while(taskQuery.moveNext()) {
					if(record.parseRecord(taskQuery)) {
						// Tasks with status 5 or 6 are looked up as folderless, so their folder
						// code is forced to 0 and findGroupFolder falls back to the user's entry
						// in allFolders.
						if(record.data.status == 5 || record.data.status == 6) {
							record.data.folderCode = 0;
						}

						recordFolder = this.findGroupFolder(record.userCode, record.data.folderCode);
						access = recordFolder == null ? 0 : recordFolder.getUserAccess();
						// access level 2 is raised to 1 for tasks in this state
						if((access & 15) == 2 &&
								(this.dataService.fullAccess || (record.data.flags & 1) > 0) &&
								(record.data.mode & 7) == 1) {
							access = 1;
						}

						itemList.add(new TaskEntry(record, access));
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
				// Without users or folders there is nothing to list. The refresher is cleared so
				// refreshAllModules skips this module.
				if(state.userInfos == null ||
						state.folders == null ||
						state.userInfos.length <= 0 ||
						state.folders.length <= 0) {
					state.refresher = null;
					return itemList;
				}

				boolean expanded = true;
				if(key instanceof Number) {
					// Keys 1 and 5 mean expanded. Any other number means collapsed, and a
					// non-number key counts as expanded.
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
		if(!(any instanceof String)) {
			return;
		}

		String searchVal = any.toString();
		synchronized(ms) {
			ms.searchText = searchVal;
			ms.isStale();
		}
	}

	final void refreshAllModules() {
		Iterator iterator = this.cacheEntries.values().iterator();

		while(iterator.hasNext()) {
			ModuleState moduleState = (ModuleState)iterator.next();
			synchronized(moduleState) {
				if(moduleState.refresher != null) {
					moduleState.refresher.refreshScreen(RefreshType.NORMAL, null);
				}
			}
		}

	}

	private void resetSearchStates(boolean firstOnly) {
		this.filterSettings.isStale();
		if(!firstOnly) {
			Iterator iterator = this.cacheEntries.values().iterator();

			while(iterator.hasNext()) {
				ModuleState ms = (ModuleState)iterator.next();
				ms.isStale();
			}

		}
	}

	@Override
	public boolean isDataFound(ApplicationInterface.ModuleType moduleType, Object itemData) {
		TaskItem t;
		if(itemData instanceof TaskItem) {
			t = (TaskItem)itemData;
		} else {
			if(!(itemData instanceof TaskRecord)) {
				return false;
			}

			// A raw record is wrapped with access 2. A folderless item gets folder code 0, the
			// same as in getModuleDataVector, so the folder match below uses the same codes.
			t = new TaskEntry((TaskRecord)itemData, 2);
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
		boolean broadSearch = this.searchMode == 1 || this.searchMode == 5;
		if(state == this.filterSettings) {
			// Index 0 in the category combo applies no category filter, and an out-of-range index
			// is ignored as well.
			if(this.categoryIndex > 0 && this.categoryIndex < this.categoryCombo.getItemCount()) {
				String vs = this.categoryCombo.getItemAt(this.categoryIndex).toString();
				String[] catlist = StringUtils.split(t.getCategories(), ',');
				String[] itemCategories = catlist;
				int categoryCount = catlist.length;

				int categoryPos;
				for(categoryPos = 0; categoryPos < categoryCount; ++categoryPos) {
					String cat = itemCategories[categoryPos];
					if(vs.equals(cat)) {
						matched = true;
						break;
					}
				}

				if(!matched) {
					return false;
				}
			}

			// Kinds 5 and 6 always pass the view filter. Kinds 0 and 1 pass only when their view
			// button is selected.
			if(this.firstViewButton.isSelected() && t.kind == 0) {
				matched = true;
			} else if(this.secondViewButton.isSelected() && t.kind == 1) {
				matched = true;
			} else if(t.kind == 5 || t.kind == 6) {
				matched = true;
			}

			if(!matched) {
				return false;
			}

			// When the checkbox is off, tasks the user assigned to someone else are hidden.
			if(!this.assignedOwnerCheckBox.isSelected() &&
					t.getSenderCode() == t.getUserCode() &&
					t.getAssignedTo() != null &&
					t.getAssignedTo().length() > 0) {
				return false;
			}

			matched = false;
			if(this.selectedFolders != null) {
				RecordType recordType = ModuleUtils.getRecordTypeFromTableRef(t.getTableRef());
				// An item whose user differs from its sender is matched only against assigned-task
				// folders.
				if(t.getUserCode() != t.getSenderCode()) {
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

			searchActive = this.advancedSearchButton.isSelected();
			advancedSearch = searchActive;
			if(!searchActive && state.searchText.length() > 0) {
				textSearch = true;
			}
		} else {
			// Modules other than TASK skip the UI filters and always search broadly.
			broadSearch = true;
		}

		synchronized(state) {
			// Early exit: with neither an advanced search nor a text search active, or with no
			// advanced search and empty search text, every item that passed the filters above is
			// shown.
			if(!searchActive && !textSearch || !advancedSearch && state.searchText.length() == 0) {
				return true;
			}

			if(advancedSearch && this.focusOwner.getCriteria().criteria.isEmpty()) {
				return true;
			}

			long now = System.currentTimeMillis();
			// The id sets are rebuilt from the database only when the state reports stale. touch
			// records the time of the rebuild, so later calls reuse the cached ids.
			if(state.isStale() && (searchActive || textSearch)) {
				if(advancedSearch || state.searchText.length() > 0) {
					this.refreshSearchResults(state, searchActive || textSearch, advancedSearch, broadSearch);
				}

				state.touch(now);
			}

			if(advancedSearch) {
				boolean found = false;
				Iterator iterator = this.focusOwner.getCriteria().criteria.iterator();

				SearchCriterion criterion;
				while(iterator.hasNext()) {
					criterion = (SearchCriterion)iterator.next();
					if(criterion.type == 1) {
						// Criterion type 1 is not matched against the item's fields. It uses the
						// id sets built by collectCriteriaMatches: an id must be absent from
						// excludedIds and present in matchedIds.
						found = !this.filterSettings.excludedIds.contains(t.getId());
						if(found) {
							found = this.filterSettings.matchedIds.contains(t.getId());
						}
					} else {
						found = this.matchesCriterion(criterion, t);
					}

					// In an "all" group the first match returns true and a miss goes on to the
					// next criterion. Otherwise the first miss returns false. The result of the
					// last criterion checked is what falls through.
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
				// A text search also accepts items whose ids the database search returned, so
				// matches in fields not checked locally still count.
				return this.filterSettings.matchedIds.contains(t.getId());
			}
		}
	}

	private boolean matchesCriterion(SearchCriterion criterion, TaskItem item) {
		boolean result = false;
		GregorianCalendar calendar;
		switch(criterion.type) {
		case 0:
			result = criterion.matchesText(item.getSubject());
			break;
		case 1:
			break;
		case 2:
			if(item.getStartDate() != null) {
				// The placeholder date is replaced at once by setTime. Items with a null date
				// never match.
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
			result = criterion.matchesNumber(item.level);
			break;
		case 6:
			result = criterion.matchesNumber((int)item.getPercentComplete());
			break;
		case 7:
			if(item.getEndDate() != null) {
				calendar = new GregorianCalendar(1970, 1, 1);
				calendar.setTime(item.getEndDate());
				result = criterion.matchesDate(calendar);
			}
			break;
		default:
			if(CriterionTypes.isCustom(criterion)) {
				result = this.matcher.matches(criterion, item.getNotes());
			}
			break;
		}

		return result;
	}

	private void collectCriteriaMatches(HashSet included, HashSet excluded, CriteriaGroup group, UserInfoData[] userInfos, GroupFolderData[] folders) {
		boolean hasIncluded = false;
		boolean hasExcluded = false;
		boolean broadSearch = this.searchMode == 1 || this.searchMode == 5;
		Iterator iterator = group.criteria.iterator();

		while(iterator.hasNext()) {
			SearchCriterion criterion = (SearchCriterion)iterator.next();
			if(criterion.type == 1) {
				// The pattern is built in SQL LIKE form. Operators 2 and 3 match the exact text, 4
				// matches a prefix ("abc%"), 5 matches a suffix ("%abc"), and all others match a
				// substring ("%abc%").
				String pattern = "%" + criterion.getText() + "%";
				if(criterion.operator == 2 || criterion.operator == 3) {
					pattern = criterion.getText();
				} else if(criterion.operator == 4) {
					pattern = criterion.getText() + "%";
				} else if(criterion.operator == 5) {
					pattern = "%" + criterion.getText();
				}

				ArrayList ids = this.searchUserRecords(userInfos, folders, pattern, broadSearch);
				// Operators 1 and 3 fill the excluded set and all others the included set. The
				// first set of ids is added; later ones are intersected via retainAll, with the
				// rule depending on whether the group is "all".
				if(criterion.operator != 1 && criterion.operator != 3) {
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
				}
			}
		}

		// In an "all" group, an id that is both included and excluded stays included.
		if(group.isAll()) {
			excluded.removeAll(included);
		}

	}

	private void refreshSearchResults(ModuleState state, boolean search, boolean advanced, boolean broadSearch) {
		state.matchedIds.clear();
		state.excludedIds.clear();
		UserInfoData[] userInfos;
		GroupFolderData[] folders;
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
			state.matchedIds.addAll(this.searchUserRecords(userInfos, folders, "%" + state.searchText + "%", broadSearch));
		} else {
			this.collectCriteriaMatches(state.matchedIds, state.excludedIds, group, userInfos, folders);
		}

	}

	private boolean matchesSearchText(TaskItem item, String text) {
		String subject = "";
		String body = "";
		String notes = "";
		if(item.getSubject() != null) {
			subject = item.getSubject().toLowerCase();
		}

		if(item.getBody() != null) {
			body = item.getBody().toLowerCase();
		}

		if(item.getNotes() != null) {
			notes = item.getNotes().toLowerCase();
		}

		return subject.contains(text) || body.contains(text) || notes.contains(text);
	}

	private ArrayList searchUserRecords(UserInfoData[] userInfos, GroupFolderData[] folders, String pattern, boolean broadSearch) {
		ArrayList ids = new ArrayList();
		if(userInfos != null && userInfos.length != 0) {
			TaskQuery query = new TaskQuery(2, false, pattern, userInfos, folders, broadSearch, this.moduleHost);
			ResultSetInterface resultSet = query.execute();
			if(resultSet != null) {
				while(resultSet.moveNext()) {
					try {
						// Ids are read as long and narrowed to int. A row that fails is logged and
						// skipped, so one bad row does not drop the rest.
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
		// Called to make sure the folder arrays are loaded before they are read.
		this.getUsers();
		ArrayList folders = new ArrayList(10);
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
		this.getUsers();
		// The list is sized to the combined length of the three arrays, in the order allFolders,
		// folderData, sharedFolders.
		ArrayList folders = new ArrayList(this.allFolders.length + this.folderData.length + this.sharedFolders.length);
		folders.addAll(Arrays.asList(this.allFolders));
		folders.addAll(Arrays.asList(this.folderData));
		folders.addAll(Arrays.asList(this.sharedFolders));
		return folders;
	}

}
