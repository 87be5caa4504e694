package app.task;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;

import common.items.ContactLinks;

import java.awt.Cursor;

import javax.swing.JPanel;
import javax.swing.undo.AbstractUndoableEdit;

class TicketUpdateEdit extends AbstractUndoableEdit implements BackgroundTask
{
  final TicketModulePanel owner;
  private ContactLinks[] items;
  private String[] names;
  private String[] previousNames;
  private int position;
  private JPanel panel;
  private boolean busy;
  private boolean undone = false;
  
    TicketUpdateEdit( TicketModulePanel context, ContactLinks[] items, String[]contacts, int idx, JPanel pn, boolean busy)
   {
		super();
		this.owner = context;
		this.items = items;
		this.names = contacts;
		this.position = idx;
		this.panel = pn;
		this.busy = busy;
		// The cursor changes to predefined type 3, the wait cursor, while the edit is created.
		context.setCursor(Cursor.getPredefinedCursor(3));
    }
    
  /**
   * Stores the new value of each item's field on the server: field position % 10 is 0 for the
   * subject (next action), 1 for the status, 3 for the categories. The values in place before are
   * kept for undo.
   */
  @Override
  public void run()
  {
		String column = columnOf(this.position);
		GlobalPoolInterface pool = this.owner.host.getGlobalPool();
		String[] before = new String[this.items.length];
		for (int i = 0; i < this.items.length; i++)
		{
			if (this.items[i] == null || i >= this.names.length || this.names[i] == null)
				continue;
			RemoteProcedureInterface read = pool.getSqlQuery("SELECT " + column + " FROM Ticket WHERE Id = ?");
			read.setParamValue(0, this.items[i].getItemCode());
			if (read.executeQuery(true) && read.moveNext())
				before[i] = read.getStringNoNull(0);
			read.close();
			RemoteProcedureInterface update = pool.getSqlQuery("UPDATE Ticket SET " + column
					+ " = ?, ModifiedBy = ? WHERE Id = ?");
			if (column.equals("Status"))
				update.setParamValue(0, (short) NumberUtils.parseInt(this.names[i], 0));
			else
				update.setParamValue(0, this.names[i]);
			update.setParamValue(1, pool.getUserIDCode());
			update.setParamValue(2, this.items[i].getItemCode());
			update.executeSql(1);
			update.close();
			if (column.equals("Subject"))
				this.items[i].subject = this.names[i];
		}
		this.previousNames = before;
  }
   
  /**
   * Resets the cursor and shows the changed tickets. A first run (busy) is added to the host's
   * undo history, so it can be undone.
   */
  public void runSwingUpdate()
  {
		this.owner.setCursor(null);
		if (this.busy && !this.undone)
			this.owner.host.getUndoManager().addEdit(this);
		this.owner.refreshScreen(RefreshType.NORMAL, null);
  }

  /** The Ticket column of a field position (10 + 0 subject, 1 status, 3 categories). */
  private static String columnOf(int position)
  {
		switch (position % 10)
		{
		case 1:
			return "Status";
		case 3:
			return "Categories";
		default:
			return "Subject";
		}
  }
  
  @Override
  public void undo() 
  {
		super.undo();

		// Undo queues a new edit that carries the previous names, which run() read before it stored
		// the new ones.
		this.owner.host.getThreadPool().invokeInBackground(new TicketUpdateEdit(this.owner, this.items, this.previousNames, this.position, this.panel, false));
  }
  
  @Override
  public String getPresentationName() 
  {
		// Quotes the first item's name, or is empty when there are no items or the first one is
		// null. An empty array would throw here.
		String itemName = this.items != null && this.items[0] != null ? "\"" + this.items[0].toString() + "\"" : "";
		String name = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Update") + " " + itemName;
		// The label is cut to 50 characters plus "..." to keep undo menu entries short.
		if (name.length() > 50)
			name = name.substring(0, 50) + "...";
		return name;
  }
}
