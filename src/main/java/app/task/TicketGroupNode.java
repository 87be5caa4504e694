/*
 * A grouping row of the ticket tree table that holds its model, a key used for matching when one
 * is given, and a placeholder flag for the "N/A" group.
 */
package app.task;

import com.uvc.ui.treetable.TreeTableNode;

/**
  * Ticket- Booking Group
  *
  */
class TicketGroupNode extends TreeTableNode
{
  final TicketTableModel owner;
  boolean placeholder = false;
  String groupKey;
  
  TicketGroupNode(TicketTableModel context, String key, String name, Comparable keys, TreeTableNode prent)
  {
		super(name, prent, null, keys);
		this.owner = context;
		this.groupKey = key;
  }
}
