/*
 * Supplies the column list for a task table. There are eight fixed columns, indexed 0 to 7, each
 * with a localized title from the task or main bundle and a column type, plus one entry for
 * choosing a custom field. getColumns hands out the same array on every call.
 */
package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.utils.LocaleUtils;

import common.ColumnDescriptor;
import common.ColumnType;
import common.list.TaskTableBase;

import java.util.ResourceBundle;

import locale.LocaleResources;

public class TaskColumnSet
  extends TaskTableBase
{
  /**
   * Both bundles are declared before the columns array because field initializers run in textual
   * order, and the array reads them while it is built.
   */
  private final ResourceBundle taskBundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");
  private final ResourceBundle mainBundle = LocaleResources.getBundle("Resources/MainPackage/LocaleInfo");
  /**
   * The custom-field entry takes index -1, which keeps it apart from the fixed indexes 0 to 7.
   */
  private final ColumnDescriptor[] columns = { new ColumnDescriptor(this.taskBundle.getString("Subject"), 0, ColumnType.TEXT), new ColumnDescriptor(this.taskBundle.getString("Task_Notes"), 1, ColumnType.MEMO), new ColumnDescriptor(this.taskBundle.getString("Start_Date"), 2, ColumnType.DATE), new ColumnDescriptor(this.taskBundle.getString("Due_Date"), 3, ColumnType.DATE), new ColumnDescriptor(this.mainBundle.getString("Priority"), 4, ColumnType.CHOICE), new ColumnDescriptor(this.mainBundle.getString("Status"), 5, ColumnType.CHOICE), new ColumnDescriptor(this.taskBundle.getString("%_Complete"), 6, ColumnType.CHOICE), new ColumnDescriptor(this.taskBundle.getString("Completed_Date"), 7, ColumnType.DATE), new ColumnDescriptor(LocaleUtils.getString("Resources/LocaleInfo", "Select_Custom_Field..."), -1, ColumnType.CUSTOM) };
  
  public TaskColumnSet(int moduleType, AbstractApplication application)
  {
    super(moduleType, application);
  }
  
  public ColumnDescriptor[] getColumns()
  {
    // Returns the field itself, not a copy, so a change made by a caller shows in every later
    // call.
    return this.columns;
  }
}
