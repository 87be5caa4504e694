package app.task;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards loss of focus on the start-date field to the panel's start-date handler.
 */
class FirstFieldFocusLostListener
  extends FocusAdapter
{
  final TaskDetailPanel2 panel;
  
  FirstFieldFocusLostListener(TaskDetailPanel2 paramTaskDetailPanel)
  {
    this.panel = paramTaskDetailPanel;
  }
  
  @Override
  public void focusLost(FocusEvent paramFocusEvent)
  {
    this.panel.onStartDate(paramFocusEvent);
  }
}
