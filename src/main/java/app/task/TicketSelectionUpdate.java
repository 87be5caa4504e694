/*
 * Applies a check-box change from the ticket tree. run passes the checked items and the event's
 * new value to the panel, waits for the selection and saves the tree state into the panel's local
 * properties. runSwingUpdate then asks for a tagged-selection refresh. The new value must be a
 * non-null Boolean, or run fails at the cast or the unboxing.
 */
package app.task;

import com.uvc.core.RefreshScreenInterface;
import com.uvc.ui.BackgroundTask;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

class TicketSelectionUpdate implements BackgroundTask
{
  final ArrayList checkedMailboxes;
  final PropertyChangeEvent event;
  final TicketTreeView owner;
  
  TicketSelectionUpdate( TicketTreeView context , ArrayList itemList, PropertyChangeEvent evt)
  {
  	this.owner = context;
  	this.checkedMailboxes = itemList;
  	this.event = evt;
   }
  
  @Override
  public void run()
  {
		this.owner.panel.setSelectedMailboxes(this.checkedMailboxes, (Boolean)this.event.getNewValue());
		this.owner.panel.waitForSelection();
		this.owner.saveState(this.owner.panel.localProperties, "");
  }
  
	public void runSwingUpdate()
	{
		this.owner.panel.refreshScreen(RefreshScreenInterface.RefreshType.TAGGEDSELECTIONUPDATE, null);
  }
}
