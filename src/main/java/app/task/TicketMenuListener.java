/*
 * Refills the group-by submenu each time the menu is selected, passing the panel the SubMenu that
 * fired the event. The source must be a SubMenu or the cast throws.
 */
package app.task;

import com.uvc.ui.SubMenu;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
  * Fills the submenu with its items when it is selected.
  *
  */
 class TicketMenuListener implements MenuListener
 {
  final TicketModulePanel panel;
  
  TicketMenuListener(TicketModulePanel context)
  {
  	this.panel = context;
  }
  
  @Override
  public void menuSelected(MenuEvent evt)
  {
		this.panel.updateGroupByMenu((SubMenu)evt.getSource());
  }
	 @Override
	 public void menuDeselected(MenuEvent evt)
	 {
	 }
	 @Override
	 public void menuCanceled(MenuEvent evt)
	 {
	 }
 }
