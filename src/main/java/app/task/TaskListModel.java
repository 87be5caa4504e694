/*
 * Presents a list of TaskListCell objects as a Swing list model and item source. Rows are enabled
 * unless their task is read-only, and renaming writes the subject and passes the new title to the
 * controller. TaskList's removal animation deletes from items directly.
 */
package app.task;

import common.items.TaskItem;
import com.uvc.ui.ItemSource;
import com.uvc.ui.cells.TaskListCell;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

import common.item.BaseItem;

class TaskListModel extends AbstractListModel implements ItemSource {

  ArrayList items;
  final DashboardTaskView owner;
  
  TaskListModel(DashboardTaskView owner, ArrayList items) {
  	this.owner = owner;
    this.items = items;
  }
  
  public int getSize() {
    return items.size();
  }

  /**
   * Out-of-range indexes return null instead of throwing; getElementAt inherits this behaviour.
   */
  public TaskListCell getItem(int index) {
    if (index < 0 || index >= items.size())
      return null;

    return ((TaskListCell)items.get(index));
  }

  public boolean isItemEnabled(int index) {
  	return (!((TaskItem)((TaskListCell)items.get(index)).getTaskItem()).isReadOnly());
  }
  
  public void renameItem(Object newName, int index) {
  	
  	TaskItem item = (TaskItem)((TaskListCell)items.get(index)).getTaskItem();
  	
  	String title = newName.toString();
  	// Empty or unchanged titles are ignored, so the controller is not called in those cases.
  	if (title.length() == 0 || title.equals(item.subject))
  		return;
  	
  	item.subject = title;
  	owner.controller.handleItemsWithText(new BaseItem[] {item}, title, 10, owner);
  }
  
  public Object getElementAt(int index) {
    return getItem(index);
  }
}
