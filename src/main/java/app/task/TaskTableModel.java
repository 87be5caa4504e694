/*
 * Builds and serves the rows of the task table: a tree of task rows, optionally placed under group
 * folders, with one cell value per column. buildRows turns the module's task list into rows,
 * dropping tasks that fail the view filter or the search. It puts each remaining task under one
 * group per grouping value, or at the top level when there is none. getValueAt renders each column
 * from the task item, and setValueAt sends edits back to the task module through the editor
 * components created in setup. Sorting and tree paths are adapted so the quick-add row and "N/A"
 * groups keep their places.
 */
package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.graphics.CheckIcon;
import com.uvc.module.ModuleUtils;
import com.uvc.ui.AppFrame;
import com.uvc.ui.ComboBox;
import com.uvc.ui.ComponentCellEditor;
import com.uvc.ui.DateChooser;
import com.uvc.ui.ListComboModel;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.Slider;
import com.uvc.ui.icons.IconLoader;
import com.uvc.gui.cell.CellStyle;
import com.uvc.ui.table.CellValue;
import com.uvc.ui.table.ColumnInfo;
import com.uvc.ui.cells.TaskListCell;
import com.uvc.ui.table.TaskListRenderer;
import com.uvc.ui.tree.FolderNode;
import com.uvc.ui.tree.SortPriority;
import com.uvc.ui.tree.TreeCell;
import com.uvc.ui.tree.TreeTableModel;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.TimeSpan;
import common.ColorIcon;
import common.items.TaskItem;
import locale.LocaleResources;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

class TaskTableModel extends TreeTableModel
{
	private final TaskPanel viewContext;
	/**
	 * Supplies the task list, filters, selected folders, users and icons, and receives every edit
	 * made in setValueAt.
	 */
	private final TaskModule taskData;
	private final AbstractApplication application;

	/**
	 * These editor components are null until setup runs; setValueAt reads their current selection,
	 * not the value it is passed, so setup must run before any edit reaches the model.
	 */
	private ComboBox categoryCombo;
	private ComboBox priorityCombo;
	private ComboBox statusCombo;
	private Slider percentSlider;
	/**
	 * Shared by the start and due date columns, so both date edits read the same chooser state.
	 */
	DateChooser dateChooser;

	/**
	 * When true, or when AppFrame.numericValues is set, the work columns show raw integers instead
	 * of TaskItem.formatWork text.
	 */
	boolean numericDisplay = false;

	/**
	 * The position in this array is the column index used by the constructor, setup, columnClass,
	 * isEditable, getValueAt and setValueAt; reordering entries means updating every index in
	 * those methods.
	 */
	final ColumnInfo[] columns =
		{
			new ColumnInfo("Resources/LocaleInfo", "", 35, false, 0, true, null, "Completed", "Completed", "Completed", -1),
			new ColumnInfo("Resources/Task/LocaleInfo", "Subject", 200, 10, true),
			new ColumnInfo("Resources/MainPackage/LocaleInfo", "Priority", 10, 10, true),
			new ColumnInfo("Resources/Task/LocaleInfo", "Start_Date", 50, 10, false),
			new ColumnInfo("Resources/Task/LocaleInfo", "Due_Date", 25, 10, true),
			new ColumnInfo("Resources/MainPackage/LocaleInfo", "", 50, true, 10, true, null, "Categories", "Categories", "Categories", -1),
			new ColumnInfo("Resources/MainPackage/LocaleInfo", "Linked_Contacts", 25, 10, false),
			new ColumnInfo("Resources/Task/LocaleInfo", "Task_Recipients", 25, 10, false),
			new ColumnInfo("Resources/MainPackage/LocaleInfo", "Status", 25, 10, true),
			new ColumnInfo("Resources/Task/LocaleInfo", "%_Complete", 25, 10, false),
			new ColumnInfo("Resources/Task/LocaleInfo", "Completed_Date", 25, 10, false),
			new ColumnInfo("Resources/MainPackage/LocaleInfo", "Last_Modified", 50, 10, false),
			new ColumnInfo("Resources/Task/LocaleInfo", "", 25, false, 0, false, null, "Alert", "Alert", "Alert", -1),
			new ColumnInfo("Resources/MainPackage/LocaleInfo", "", 25, false, 0, true, null, "File_Attachments", "File_Attachments", "Attachments", 1),
			new ColumnInfo("Resources/Task/LocaleInfo", "Total_Work", 25, 10, false),
			new ColumnInfo("Resources/Task/LocaleInfo", "Actual_Work", 25, 10, false),
			new ColumnInfo("Resources/Task/LocaleInfo", "DaysOverdue", 25, 10, false),
			new ColumnInfo("Resources/Task/LocaleInfo", "DaysOutstanding", 25, 10, false),
			new ColumnInfo("Resources/LocaleInfo", "Owner_Name", 25, 10, false)
		};

	/**
	 * Counts only tasks that passed both filters in the last buildRows call, once per task even
	 * when it appears in several groups.
	 */
	private int taskCount = 0;

	/**
	 * Used at full strength for completed tasks, and in faded form for the selected completion
	 * cell.
	 */
	CheckIcon progressBar;
	private final CellValue progressCell;
	protected CellValue groupCell;

