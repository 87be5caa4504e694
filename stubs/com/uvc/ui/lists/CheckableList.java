// Stand-in for the host framework (com.uvc): a list of TaskListCells with check boxes; a click ticks or unticks a row, and the ticked rows are the selection.
package com.uvc.ui.lists;

import com.uvc.ui.cells.TaskListCell;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.DefaultListSelectionModel;
import java.awt.BorderLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public class CheckableList extends JList {

    private final boolean showIcons;

    /** @param showIcons show each cell's icon after its check box */
    public CheckableList(boolean showIcons) {
        super();
        this.showIcons = showIcons;
        setSelectionModel(new ToggleSelectionModel());
        setCellRenderer(new CheckRenderer());
        getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            for (int i = e.getFirstIndex(); i <= e.getLastIndex() && i < getModel().getSize(); i++) {
                Object v = getModel().getElementAt(i);
                if (v instanceof TaskListCell) {
                    ((TaskListCell) v).setChecked(isSelectedIndex(i));
                }
            }
        });
    }

    /** Shows items and ticks the cells that are checked. */
    @Override
    public void setListData(Object[] items) {
        super.setListData(items);
        tickChecked();
    }

    @Override
    public void setListData(Vector items) {
        super.setListData(items);
        tickChecked();
    }

    private void tickChecked() {
        for (int i = 0; i < getModel().getSize(); i++) {
            Object v = getModel().getElementAt(i);
            if (v instanceof TaskListCell && ((TaskListCell) v).isChecked()) {
                addSelectionInterval(i, i);
            }
        }
    }

    /** The ticked cells, in list order. */
    public TaskListCell[] getSelectedCells() {
        List<TaskListCell> cells = new ArrayList<>();
        for (Object v : getSelectedValuesList()) {
            if (v instanceof TaskListCell) {
                cells.add((TaskListCell) v);
            }
        }
        return cells.toArray(new TaskListCell[0]);
    }

    /** A click toggles the row it hits instead of replacing the selection. */
    private static final class ToggleSelectionModel extends DefaultListSelectionModel {
        private boolean gestureStarted;

        ToggleSelectionModel() {
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }

        @Override
        public void setSelectionInterval(int index0, int index1) {
            if (!gestureStarted) {
                if (index0 == index1 && isSelectedIndex(index0)) {
                    super.removeSelectionInterval(index0, index1);
                } else {
                    super.addSelectionInterval(index0, index1);
                }
            }
            gestureStarted = getValueIsAdjusting();
        }

        @Override
        public void setValueIsAdjusting(boolean adjusting) {
            if (!adjusting) {
                gestureStarted = false;
            }
            super.setValueIsAdjusting(adjusting);
        }
    }

    /** A check box followed by the cell's icon (when wanted) and text. */
    private final class CheckRenderer extends JPanel implements ListCellRenderer {
        private final JCheckBox box = new JCheckBox();
        private final JLabel label = new JLabel();

        CheckRenderer() {
            super(new BorderLayout(2, 0));
            box.setOpaque(false);
            add(box, BorderLayout.WEST);
            add(label, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            box.setSelected(isSelected);
            box.setEnabled(list.isEnabled());
            label.setText(String.valueOf(value));
            label.setIcon(showIcons && value instanceof TaskListCell ? ((TaskListCell) value).getIcon() : null);
            label.setEnabled(list.isEnabled());
            label.setFont(list.getFont());
            label.setForeground(list.getForeground());
            setBackground(list.getBackground());
            return this;
        }
    }
}
