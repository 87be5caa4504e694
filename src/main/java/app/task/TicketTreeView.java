/*
 * Ticket folder tree that handles its own check-box and selection events. Selecting a checked node
 * calls panel.updateSelection(false). A CheckActionEvent is ignored while the panel updates
 * categories or when updateSelection returns false. Otherwise it collects the distinct
 * SelectionItem objects of all checked nodes and hands them to a TicketSelectionUpdate in the
 * host's background pool.
 */
package app.task;

import com.uvc.model.SelectionItem;
import com.uvc.ui.FolderModel;
import com.uvc.gui.tree.CheckTreeNode;

import common.TaskTree;

import java.awt.Component;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TicketTreeView extends TaskTree implements PropertyChangeListener, TreeSelectionListener
{
	final TicketModulePanel panel;
	
	TicketTreeView( TicketModulePanel context ,  javax.swing.JScrollPane folder)
	{
		super("Ticket",folder);
		this.panel = context;
		this.addPropertyChangeListener(this);
		this.addTreeSelectionListener(this);
	}
	
	//on selection changed - filter items
	@Override
	public void valueChanged(TreeSelectionEvent evt)
	{
		// Every selected node must be a CheckTreeNode; an empty or unchecked selection leaves the
		// panel untouched.
		CheckTreeNode node = (CheckTreeNode)this.getLastSelectedPathComponent();
		
		if ((node != null) && ((node.isChecked())))
			this.panel.updateSelection(false);
	}
	
	@Override
	protected void showPopupMenu(Component component, Point point, Object target)
	{
		super.showPopupMenu(component, point, target);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("CheckActionEvent"))
		{
			if (this.panel.updatingCategories)
				return;

			// updateSelection gets true when the tree is not in check mode.
			if (!this.panel.updateSelection(!isCheckMode()))
				return;
				
			// Collect the distinct items of all checked nodes
			ArrayList checkedItems = new ArrayList();
			// Every node is cast to CheckTreeNode. contains uses equals, so an item under several
			// checked nodes is listed once, in preorder of its first checked node.
			Enumeration nodes = this.getRootNode().preorderEnumeration();
			while (nodes.hasMoreElements())
			{
				CheckTreeNode node = (CheckTreeNode)nodes.nextElement();
				if (node.isChecked())
					if ((node.getUserObject() != null) && ((node.getUserObject() instanceof SelectionItem)))
						if (!checkedItems.contains(node.getUserObject()))
							checkedItems.add(node.getUserObject());
			}
			this.panel.host.getThreadPool().invokeInBackground(new TicketSelectionUpdate(this, checkedItems, evt));
		}
	}
}
