/*
 * Orders task items by sortKey, ascending, and falls back to the inherited comparison on ties.
 * compare() lets it sort plain list objects. The descending flag goes only to the superclass; the
 * sortKey order here does not read it.
 */
package app.task;

import common.items.TaskItem;
import common.items.ContactLinks;

class TaskComparator extends common.items.SortComparator {
  final DashboardTaskView panel;

  TaskComparator(DashboardTaskView aPanel, boolean descending) {
    super(descending);
    panel = aPanel;
  }

  @Override
  public int compareTasks(ContactLinks ci1, ContactLinks ci2) {
    TaskItem c1 = (TaskItem)ci1;
    TaskItem c2 = (TaskItem)ci2;
    if (c1.sortKey == c2.sortKey) {
      return super.compareTasks(ci1, ci2);
    }
    return c1.sortKey < c2.sortKey ? -1 : 1;
  }

  @Override
  public int compare(Object a, Object b) { 
    return compareTasks((ContactLinks)a, (ContactLinks)b);
  }
}
