package app.task;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards loss of focus on the actual-work field to the panel's handler, which rewrites the value in the standard work format.
 */
class SecondFieldFocusLostListener
  extends FocusAdapter
{
  final TaskEditorPanel panel;
  
  SecondFieldFocusLostListener(TaskEditorPanel paramTaskDetailPanel)
  {
    this.panel = paramTaskDetailPanel;
  }
  
  @Override
  public void focusLost(FocusEvent paramFocusEvent)
  {
    this.panel.onActualWorkFocusLost(paramFocusEvent);
  }
}
