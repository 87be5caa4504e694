/*
 * Forwards each menu selection to the owning TaskModule, passing the selected SubMenu so the
 * module can update it; deselect and cancel events are ignored.
 */
package app.task;

import com.uvc.ui.SubMenu;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Generic menu listener class (non-dynamic menu items).
 */
class ActionMenuListener
    implements MenuListener {
  final TaskModule owner;

  ActionMenuListener(TaskModule aParent) {
    owner = aParent;
  }

  @Override
  public void menuSelected(MenuEvent aEvent) {
    owner.updateGroupByMenuSelection( (SubMenu) aEvent.getSource());
  }

  @Override
  public void menuDeselected(MenuEvent aEvent) {}

  @Override
  public void menuCanceled(MenuEvent aEvent) {}

}