	/**
	 * These cell values are single shared instances returned for many rows, so callers must not
	 * modify them.
	 */
	private final CellValue emptyCell;
	private final CellValue alarmCell;
	private final CellValue attachmentCell;

	/**
	 * Editor component for the completion column; setValueAt ignores its value and toggles the
	 * task's status instead.
	 */
	private final JCheckBox completedCheckBox = new JCheckBox();

	/**
	 * Together with selectedColumn, marks the cell that getValueAt shows with the faded progress
	 * icon; -1 means no column is selected.
	 */
	TaskNode selectedRow = null;
	int selectedColumn = -1;

	/**
	 * The tree starts with an empty root folder; rows are produced later by buildRows, and cell
	 * editors are only attached by setup.
	 */
	TaskTableModel(TaskModule taskData, TaskPanel viewContext, AbstractApplication application)
	{
		super(new FolderNode("Root", null));

		this.viewContext = viewContext;
		this.taskData = taskData;
		this.application = application;

		progressBar = new CheckIcon(false);
		progressBar.setColor(new Color(0x40c040));
		progressBar.setIconSize(16);

		// Header icons are assigned by array index, for the completion, categories, alert and
		// attachment columns.
		columns[0].icon = new ImageIcon(PopupUtils.getCheckImage(true));
		columns[5].icon = new ColorIcon(new Color(0xCCCC00), 14);
		columns[12].icon = new ImageIcon(getClass().getResource("/Icons/alarm.gif"));
		columns[13].icon = IconLoader.getIcon("Attached", true);

		// The last argument of each shared cell value differs, 0 for the empty and faded cells and
		// 1 for the icon cells.
		emptyCell = new CellValue("", null, 0);
		alarmCell = new CellValue("", new CellStyle(null, columns[12].icon), 1);
		attachmentCell = new CellValue("", new CellStyle(null, columns[13].icon), 1);
		groupCell = new CellValue("", new CellStyle(null, progressBar), 1);
		progressCell = new CellValue("", new CellStyle(null, AppFrame.createFadedIcon(progressBar)), 0);
	}

	/**
	 * Creates and wires all cell editors; the owner frame is needed only by the date chooser.
	 */
	void setup(AppFrame owner)
	{
		this.categoryCombo = new ComboBox();
		this.priorityCombo = new ComboBox();
		this.statusCombo = new ComboBox();
		this.percentSlider = new Slider();

		this.categoryCombo.setRenderer(new TaskListRenderer(true, false));
		this.categoryCombo.setPopupWidth(350);

		this.percentSlider.setOrientation(0);
		this.percentSlider.setShowValue(true);
		this.percentSlider.setOpaque(false);

		DefaultCellEditor checkEditor = new DefaultCellEditor(completedCheckBox);
		columns[0].editor = checkEditor;

		// The visible row count equals the number of localized priority names, so every priority
		// shows without scrolling.
		ListComboModel priorityModel = new ListComboModel(LocaleResources.getStringArray("TaskPriorityText"), true);
		priorityCombo.setMaximumRowCount(LocaleResources.getStringArray("TaskPriorityText").length);
		priorityCombo.setModel(priorityModel);

		ListComboModel statusModel = new ListComboModel(LocaleResources.getStringArray("TaskStatusText"), true);
		statusCombo.setModel(statusModel);

		DefaultCellEditor priorityEditor = new DefaultCellEditor(priorityCombo);
		columns[2].editor = priorityEditor;

		DefaultCellEditor categoryEditor = new DefaultCellEditor(categoryCombo);
		columns[5].editor = categoryEditor;

		DefaultCellEditor statusEditor = new DefaultCellEditor(statusCombo);
		columns[8].editor = statusEditor;

		ComponentCellEditor percentEditor = new ComponentCellEditor(percentSlider, false, true);
		columns[9].editor = percentEditor;

		dateChooser = new DateChooser(owner);
		dateChooser.setClearable(true);

		// One editor instance serves both date columns, so both share the clearable chooser.
		ComponentCellEditor dateEditor = new ComponentCellEditor(dateChooser, true, true);
		columns[3].editor = dateEditor;
		columns[4].editor = dateEditor;
	}

	public int columnCount()
	{
		return columns.length;
	}

	public String columnName(int column)
	{
		return columns[column].toString();
	}

	/**
	 * Column 9 reports Float to match the Float that getValueAt returns for percent complete;
	 * column 1 carries the tree label; any other index, including custom columns, reports
	 * CellValue.
	 */
	public Class columnClass(int column)
	{
		switch (column)
		{
			case 1:
			{
				return TreeCell.class;
			}

			case 9:
			{
				return Float.class;
			}

			default:
			{
				return CellValue.class;
			}
		}
	}

	/**
	 * Builds the node path from the root down to obj by recursing up the parent chain, with depth
	 * counting the nodes already seen below; the array is allocated only when the chain reaches
	 * null. For example, a task under a folder under the root gives calls with depth 1, 2 and 3,
	 * an array of length 3, and the root, folder and task are stored at indexes 0, 1 and 2.
	 */
	public Object[] getPathToRoot(Object obj, int depth)
	{
		Object[] retNodes;

		// Reaching null with depth 0 means obj itself was null, so there is no path and null is
		// returned.
		if (obj == null)
		{
			if (depth == 0)
			{
				return null;
			}
			else
			{
				retNodes = new Object[depth];
			}
		}
		else
		{
			Object parent;
			// Incremented before recursing, so each frame writes its node at length minus its own
			// depth as the recursion unwinds.
			depth++;

			if (obj instanceof TaskNode)
			{
				parent = ((TaskNode) obj).getParentFolder();
			}
			else
			{
				parent = ((FolderNode) obj).getParentNode();
			}

			retNodes = getPathToRoot(parent, depth);
			retNodes[retNodes.length - depth] = obj;
		}

		return retNodes;
	}

