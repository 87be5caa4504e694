package app.task;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards loss of focus on the total-work field to the panel's handler, which rewrites the value in the standard work format.
 */
class FirstFieldFocusLostListener
  extends FocusAdapter
{
  final TaskEditorPanel panel;
  
  FirstFieldFocusLostListener(TaskEditorPanel paramTaskDetailPanel)
  {
    this.panel = paramTaskDetailPanel;
  }
  
  @Override
  public void focusLost(FocusEvent paramFocusEvent)
  {
    this.panel.onTotalWorkFocusLost(paramFocusEvent);
  }
}
