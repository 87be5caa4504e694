package app.task;

import com.uvc.ui.BackgroundTask;
import com.uvc.utils.LocaleUtils;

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
    
  @Override
  public void run()
  {
  }
   
  public void runSwingUpdate()
  {
  }
  
  @Override
  public void undo() 
  {
		super.undo();

		// Undo queues a new edit that carries the previous names. previousNames is never assigned
		// in the code shown.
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