	public FolderNode getRootNode()
	{
		return (FolderNode) getRoot();
	}

	/**
	 * Depth-first search through the folders below parent, returning the first task row whose item
	 * id matches, or null when none does.
	 */
	TaskNode findRowForTask(TaskItem objItem, FolderNode parent)
	{
		for (Object obj : parent.getChildren())
		{
			if (obj instanceof FolderNode)
			{
				TaskNode row = findRowForTask(objItem, (FolderNode) obj);

				if (row != null)
				{
					return row;
				}
			}
			else
			{
				// A null item matches the row whose id is 0, which is the quick-add row created by
				// buildRows.
				if (((objItem == null) && (((TaskNode) obj).item.getId() == 0)) ||
					((objItem != null) && (((TaskNode) obj).item.getId() == objItem.getId())))
				{
					return (TaskNode) obj;
				}
			}
		}

		return null;
	}

	/**
	 * Linear search of the rows already built for a group with the same key, creating and
	 * appending a new group under the root when none matches. The comparable value is used only
	 * when the group is created, so a group keeps the value of the first task that created it.
	 */
	private NamedFolderNode findOrAddGroup(ArrayList list, String code, String name, @SuppressWarnings("rawtypes") Comparable value)
	{
		for (Object obj : list)
		{
			if (!(obj instanceof NamedFolderNode))
			{
				continue;
			}

			// Without a key, groups match by display name, so two grouping values that format to
			// the same text share one group.
			if ((code == null) || (code.length() == 0))
			{
				if (obj.toString().equals(name))
				{
					return (NamedFolderNode) obj;
				}
			}
			else
			{
				if (((NamedFolderNode) obj).label.equals(code))
				{
					return (NamedFolderNode) obj;
				}
			}
		}

		NamedFolderNode group = new NamedFolderNode(this,
														code,
														name,
														value,
														getRootNode());

		list.add(group);

		return group;
	}

	int getTaskCount()
	{
		return taskCount;
	}

	/**
	 * Picks background and text colors for a row: the first selected folder that holds the task
	 * takes precedence, and the task's user fills in whichever color is still missing. Background
	 * colors from both sources pass through PopupUtils.adjustColor with 192.
	 */
	private void applyColors(GroupFolderData[] folders, UserInfoData[] users, TaskNode row)
	{
		Color textColor = null;
		Color color = null;

		for (GroupFolderData folder : folders)
		{
			if (row.item.isInFolder(folder))
			{
				textColor = folder.getTextColor();
				color = folder.getColor();

				if (color != null)
				{
					color = PopupUtils.adjustColor(color, 192);
				}

				break;
			}
		}

		// The user lookup runs only when a color is still missing and never overwrites a color
		// already taken from a folder.
		if ((color == null) || (textColor == null))
		{
			for (UserInfoData user : users)
			{
				if (user.getUserCode() == row.item.getUserCode())
				{
					if (textColor == null)
					{
						textColor = user.getTextColor();
					}

					if (color == null)
					{
						color = user.getColor();

						if (color != null)
						{
							color = PopupUtils.adjustColor(color, 192);
						}
					}

					break;
				}
			}
		}

		// Called even when both colors are null, so the row still gets its style and icons.
		row.updateStyle(taskData.taskIcons, color, textColor);
	}

