/*
 * Turns dialog button presses into work on the task editor panel. Action 2 saves through the panel
 * on button 0 and closes the window on button 1. The other listed actions, on button 0 or 100,
 * cover the window with a glass pane and hand the save to a background TaskSaveWorker, which reads
 * this handler's panel and helper and sets its saved flag.
 */
package app.task;

import com.uvc.DialogHelper;
import com.uvc.ui.ComponentFactory;
import com.uvc.ui.DialogActionListener;

import javax.swing.JComponent;

class TaskActionHandler
  implements DialogActionListener
{
  /**
   * Starts false and is set to true by TaskSaveWorker only after the task is written; the worker's
   * Swing step reads it to choose between the error dialog and the follow-up steps.
   */
  boolean saved;
  final DialogHelper dialogHelper;
  static final int MODE_NEW = 0;
  static final int MODE_EDIT = 1;
  static final int MODE_COPY = 2;
  static final int MODE_DELETE = 4;
  static final int MODE_MOVE = 5;
  static final int MODE_SHARE = 6;
  static final int MODE_ASSIGN = 7;
  static final int RESULT_LIMIT = 100;
  final TaskEditorPanel panel;
  
  TaskActionHandler(TaskEditorPanel panel)
  {
    this.panel = panel;
    this.saved = false;
    this.dialogHelper = new DialogHelper();
  }
  
  public void handleAction(int action, int button)
  {
    if (action == 2)
    {
      if (button == 0) {
        this.panel.validateAndSave(1, true, false);
      } else if (button == 1) {
        this.panel.parentInterface.doClose(false);
      }
    }
    // Action 2 is not in this list, so it never starts the background save.
    if (((action == 0) || (action == 1) || (action == 4) || (action == 5) || (action == 6) || (action == 7)) && ((button == 0) || (button == 100)))
    {
      // The glass pane blocks input while the save runs; TaskSaveWorker hides it again as the
      // first step of its Swing update.
      final JComponent glassPane = ComponentFactory.createGlassPane(this.panel.getRootPane(), false);
      this.panel.parentInterface.setGlassPane(glassPane);
      glassPane.setVisible(true);
      this.panel.application.getThreadPool().invokeInBackground(new TaskSaveWorker(this, glassPane, action));
    }
  }
}
