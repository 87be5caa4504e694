package app.task;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards loss of focus on the total-work field to the panel's handler, which rewrites the value in the standard work format.
 */
class TotalWorkFocusListener
  extends FocusAdapter
{
  final TaskEditorPanel panel;
  
  TotalWorkFocusListener(TaskEditorPanel panel)
  {
    this.panel = panel;
  }
  
  @Override
  public void focusLost(FocusEvent event)
  {
    // Every focus loss is forwarded, including temporary ones such as another window becoming
    // active.
    this.panel.onTotalWorkFocusLost(event);
  }
}