	/**
	 * Rebuilds the whole list of top-level rows; group folders hold their task rows as children.
	 * The grouping mode comes from taskData.getGroupByIndex, not from the argument.
	 */
	ArrayList buildRows(int groupBy)
	{
		// Reset here so getTaskCount reflects only this build.
		taskCount = 0;

		ArrayList rows = new ArrayList();
		TaskNode row;
		TaskItem objItem;

		// Users who can write get a quick-add row first, with id 0, the current user's code and
		// the quick task text as its subject; with no selected folders it is the only row
		// returned.
		if (taskData.isCurrentUserReadOnly() == false)
		{
			objItem = new TaskItem(0, taskData.getCurrentUser().getUserCode(), taskData.getCurrentUser().getAccessType(), 0, 0);
			objItem.subject = viewContext.getQuickTaskText();

			row = new TaskNode(objItem, getRootNode());
			row.updateStyle(taskData.taskIcons, null, null);

			rows.add(row);
		}

		GroupFolderData[] folders = taskData.getSelectedFolders();
		UserInfoData[] users = taskData.getUserInfos();

		// We use the start of today as the threshold when filtering tasks
		Calendar today = Calendar.getInstance();
		// Midnight at the start of today, used as the date threshold for matchesFilter.
		Date todaysDate = new GregorianCalendar(today.get(Calendar.YEAR),
			today.get(Calendar.MONTH),
			today.get(Calendar.DATE)).getTime();

		CellStyle defaultStyle = new CellStyle(null, null, null, null, true, true);
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

		// With no selected folders, no task rows are built at all.
		if (folders != null)
		{
			ArrayList userTasks = taskData.getTaskList();

			// Let the module item handlers populate the task list
			ModuleUtils.populateModuleDataVector(userTasks,
				ApplicationInterface.ModuleType.TASK,
				application.getModuleItemHandlers(5),
				null,
				taskData);

			NamedFolderNode group;
			GroupFolderData folder;
			String[] keys;
			Comparable[] compValues;
			String[] values;
			boolean isUnassigned;

			for (Object taskObj : userTasks)
			{
				TaskItem taskItem = (TaskItem) taskObj;
				// Tasks are first filtered by the view mode against midnight today.
				boolean filtered = !taskItem.matchesFilter(taskData.getViewMode(), todaysDate);

				// Check if the item has been filtered because of the current view mode settings
				if (filtered == true)
				{
					continue;
				}

				// Check if the item has been filtered based on the current search criteria
				filtered = taskData.isDataFound(ApplicationInterface.ModuleType.TASK, taskItem);

				// isDataFound returning false means the task does not match the current search, so
				// it is skipped and not counted.
				if (filtered == false)
				{
					continue;
				}

				taskCount++;

				// Grouping
				keys = null;
				folder = null;
				compValues = null;
				values = null;
				isUnassigned = false;

				// Each grouping mode fills values with one or more group names, and optionally
				// keys and sort values of the same length; leaving values null puts the task at
				// the top level.
				if ((taskData.getGroupByIndex() == 1) &&
					(taskItem.getCategories() != null) &&
					(taskItem.getCategories().length() > 0))
				{
					// Semicolons become spaces before splitting on commas, so "Work;Home,Urgent"
					// yields the two groups "Work Home" and "Urgent".
					values = StringUtils.split(StringUtils.replace(taskItem.getCategories(), ";", " "), ',');
				}
				else if (taskData.getGroupByIndex() == 2)
				{
					// Tasks with no linked contact codes go into a single "N/A" group that is
					// marked unassigned.
					if ((taskItem.getContactCodes() == null) || (taskItem.getContactCodes().length() <= 0))
					{
						isUnassigned = true;
						values = new String[1];
						values[0] = LocaleUtils.getText("N/A");
					}
					else
					{
						values = StringUtils.split(taskItem.getContactNames(), ';');
					}
				}
				else if (taskData.getGroupByIndex() == 3)
				{
					// The key and sort value are the numeric task type; types 0, 1 and 5 have
					// their own names, and every other type shares the project task group name.
					keys = new String[1];
					keys[0] = Integer.toString(taskItem.taskType);
					compValues = new Comparable[1];
					compValues[0] = (int) taskItem.taskType;

					switch (taskItem.taskType)
					{
						case 0:
						{
							values = new String[1];
							values[0] = LocaleUtils.getString("Resources/Task/LocaleInfo", "Short_Term");
							break;
						}

						case 1:
						{
							values = new String[1];
							values[0] = LocaleUtils.getString("Resources/Task/LocaleInfo", "Long_Term");
							break;
						}

						case 5:
						{
							values = new String[1];
							values[0] = LocaleUtils.getString("Resources/Task/LocaleInfo", "Project_Task");
							break;
						}

						default:
						{
							values = new String[1];
							values[0] = LocaleUtils.getString("Resources/Task/LocaleInfo", "Project_Task_Group");
							break;
						}
					}
				}
				else if (taskData.getGroupByIndex() == 4)
				{
					if (taskItem.getRecipients().length() > 0)
					{
						values = StringUtils.split(taskItem.getRecipients(), ';');
					}
					else
					{
						isUnassigned = true;
						values = new String[1];
						values[0] = LocaleUtils.getText("N/A");
					}
				}
				else if (taskData.getGroupByIndex() == 5)
				{
					// A task whose user code differs from its owner code is looked up as an
					// assigned task, whatever its table reference says.
					GroupFolderData.RecordType type = ModuleUtils.getRecordTypeFromTableRef(taskItem.getTableRef());

					if (taskItem.getUserCode() != taskItem.getOwnerCode())
					{
						type = GroupFolderData.RecordType.ASSIGNEDTASK;
					}

					folder = taskData.findFolder(taskData.getSelectedFolders(), taskItem.getFolderCode(), taskItem.getUserCode(), type);

					// When no selected folder matches, values stays null and the task is listed
					// ungrouped.
					if (folder != null)
					{
						keys = new String[1];
						keys[0] = taskItem.getUserCode() + "_" + taskItem.getFolderCode() + "_" + type;
						values = new String[1];
						values[0] = folder.toString();
					}
				}
				else if (taskData.getGroupByIndex() == 6)
				{
					keys = new String[1];
					keys[0] = Integer.toString(taskItem.priority);
					compValues = new Comparable[1];
					compValues[0] = (int) taskItem.priority;

					// Priorities beyond the localized names fall back to the name at index 1, but
					// keep their own key, so they form a separate group with that name.
					if (taskItem.priority < LocaleResources.getStringArray("TaskPriorityText").length)
					{
						values = new String[1];
						values[0] = LocaleResources.getStringArray("TaskPriorityText")[taskItem.priority];
					}
					else
					{
						values = new String[1];
						values[0] = LocaleResources.getStringArray("TaskPriorityText")[1];
					}
				}
				else if (taskData.getGroupByIndex() == 7)
				{
					keys = new String[1];
					keys[0] = Integer.toString(taskItem.status);
					compValues = new Comparable[1];
					compValues[0] = (int) taskItem.status;

					// Out-of-range statuses fall back to the name at index 0, keyed by their own
					// status value.
					if (taskItem.status < LocaleResources.getStringArray("TaskStatusText").length)
					{
						values = new String[1];
						values[0] = LocaleResources.getStringArray("TaskStatusText")[taskItem.status];
					}
					else
					{
						values = new String[1];
						values[0] = LocaleResources.getStringArray("TaskStatusText")[0];
					}
				}
				else if (taskData.getGroupByIndex() == 8)
				{
					// Date groups have no keys, so tasks are merged by the relative label from
					// formatDueDate, and the group sorts by the date of the first task placed in
					// it.
					if (taskItem.getStartDate() != null)
					{
						values = new String[1];
						values[0] = formatDueDate(taskItem.getStartDate(), false, monthFormat);
						compValues = new Comparable[1];
						compValues[0] = (Date) taskItem.getStartDate();
					}
					else
					{
						isUnassigned = true;
						values = new String[1];
						values[0] = LocaleUtils.getText("N/A");
					}
				}
				else if (taskData.getGroupByIndex() == 9)
				{
					if (taskItem.getDueDate() != null)
					{
						values = new String[1];
						// Completed tasks, status 1, are never labelled overdue.
						values[0] = formatDueDate(taskItem.getDueDate(), (taskItem.status != 1), monthFormat);
						compValues = new Comparable[1];
						compValues[0] = (Date) taskItem.getDueDate();
					}
					else
					{
						isUnassigned = true;
						values = new String[1];
						values[0] = LocaleUtils.getString("Resources/Task/LocaleInfo", "No_due_date");
					}
				}
				else if (taskData.getGroupByIndex() == 10)
				{
					if (taskItem.getCompletedDate() != null)
					{
						values = new String[1];
						values[0] = formatDueDate(taskItem.getCompletedDate(), false, monthFormat);
						compValues = new Comparable[1];
						compValues[0] = (Date) taskItem.getCompletedDate();
					}
					else
					{
						isUnassigned = true;
						values = new String[1];
						values[0] = LocaleUtils.getText("N/A");
					}
				}

				if (values != null)
				{
					// A task with several grouping values gets a separate row object in each of
					// those groups.
					for (int i = 0; i < values.length; i++)
					{
						group = findOrAddGroup(rows,
							(keys == null ? null : keys[i]),
							values[i],
							(compValues == null ? null : compValues[i]));

						// Unassigned groups are marked selected, which getSortValue uses to keep
						// them last.
						if (isUnassigned == true)
						{
							group.selected = true;
						}

						row = new TaskNode(taskItem, group);
						applyColors(folders, users, row);

						// A group's style is set only by the first task added to it; the category
						// and folder modes give it an icon, and other modes share one default
						// style.
						if (group.style == null)
						{
							if (taskData.getGroupByIndex() == 1)
							{
								group.style = new CellStyle(null, null,
									CategoryData.getIcon(CategoryData.getCategoriesFromString(taskData.getCategories(), group.toString(), true), 60),
									null, true, true);
							}
							else if ((taskData.getGroupByIndex() == 5) && (folder != null))
							{
								group.style = new CellStyle(null, null, folder.getIcon(), null, true, true);
							}
							else
							{
								group.style = defaultStyle;
							}
						}

						group.getChildren().add(row);
					}
				}
				else
				{
					// Ungrouped tasks are added directly at the top level.
					row = new TaskNode(taskItem, getRootNode());
					applyColors(folders, users, row);

					rows.add(row);
				}
			}
		}

		return rows;
	}

