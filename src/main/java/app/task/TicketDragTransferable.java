/*
 * Carries dragged tickets as the drag payload and clears drop markers when the drag ends. One
 * constructor serves drags from a TaskList, the other drags from a tree node together with their
 * rows. dragDropEnd resets the drop state of whichever source was set. NODE_FLAVOR is the only
 * flavor offered, and its data is this object itself, so the drop side reads items, rows and
 * sources straight off it.
 */
package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.ui.dnd.DragSourceHandler;
import com.uvc.ui.tree.FolderNode;

import common.items.ContactLinks;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSourceDropEvent;

class TicketDragTransferable extends DragSourceHandler implements Transferable
{
  ContactLinks[] items;
  TaskNode[] rows;
  TaskList sourceList;
  FolderNode sourceNode;
  
  TicketDragTransferable( AbstractApplication source ,  ContactLinks[] items, TaskList sourceList)
  {
  	super(source);
  	this.items = items;
  	this.sourceList = sourceList;
  }
  
  TicketDragTransferable( AbstractApplication source , ContactLinks[] items, TaskNode[] rows, FolderNode sourceNode)
  {
  	super(source);
  	this.items = items;
  	this.rows = rows;
  	this.sourceNode = sourceNode;
  }
   
  @Override
  public void dragDropEnd(DragSourceDropEvent event)
  {
		super.dragDropEnd(event);
		// The list's pendingIndex and dropIndex both become -1; with neither source set, nothing
		// is reset.
		if (this.sourceList != null)
		{
			this.sourceList.pendingIndex = (this.sourceList.dropIndex = -1);
		}
		else if (this.sourceNode != null)
		{
			this.sourceNode.dropTarget = null; 
			this.sourceNode.dropPath = null;
		}
  }
  
  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
  {
		if (flavor.equals(TicketModulePanel.NODE_FLAVOR))
			return this;
		throw new UnsupportedFlavorException(flavor);
  }
  
  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
  	return flavor.equals(TicketModulePanel.NODE_FLAVOR);
  }
  
  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
  	return TicketModulePanel.NODE_FLAVORS;
  }
}
