package app.task;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The Enter key of the preview pane's note field: adds the typed note to the shown task.
 */
class RefreshAction extends AbstractAction {

    private final TaskDetailPanel panel;

    RefreshAction(TaskDetailPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each Enter press calls addNote once; this action holds no state of its own.
        panel.addNote();
    }
}