	/**
	 * Turns a date into a relative group label by testing in order: today; overdue, only when
	 * isDue and the date lies before now; yesterday; tomorrow; this week; next week; any later
	 * date; and finally the month and year for earlier dates.
	 */
	private String formatDueDate(Date date, boolean isDue, DateFormat monthFormat)
	{
		// Set time to zero for date comparisons
		Calendar dueDate = Calendar.getInstance();
		dueDate.setTime(date);
		// Milliseconds are not cleared, but same-day tests compare days, and the before and after
		// checks only need the day, not the time.
		dueDate.set(Calendar.HOUR_OF_DAY, 0);
		dueDate.set(Calendar.MINUTE, 0);
		dueDate.set(Calendar.SECOND, 0);

		// The current moment, not midnight, so a due date earlier today is caught by the today
		// test before the overdue test runs.
		Calendar until = Calendar.getInstance();

		if (DateUtils.isSameDay(dueDate, until) == true)
		{
			return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Today");
		}
		else if ((isDue == true) && (dueDate.before(until) == true))
		{
			return LocaleUtils.getString("Resources/Task/LocaleInfo", "Overdue_tasks");
		}
		else
		{
			// Check tomorrow and yesterday
			Calendar tomorrow = (Calendar) until.clone();
			Calendar yesterday = (Calendar) until.clone();
			yesterday.add(Calendar.DATE, -1);
			tomorrow.add(Calendar.DATE, 1);

			if (DateUtils.isSameDay(dueDate, yesterday) == true)
			{
				return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Yesterday");
			}
			else if (DateUtils.isSameDay(dueDate, tomorrow) == true)
			{
				return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Tomorrow");
			}
			else
			{
				// Same week
				if ((until.get(Calendar.YEAR) == dueDate.get(Calendar.YEAR)) &&
					(until.get(Calendar.WEEK_OF_YEAR) == dueDate.get(Calendar.WEEK_OF_YEAR)))
				{
					return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "This_Week");
				}
				else if ((until.get(Calendar.YEAR) == dueDate.get(Calendar.YEAR)) &&
					(until.get(Calendar.WEEK_OF_YEAR) + 1 == dueDate.get(Calendar.WEEK_OF_YEAR)))
				{
					// This requires the same year and the next week number, so a date in the first
					// week of the next year does not match here and is labelled later than next
					// week instead.
					return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Next_Week");
				}
				else if (dueDate.after(until) == true)
				{
					return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "LaterThanNextWeek");
				}
				else
				{
					// Reached only for past dates that are not today, yesterday or this week, and,
					// for due dates, only for completed tasks.
					return monthFormat.format(date);
				}
			}
		}
	}

	/**
	 * Only the completion column can toggle, and only for rows where isEditable allows it.
	 */
	public boolean isToggleable(Object node, int column)
	{
		if ((isEditable(node, column) == true) && (column == 0))
		{
			return true;
		}

		return false;
	}

	/**
	 * Folder rows are never editable. The quick-add row allows only its subject, and only for
	 * users who can write. Other tasks allow columns 0 to 5, 8 and 9 when the task is still open
	 * and the user owns it or flag bit 0x10 is set; otherwise only completion, status and percent
	 * can be edited on open tasks.
	 */
	public boolean isEditable(Object node, int column)
	{
		if (node instanceof TaskNode)
		{
			TaskItem taskItem = ((TaskNode) node).item;

			if ((column == 1) && (taskItem.getId() == 0) && (taskData.isCurrentUserReadOnly() == false))
			{
				return true;
			}

			if (((column <= 5) || (column == 8) || (column == 9)) && (taskItem.getId() != 0))
			{
				// Check if it is our own open task or an open task shared with us
				if (((taskItem.getUserCode() == taskItem.getOwnerCode()) || ((taskItem.flags & 0x10) > 0)) &&
					(taskItem.isClosed() == false))
				{
					return true;
				}

				// Completion, status and percentage of open tasks
				if (((column == 0) || (column == 8) || (column == 9)) && (taskItem.isClosed() == false))
				{
					return true;
				}
			}

			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Builds the cell value for one column of a row; folder rows only supply themselves for the
	 * tree column, and indexes past the fixed columns are resolved as custom fields by the table
	 * header.
	 */
	public Object getValueAt(Object obj, int columnIndex)
	{
		if (obj == null)
		{
			return null;
		}
		else if (obj instanceof FolderNode)
		{
			if (columnIndex == 1)
			{
				return (FolderNode) obj;
			}

			return null;
		}

		TaskNode row = (TaskNode) obj;

		// Only display subject for "add task" row
		if ((row.item.getId() == 0) && (columnIndex > 1))
		{
			// Every column after the subject on the quick-add row is a blank cell that still
			// carries the row style.
			return new CellValue("", row.nodeStyle, null);
		}

		if (columnIndex >= columns.length)
		{
			return viewContext.tableHeader.getCustomValue(columnIndex, row.item, row.item.getCustomFields(), row.nodeStyle);
		}

		switch (columnIndex)
		{
			case 0:
			{
				// Completed tasks show the full check icon, the selected cell shows the faded
				// icon, and the quick-add row shows nothing.
				if (row.item.getId() == 0)
				{
					return null;
				}
				else if (row.item.status == 1)
				{
					return groupCell;
				}
				else if ((selectedRow == row) && (selectedColumn == columnIndex))
				{
					return progressCell;
				}

				return emptyCell;
			}

			case 1:
			{
				return row.label;
			}

			case 2:
			{
				// The style is copied so that setting the priority icon does not change the row's
				// shared style.
				CellStyle style = new CellStyle(row.nodeStyle);
				CellValue cell;

				if (row.item.priority < LocaleResources.getStringArray("TaskPriorityText").length)
				{
					cell = new CellValue(LocaleResources.getStringArray("TaskPriorityText")[row.item.priority], style, (int) row.item.priority);
				}
				else
				{
					cell = new CellValue(LocaleResources.getStringArray("TaskPriorityText")[1], style, (int) row.item.priority);
				}

				style.icon = (Icon) taskData.taskIcons.get("PriorityIcon" + row.item.priority);

				return cell;
			}

			case 3:
			{
				// Repeating tasks get a copied style with repeat icons; other rows reuse the row
				// style directly.
				CellStyle style = row.nodeStyle;

				if (row.item.repeat > 0)
				{
					style = new CellStyle(row.nodeStyle);
					style.printIcon = (Icon) taskData.taskIcons.get("PrintRepeatIcon");
					style.icon = (Icon) taskData.taskIcons.get("RepeatIcon");
				}

				return row.createNode(row.item.getStartDate(), style);
			}

			case 4:
			{
				CellStyle style = row.nodeStyle;

				// The alert icon is shown in the due date cell only while header option 9 is off.
				if ((row.item.alert > 0) && (viewContext.tableHeader.isOptionEnabled(9) == false))
				{
					style = new CellStyle(row.nodeStyle);
					style.icon = (Icon) taskData.taskIcons.get("AlertIcon");
				}

				return row.createNode(row.item.getDueDate(), style);
			}

			case 5:
			{
				// The categories text is shown as stored, and the icon is added only when there
				// are categories.
				CellValue cell = new CellValue(row.item.getCategories(), row.nodeStyle, null);

				if ((row.item.getCategories() != null) && (row.item.getCategories().length() > 0))
				{
					cell.style = new CellStyle(row.nodeStyle);
					cell.style.icon = CategoryData.getIcon(CategoryData.getCategoriesFromString(taskData.getCategories(), row.item.getCategories(), false),
						60);
				}

				return cell;
			}

			case 6:
			{
				return new CellValue(row.item.getContactNames(), row.nodeStyle, null);
			}

			case 7:
			{
				return new CellValue(row.item.getRecipients(), row.nodeStyle, null);
			}

			case 8:
			{
				CellValue cell;

				if (row.item.status < LocaleResources.getStringArray("TaskStatusText").length)
				{
					cell = new CellValue(LocaleResources.getStringArray("TaskStatusText")[row.item.status], row.nodeStyle, (int) row.item.status);
				}
				else
				{
					cell = new CellValue(LocaleResources.getStringArray("TaskStatusText")[0], row.nodeStyle, (int) row.item.status);
				}

				return cell;
			}

			case 9:
			{
				// Returns a Float to match columnClass, with no value for the quick-add row.
				return (row.item.getId() == 0 ? null : new Float(row.item.getPercentComplete()));
			}

			case 10:
			{
				return row.createNode(row.item.getCompletedDate(), row.nodeStyle);
			}

			case 11:
			{
				return row.createNode(row.item.getLastModified(), row.nodeStyle);
			}

			case 12:
			{
				if (row.item.alert > 0)
				{
					return alarmCell;
				}

				return emptyCell;
			}

			case 13:
			{
				if (row.item.hasAttachments() == true)
				{
					return attachmentCell;
				}

				return emptyCell;
			}

			case 14:
			{
				// The sort value is the raw work number in both display forms.
				if ((numericDisplay == true) || AppFrame.numericValues)
				{
					return new CellValue(Integer.toString(row.item.totalWork), row.nodeStyle, row.item.totalWork);
				}

				return new CellValue(TaskItem.formatWork(row.item.totalWork), row.nodeStyle, row.item.totalWork);
			}

			case 15:
			{
				if ((numericDisplay == true) || AppFrame.numericValues)
				{
					return new CellValue(Integer.toString(row.item.actualWork), row.nodeStyle, row.item.actualWork);
				}

				return new CellValue(TaskItem.formatWork(row.item.actualWork), row.nodeStyle, row.item.actualWork);
			}

			case 16:
			{
				// Days overdue stays 0 unless the due date is before now; a completed task counts
				// days from the due date to its completion date, and 0 if it was completed on time
				// or has no completion date.
				int days = 0;

				if ((row.item.getDueDate() != null) &&
					(row.item.getDueDate().before(Calendar.getInstance().getTime()) == true))
				{
					Calendar start = Calendar.getInstance();
					start.setTime(row.item.getDueDate());

					// Days from the due date until completion, or until now
					if (row.item.status == 1)
					{
						Date cDate = row.item.getCompletedDate();

						if ((cDate != null) && (cDate.after(row.item.getDueDate()) == true))
						{
							Calendar cEnd = Calendar.getInstance();
							cEnd.setTime(cDate);
							days = TimeSpan.daysBetween(start, cEnd);
						}
					}
					else
					{
						days = TimeSpan.daysBetween(start, Calendar.getInstance());
					}
				}

				return new CellValue(Integer.toString(days), row.nodeStyle, days);
			}

			case 17:
			{
				int days = 0;

				if ((row.item.getStartDate() != null) &&
					(row.item.getStartDate().before(Calendar.getInstance().getTime()) == true))
				{
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();

					start.setTime(row.item.getStartDate());

					// Days from the start date until completion, or until now
					if ((row.item.status == 1) && (row.item.getCompletedDate() != null))
					{
						end.setTime(row.item.getCompletedDate());
					}

					// One is added so the start day itself counts; if daysBetween gives 1 for a
					// task started yesterday, the cell shows 2.
					days = 1 + TimeSpan.daysBetween(start, end);
				}

				return new CellValue(Integer.toString(days), row.nodeStyle, days);
			}

			case 18:
			{
				String owner = "";

				// Linear scan of the users; the owner name stays empty when no user matches the
				// owner code.
				for (UserInfoData pers : (List<UserInfoData>) taskData.getUsers())
				{
					if (pers.getUserCode() == row.item.getOwnerCode())
					{
						owner = pers.getFullName();

						break;
					}
				}

				return new CellValue(owner, row.nodeStyle, owner);
			}

			default:
			{
				return "";
			}
		}
	}

	/**
	 * Sends one edit to the task module. Folder and null rows are ignored, and columns without a
	 * case do nothing. Most columns read the editor components built in setup rather than value,
	 * and most skip the call when nothing changed.
	 */
	public void setValueAt(Object value, Object obj, int columnIndex)
	{
		if (obj instanceof FolderNode)
		{
			return;
		}
		else if (obj == null)
		{
			return;
		}

		TaskNode row = (TaskNode) obj;

		switch (columnIndex)
		{
			case 0:
			{
				if (row.item.getId() == 0)
				{
					return;
				}

				// Toggle completed state
				String argument = (row.item.status != 1 ? "1" : "0");
				// The value is ignored: the new status is derived from the current one, so a
				// completed task goes to "0" and any other status to "1", using the same action
				// code as the status column.
				taskData.handleItemsWithText(new TaskItem[] {row.item},
												argument,
												11,
												viewContext);
				break;
			}

			case 1:
			{
				// Empty text or text equal to the current label does nothing.
				String str = value.toString();

				if ((str.length() == 0) || (str.equals(row.label.text) == true))
				{
					return;
				}

				if (row.item.getId() == 0)
				{
					row.label.text = str;
					row.label.displayText = str;
					row.item.subject = str;

					// A new task is placed in the owner's selected folder when one exists and is
					// writable, and otherwise keeps folder code 0.
					row.item.folderCode = 0;

					GroupFolderData folder = taskData.findSelectedFolder(row.item.getOwnerCode());

					if ((folder != null) && (folder.isReadOnly() == false))
					{
						row.item.folderCode = folder.getFolderCode();
						row.item.typeCode = 2;
					}
				}

				taskData.handleItemsWithText(new TaskItem[] {row.item},
												str,
												10,
												viewContext);
				break;
			}

			case 2:
			{
				// The combo index is the priority value itself, matching the index used when the
				// combo is filled with the priority names.
				int priority = priorityCombo.getSelectedIndex();

				if (priority == (int) row.item.priority)
				{
					return;
				}

				taskData.handleItemsWithText(new TaskItem[] {row.item},
												Integer.toString(priority),
												12,
												viewContext);
				break;
			}

			case 3:
			{
				// A cleared chooser returns null and leaves the date unchanged; otherwise the date
				// is set directly on the item, and item handlers are told the old date.
				Calendar chooserValue = dateChooser.getCalendar();

				if ((chooserValue != null) && (chooserValue.getTime().equals(row.item.getStartDate()) == false))
				{
					Date oldDate = row.item.getStartDate();
					row.item.setStartDate(chooserValue.getTime());
					taskData.notifyItemHandlers(new TaskItem[] {row.item}, oldDate, false);
				}

				break;
			}

			case 4:
			{
				Calendar chooserValue = dateChooser.getCalendar();

				if ((chooserValue != null) && (chooserValue.getTime().equals(row.item.getDueDate()) == false))
				{
					Date oldDate = row.item.getDueDate();
					row.item.setDueDate(chooserValue.getTime());
					taskData.notifyItemHandlers(new TaskItem[] {row.item}, oldDate, false);
				}

				break;
			}

			case 5:
			{
				TaskListCell catCell = (TaskListCell) categoryCombo.getSelectedItem();

				if (catCell == null)
				{
					return;
				}

				// The category is added when it was unchecked in the combo and passed as removed
				// when it was checked.
				taskData.applyCategoryType(new TaskItem[] {row.item},
												catCell.toString(),
												(catCell.isChecked() == false));
				break;
			}

			case 8:
			{
				int status = statusCombo.getSelectedIndex();

				if (status == (int) row.item.status)
				{
					return;
				}

				taskData.handleItemsWithText(new TaskItem[] {row.item},
												Integer.toString(status),
												11,
												viewContext);
				break;
			}

			case 9:
			{
				// The slider's integer value is compared with the truncated stored percent, so
				// fractional changes below one do not trigger an update.
				int percent = percentSlider.getValue();

				if (percent == (int) row.item.getPercentComplete())
				{
					return;
				}

				taskData.handleItemsWithText(new TaskItem[] {row.item},
												Integer.toString(percent),
												15,
												viewContext);
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Integer sorting goes straight to the parent class. Otherwise the quick-add row is given a
	 * priority that keeps it at the top in either direction, unassigned groups get the opposite
	 * priority, index -1 sorts tasks by recipients, and other columns sort by their cell value.
	 */
	@Override
	public Object getSortValue(Object value, int index, boolean ascending, boolean integers)
	{
		if (integers == true)
		{
			return super.getSortValue(value, index, ascending, integers);
		}

		// Add task row gets highest priority
		if ((value instanceof TaskNode) && ((TaskNode) value).item.getId() == 0)
		{
			return (ascending ? new SortPriority(1) : new SortPriority(-1));
		}

		// N/A group gets lowest priority
		if ((value instanceof NamedFolderNode) && ((NamedFolderNode) value).selected == true)
		{
			return (ascending ? new SortPriority(-1) : new SortPriority(1));
		}

		if (index == -1)
		{
			return (value instanceof TaskNode ? ((TaskNode) value).item.getRecipients() : 0);
		}

		return getValueAt(value, index);
	}

	/**
	 * Returns false for every argument, including the model itself.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return false;
	}
}
