/*
 * Builds the ticket tree table. loadTickets fetches the tickets for the checked mailboxes through
 * a stored procedure and counts per-queue tallies and per-sender ranks. It then filters the
 * tickets and places a copy of each under group nodes chosen by the panel's group-by setting. The
 * fetched list and the viewType, dates and filterKey it was loaded for persist between calls, so
 * an unforced call with the same values reuses it. getCellValue and getRenderer turn each Booking
 * or group node into the value for one of thirteen columns, and getChildren rebuilds a node's path
 * from the top by walking handlers and parent nodes.
 */
package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.CategoryData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.model.SelectionItem;
import com.uvc.render.CellRenderer;
import com.uvc.ui.table.ColumnSpec;
import com.uvc.ui.table.IconSet;
import com.uvc.ui.table.TextCell;
import com.uvc.ui.treetable.AbstractTreeTableModel;
import com.uvc.ui.treetable.SortKey;
import com.uvc.ui.treetable.TreeColumn;
import com.uvc.ui.treetable.TreeTableNode;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;

import locale.LocaleResources;

/**
 * TableModel - Booking
 */
class TicketTableModel extends AbstractTreeTableModel
{
	private final TicketModulePanel panel;
	private final TicketPanel2 context;
	private final AbstractApplication application;

	/**
	 * Index order fixes what getColumnClass and getCellValue use: 0 From, 1 Rating, 2 Owner_Name,
	 * 3 Assignee, 4 Request_Type, 5 Request_Sub_Type, 6 Ticket_#, 7 Status, 8 Received, 9
	 * Duration, 10 Reply Date, 11 SLA Status, 12 Redirected To.
	 */
	final ColumnSpec[] columns = { new ColumnSpec("Resources/MainPackage/LocaleInfo", "From", 200, 10, true), 
											  new ColumnSpec("Resources/Task/LocaleInfo", "Rating", 25, 0, true), 
											  new ColumnSpec("Resources/LocaleInfo", "Owner_Name", 50, 10, true), 
											  new ColumnSpec(null, "Assignee", 50, 10, false), 
											  new ColumnSpec("Resources/Task/LocaleInfo", "Request_Type", 25, 10, true), 
											  new ColumnSpec("Resources/Task/LocaleInfo", "Request_Sub_Type", 25, 10, true), 
											  new ColumnSpec("Resources/Task/LocaleInfo", "Ticket_#", 25, 10, true), 
											  new ColumnSpec("Resources/MainPackage/LocaleInfo", "Status", 50, 10, true), 
											  new ColumnSpec(null, "Received", 50, 10, true), 
											  new ColumnSpec(null, "Duration", 50, 10, true), 
											  new ColumnSpec(null, "Reply Date", 50, 10, false), 
											  new ColumnSpec(null, "SLA Status", 50, 10, true), 
											  new ColumnSpec(null, "Redirected To", 50, 10, false)  };

	CellRenderer cellRenderer;

	/**
	 * Last ticket list fetched from the server, before filtering; loadTickets reuses it while
	 * viewType, startDate, endDate and filterKey still match.
	 */
	ArrayList cachedRows;
	/**
	 * One Tally per queue from the last fetch; it is emptied when no mailbox is selected and left
	 * unchanged on a cache hit.
	 */
	Tally[] groups = new Tally[0];
	Booking lastSelected = null;
	/**
	 * visibleCount counts the tickets that passed the filters in the last loadTickets, once per
	 * ticket even when it sits in several groups.
	 */
	int selectedIndex = -1, visibleCount = 0;
	private int viewType;
	private Calendar startDate,  endDate;
	/**
	 * The selected mailbox keys joined by ';' for the cached fetch, set to null after a failed
	 * query so that the next compare misses.
	 */
	String filterKey;

