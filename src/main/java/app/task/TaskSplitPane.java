/*
 * A split pane that places the task table and the detail pane itself whenever its orientation
 * changes, swapping them in a horizontal split under a right-to-left locale.
 */
package app.task;

import com.uvc.ui.split.CollapsibleSplitPane;
import com.uvc.utils.LocaleUtils;

class TaskSplitPane extends CollapsibleSplitPane {
    TaskSplitPane(TaskPanel taskPanel) {
        super(3, false, 400);
        owner = taskPanel;
    }

    final TaskPanel owner;

    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // owner is still unset while the super constructor runs
        if (owner != null && owner.detailPanel != null) {
            owner.leftPanel.removeAll();
            owner.rightPanel.removeAll();
            // Orientation 1 is JSplitPane.HORIZONTAL_SPLIT, so in a vertical split the table
            // always stays first.
            if (getOrientation() == 1 && !LocaleUtils.getComponentOrientation().isLeftToRight()) {
                owner.leftPanel.add(owner.detailPanel);
                owner.rightPanel.add(owner.scrollPane);
            } else {
                owner.leftPanel.add(owner.scrollPane);
                owner.rightPanel.add(owner.detailPanel);
            }
            owner.leftPanel.revalidate();
            owner.rightPanel.revalidate();
            owner.detailPanel.setSplitOrientation(orientation);
        }
    }
}
