package app.task;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards loss of focus on the actual-work field to the panel's handler, which rewrites the value in the standard work format.
 */
class ActualWorkFocusListener
  extends FocusAdapter
{
  final TaskEditorPanel panel;
  
  ActualWorkFocusListener(TaskEditorPanel panel)
  {
    this.panel = panel;
  }
  
  @Override
  public void focusLost(FocusEvent event)
  {
    // Every focus loss is forwarded, temporary ones included, and the panel reformats the field
    // each time.
    this.panel.onActualWorkFocusLost(event);
  }
}