	TicketTableModel( TicketModulePanel panel , TicketPanel2 context , AbstractApplication application)
	{
		// Group nodes and ungrouped Bookings built by loadTickets take this root as their parent
		// or handler.
		super(new TreeTableNode("Root", null));

		this.context = context;
		this.panel = panel;
		this.application = application;

		this.cellRenderer = new CellRenderer(false);
		this.cellRenderer.setColor(new Color(64, 192, 64));
		this.cellRenderer.setSize(16);
	}

	public int getColumnCount()
	{
		return this.columns.length;
	}

	public String getColumnName(int column)
	{
		return this.columns[column].toString();
	}

	public Class getColumnClass(int column)
	{
		// Column 0 holds the tree and columns 8 and 10 hold the Received and Reply dates.
		if (column == 0)
			return TreeColumn.class;
		if ((column == 1) || (column == 9) || (column == 11))
			return TextCell.class;
		if ((column == 8) || (column == 10))
			return Date.class;
		else
			return String.class;
	}

	/**
	 * Builds the path from the top down to node by recursing upward first: a Booking steps to its
	 * handler, any other node to its parent node, and depth counts the levels climbed. At the null
	 * above the top, the array is sized to depth, and each level fills slot length - depth on the
	 * way back. Example: Booking b under group G under root R, whose parent is null, reaches depth
	 * 3 at null, then fills R in slot 0, G in slot 1 and b in slot 2. A null node at depth 0
	 * returns null.
	 */
	public Object[] getChildren(Object node, int depth)
	{
		Object[] path;
		if (node != null)
		{
			depth++;
			path = getChildren(node instanceof Booking ? ((Booking) node).getHandler() : ((TreeTableNode) node).getParentNode(), depth);
			path[path.length - depth] = node;
		}
		else
		{
			if (depth == 0)
				return null;
			path = new Object[depth];
		}
		return path;
	}

	public TreeTableNode getRootNode()
	{
		return (TreeTableNode) getRoot();
	}

	/**
	 * Linear search of the top-level rows. With a non-empty key a group matches on groupKey,
	 * otherwise on toString() equal to name, and Booking rows are skipped. Without a match, a new
	 * group under the root is appended, so each key or name gets one group per call.
	 */
	private TicketGroupNode findOrCreateGroup(ArrayList nodes, String key, String name, Comparable sortValue)
	{
		Iterator iterator = nodes.iterator();
		Object node;
		while (iterator.hasNext())
		{
			node = iterator.next();

			if ((node instanceof TicketGroupNode))
				if ((key != null) && (key.length() != 0))
				{
					if (((TicketGroupNode) node).groupKey.equals(key))
						return (TicketGroupNode) node;
				}
				else
				{
					if (node.toString().equals(name))
						return (TicketGroupNode) node;
				}

		}
		node = new TicketGroupNode(this, key, name, sortValue, getRootNode());
		nodes.add(node);
		return (TicketGroupNode) node;
	}

	int getVisibleCount()
	{
		return this.visibleCount;
	}

