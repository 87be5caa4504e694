package app.task;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards loss of focus on the due-date field to the panel's due-date handler.
 */
class SecondFieldFocusLostListener
  extends FocusAdapter
{
  final TaskDetailPanel2 panel;
  
  SecondFieldFocusLostListener(TaskDetailPanel2 paramTaskDetailPanel)
  {
    this.panel = paramTaskDetailPanel;
  }
  
  @Override
  public void focusLost(FocusEvent paramFocusEvent)
  {
    this.panel.onDueDate(paramFocusEvent);
  }
}