	/**
	 * Returns the top-level rows: group nodes holding Booking copies, plus plain Bookings for
	 * tickets with no group. With a null or empty mailbox selection, the result is empty and
	 * groups is cleared.
	 */
	ArrayList loadTickets( boolean forceRefresh , int viewType , int slaType , Calendar startDate , Calendar endDate , String ticketNumber , UserInfoData userFilter , int folderCode)
	{
		this.visibleCount = 0;
		ArrayList result = new ArrayList();

		SelectionItem[] selectedItems = this.panel.getSelectedMailboxes();
		IconSet commonIcon = new IconSet(null, null, null, null, true, true);

		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");

		ArrayList tickets = new ArrayList(); // All Tickets
		StringBuilder keys;

		if ((selectedItems != null) && (selectedItems.length > 0))
		{
			// For example, keys A, B and C give "A;B;C", which is both sent as parameter 4 and
			// stored as filterKey.
			keys = new StringBuilder(selectedItems[0].key);
			for (int i = 1; i < selectedItems.length; i++)
			{
				keys.append(';').append(selectedItems[i].key);
			}
			// Cached rows are reused only when nothing that reaches the query has changed. Ticket
			// number and user filters are not part of this check, so they take effect only on a forced
			// refresh or a change to one of the compared values.
			if ((!forceRefresh) && (this.viewType == viewType) && (DateUtils.isSameDay(startDate, this.startDate)) && (DateUtils.isSameDay(endDate, this.endDate)) && (keys.toString().equals(this.filterKey)))
				tickets = this.cachedRows;
			else
			{
				this.viewType = viewType;
				this.startDate = startDate;
				this.endDate = endDate;
				this.filterKey = keys.toString();

				// The cache is pointed at the list before it is filled, so the rows read below
				// become cachedRows directly.
				this.cachedRows = tickets;

				RemoteProcedureInterface procedure = this.application.getGlobalPool().getRemoteProcedure("GV_SelectTickets_800", 9,null);

				procedure.setParamValue(0, (short) 0);
				procedure.setParamValue(1, this.application.getUserPreferenceData().getCompanyCode());
				// startDate and endDate must be non-null here, and ticketNumber below too; the
				// cache check compares dates by day only, so a time change within the same day
				// reuses the cache.
				procedure.setParamValue(2, startDate.getTime(), false);
				procedure.setParamValue(3, endDate.getTime(), false);
				procedure.setParamValue(4, keys.toString());
				// View type 3 is sent as 1, type 1 as -1, and every other type as 0.
				procedure.setParamValue(5, (short) (viewType == 3 ? 1 : viewType == 1 ? -1 : 0));
				procedure.setParamValue(6, folderCode);
				procedure.setParamValue(7, userFilter ==null ? -1 : userFilter.getUserCode());
				// A ticket number that is not numeric is sent as 0, the same as an empty one.
				procedure.setParamValue(8, ticketNumber.length() == 0 ? 0 : NumberUtils.toInt(ticketNumber, 0));
				// A failed query leaves no valid cache: the next load asks the server again.
				if (!procedure.executeQuery(false))
					this.filterKey = null;
				HashMap talliesByTitle = new HashMap();
				HashMap ranksByName = new HashMap();

				// Rows for which readWithFolders returns null are skipped and counted nowhere.
				while (procedure.moveNext())
				{
					Booking booking = Booking.readWithFolders(procedure, this.panel.groupFolders);
					if (booking == null)
						continue;

					ImageIcon icon = (ImageIcon) this.panel.icons.get("TaskIcon");
					// The icon goes into the From cell: no owner name with owner code 0 gets
					// LinkedMessageIcon, anything else gets TaskIcon.
					if ((booking.ownerName.length() == 0) && (booking.ownerCode == 0))
						icon = (ImageIcon) this.panel.icons.get("LinkedMessageIcon");
					booking.holder = new TextCell(booking.sender, new IconSet(null, icon), null);

					tickets.add(booking);

					// All tickets from one sender share a RankEntry whose score ends as that
					// sender's ticket count; assignRanks runs only after every row is counted.
					RankEntry rankEntry = (RankEntry) ranksByName.get(booking.sender);
					if (rankEntry == null)
					{
						rankEntry = new RankEntry(booking.sender);
						ranksByName.put(booking.sender, rankEntry);
					}

					rankEntry.score += 1;
					booking.rank = rankEntry;

					// Tallies are keyed by queue; tickets not flagged 1 add hours up to the
					// current time, so totalHours depends on when the fetch ran.
					Tally tally = (Tally) talliesByTitle.get(booking.queue);
					if (tally == null)
					{
						tally = new Tally(booking.queue);
						talliesByTitle.put(booking.queue, tally);
					}
					tally.size += 1;

					// Closed tickets (flag 1) are timed from start to close; all others are timed
					// from start to the current time.
					if (booking.status == 1) // Counting from Start - Close.
						tally.totalHours += booking.countWorkHours(booking.startDate, booking.closeDate);
					else
						tally.totalHours += booking.countWorkHours(booking.startDate, new Date()); // Counting from Start - Now

					if (booking.status == 1)// closed
						tally.closedCount += 1;
					else
					{
						if ((booking.ownerName.length() == 0) && (booking.ownerCode == 0))
							tally.unclaimedCount += 1;
						// Priorities 5, 6 and 7 are counted into escalatedCount, and only for
						// tickets that are not flag 1.
						if ((booking.priority == 5) || (booking.priority == 6) || (booking.priority == 7))
							tally.escalatedCount += 1;
						// Bit 0x20 of countD marks pending; for example, 0x21 counts and 0x01 does
						// not.
						if ((booking.countD & 0x20) > 0)
							tally.pendingCount += 1;
					}
					// SLA misses and active tickets are counted for every ticket, closed or not,
					// unlike the counts above.
					if (booking.matchesMode(1))
						tally.slaMissedCount += 1;
					if (booking.active)
						tally.redirectedCount += 1;
				}
				procedure.close();

				RankEntry.assignRanks(ranksByName);

				// groups is replaced only on a fresh fetch, and its order is unspecified because
				// it comes from HashMap values.
				this.groups = ((Tally[]) talliesByTitle.values().toArray(new Tally[talliesByTitle.values().size()]));
			}
		}
		else
		{
			this.groups = new Tally[0];
		}

		// Filtering and grouping run on every call, cached or not, so changes to slaType, the
		// panel filter or the group-by setting apply without a fetch.
		Iterator iterator = tickets.iterator();
		while (iterator.hasNext())
		{
			Booking ticket = (Booking) iterator.next();

			// Tickets hidden by view type, SLA type or filter are dropped before counting, so
			// visibleCount includes only rows that are shown.
			if ((!ticket.isAllowed(viewType, slaType)) || (!panel.matchesFilter(ModuleType.TICKET, ticket)))
				continue;

			this.visibleCount += 1;
			int missingValue = 0; // set when the ticket falls into the "N/A" group
			String[] groupNames = null;
			String[] groupKeys = null;
			Comparable[] sortValues = null;

			// Group-by codes: 1 label, 2 display name when a path key is set, 3 sender, 4 owner, 5
			// assignees, 6 path, 7 priority, 8 status, 9 start date; any other code, or an empty
			// label, leaves groupNames null.
			if ((panel.getGroupBy() == 1) && (ticket.getLabel() != null) && (ticket.getLabel().length() > 0))
			{
				groupNames = StringUtils.split(StringUtils.replaceAll(ticket.getLabel(), ";", " "), ',');
			}
			else if (panel.getGroupBy() == 2)
			{
				if ((ticket.getPathKey() != null) && (ticket.getPathKey().length() > 0))
				{
					groupNames = StringUtils.split(ticket.getDisplayName(), ';');
				}
				else
				{
					groupNames = new String[] { LocaleUtils.translate("N/A") };
					missingValue = 1;
				}
			}
			else if (panel.getGroupBy() == 3)
			{
				groupNames = new String[] { ticket.sender };
			}
			else if (panel.getGroupBy() == 4)
			{
				groupNames = new String[] { ticket.ownerName };
			}
			else if (panel.getGroupBy() == 5)
			{
				if ((ticket.assignees != null) && (ticket.assignees.length() > 0))
				{
					groupNames = StringUtils.split(ticket.assignees, ';');
				}
				else
				{
					groupNames = new String[] { LocaleUtils.translate("N/A") };
					missingValue = 1;
				}
			}
			else if (panel.getGroupBy() == 6)
			{
				groupNames = new String[] { ticket.path };
			}
			else if (panel.getGroupBy() == 7)
			{ // Priority
				// Only priority and status groups carry keys and sort values; the other groupings
				// match groups by name alone.
				groupKeys = new String[] { Integer.toString(ticket.priority) };
				sortValues = new Comparable[] { Integer.valueOf(ticket.priority) };

				// A priority beyond the text table falls back to entry 1 instead of throwing.
				if (ticket.priority < LocaleResources.getStringArray("TaskPriorityText").length)
					groupNames = new String[] { LocaleResources.getStringArray("TaskPriorityText")[ticket.priority] };
				else
					groupNames = new String[] { LocaleResources.getStringArray("TaskPriorityText")[1] };
			}
			else if (panel.getGroupBy() == 8)
			{ // Status
				groupKeys = new String[] { Integer.toString(ticket.status) };
				sortValues = new Comparable[] { Integer.valueOf(ticket.status) };

				// A ticket with no owner name and owner code 0 is grouped under "Unclaimed", with key
				// and sort value -1, whatever its status.
				if ((ticket.ownerName.length() == 0) && (ticket.ownerCode == 0))
				{
					groupKeys = new String[] { "-1" };
					sortValues = new Comparable[] { Integer.valueOf(-1) };
					groupNames = new String[] { "Unclaimed" };
				}
				else if (ticket.status < LocaleResources.getStringArray("TaskStatusText").length)
				{
					groupNames = new String[] { LocaleResources.getStringArray("TaskStatusText")[ticket.status] };
				}
				else
				{
					groupNames = new String[] { LocaleResources.getStringArray("TaskStatusText")[0] };
				}
			}
			else if (panel.getGroupBy() == 9)
			{ // Start date

				if (ticket.startDate != null)
				{
					groupNames = new String[] { formatDateGroup(ticket.startDate, false, monthFormat) };
					// Groups are found by name, and a group's sort value is set only when it is
					// created, so it keeps the start date of its first ticket.
					sortValues = new Comparable[] { ticket.startDate };
				}
				else
				{
					groupNames = new String[] { LocaleUtils.translate("N/A") };
					missingValue = 1;
				}
			}

			// Each name gets its own Booking copy, so a ticket with labels A and B appears in two
			// groups.
			if (groupNames != null)
			{
				for (int k = 0; k < groupNames.length; k++)
				{
					TicketGroupNode groupNode = findOrCreateGroup(result, groupKeys == null ? null : groupKeys[k], groupNames[k], sortValues == null ? null : sortValues[k]);
					// Once a group is marked as placeholder it stays marked; getRenderer reads the
					// flag.
					if (missingValue != 0)
						groupNode.placeholder = true;
					Booking groupedTicket = new Booking(ticket, groupNode);
					if (groupNode.icon == null)
					{
						if (panel.getGroupBy() == 1)
							groupNode.icon = new IconSet(null, null, CategoryData.getIcon(CategoryData.getCategoriesFromString(this.panel.getCategories(), groupNode.toString(), true), 60), null, true, true);
						else
					groupNode.icon = commonIcon;
					} // Groups without an icon share one common empty icon set
					// The copy goes under its group: it is the handler that getChildren walks up to.
					groupNode.add(groupedTicket);
				}
			}
			else
			{
				// Ungrouped tickets get the root as handler, so getChildren gives them a path of
				// the root, then the ticket.
				result.add(new Booking(ticket, getRootNode()));
			}
		}
		return result;
	}

	/**
	 * Checks in order: Today; Overdue_tasks only with markOverdue and a past day; Yesterday;
	 * Tomorrow; This_Week; Next_Week; LaterThanNextWeek for later future days; otherwise the given
	 * format. loadTickets passes false and a month-and-year format.
	 */
	private String formatDateGroup(Date date, boolean markOverdue, DateFormat format)
	{
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		// Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so later comparisons with now
		// use the start of the day.
		day.set(11, 0);
		day.set(12, 0);
		day.set(13, 0);

		Calendar now = Calendar.getInstance();
		if (DateUtils.isSameDay(day, now))
			return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Today");
		if ((markOverdue) && (day.before(now)))
			return LocaleUtils.getString("Resources/Task/LocaleInfo", "Overdue_tasks");
		Calendar tomorrow = (Calendar) now.clone();
		Calendar yesterday = (Calendar) now.clone();
		// Field 5 is DAY_OF_MONTH, so the clones sit one day before and after now.
		yesterday.add(5, -1);
		tomorrow.add(5, 1);

		if (DateUtils.isSameDay(day, yesterday))
			return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Yesterday");
		if (DateUtils.isSameDay(day, tomorrow))
			return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Tomorrow");
		// Fields 1 and 3 are YEAR and WEEK_OF_YEAR; a past day earlier in the current week also
		// gets This_Week.
		if ((now.get(1) == day.get(1)) && (now.get(3) == day.get(3)))
			return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "This_Week");
		if ((now.get(1) == day.get(1)) && (now.get(3) + 1 == day.get(3)))
			return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Next_Week");
		// Past days outside this week fall through to the formatted month text.
		if (day.after(now))
			return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "LaterThanNextWeek");
		return format.format(date);
	}

	public boolean isCellEditable(Object node, int column)
	{
		return false;
	}

	/**
	 * Group nodes show themselves in column 0 and are blank elsewhere; any other node is cast to
	 * Booking.
	 */
	public Object getCellValue(Object node, int column)
	{
		if (node == null)
			return null;

		if ((node instanceof TreeTableNode))
			return column == 0 ? node : null;

		Booking booking = (Booking) node;
		switch (column)
		{
			case 0:
				return booking.holder;
			case 1:
				// Ranks 1 to 10 show as text and higher ranks show blank, while the rank number is
				// still passed into the cell.
				return new TextCell(booking.rank.rank <= 10 ? Integer.toString(booking.rank.rank) : "", null , booking.rank.rank);
			case 2:
				return booking.ownerName;
			case 3:
				return booking.assignees;
			case 4:
				return booking.path;
			case 5:
				return booking.description;
			case 6:
				return booking.groupCode;
			case 7: //status
				// Uses the same "Unclaimed" rule as the Status grouping, and as there a status beyond
				// TaskStatusText shows its first text.
				String[] statusTexts = LocaleResources.getStringArray("TaskStatusText");
				return ((booking.ownerName.length() == 0) && (booking.ownerCode == 0)) ? "Unclaimed" : statusTexts[booking.status < statusTexts.length ? booking.status : 0];
			case 8:
				return booking.startDate;
			case 9:
				// Flag 1 measures from start to close, and others from start to now, so open
				// durations change each time the cell is read; the span in milliseconds goes into
				// the cell beside the text.
				if (booking.status == 1)
					return new TextCell(booking.describeSpan(booking.startDate, booking.closeDate), null, booking.closeDate.getTime() - booking.startDate.getTime());
				else
					return new TextCell(booking.describeSpan(booking.startDate, new Date()), null, System.currentTimeMillis() - booking.startDate.getTime());
			case 10:
				return booking.endDate;
			case 11:
				// Mode 4 is checked first, so a ticket matching both modes shows SLA Met; a miss
				// is split by whether endDate, the Reply Date column, is set.
				if (booking.matchesMode(4))
					return "SLA Met";
				else if (booking.matchesMode(1))
					return (booking.endDate != null) ? "SLA Not Met - Responded" : "SLA Not Met - No Response";
				else
					return "";
			case 12:
				// The remark shows only for active tickets, the same flag counted as redirected in
				// the tallies.
				return booking.active ? booking.remark : "";
		}
		return "";
	}

	@Override
	public Object getRenderer(Object node, int column, boolean ascending, boolean useSuper)
	{
		if (useSuper)
			return super.getRenderer(node, column, ascending, useSuper);

		// Placeholder groups get a SortKey whose value flips with direction, -1 ascending and 1
		// descending, instead of a cell value.
		if (((node instanceof TicketGroupNode)) && (((TicketGroupNode) node).placeholder))
		{
			SortKey lbl = new SortKey(ascending ? -1 : 1);
			return lbl;
		}
		return getCellValue(node, column);
	}

	@Override
	public boolean equals(Object other) 
	{
		return false;
	}
}
