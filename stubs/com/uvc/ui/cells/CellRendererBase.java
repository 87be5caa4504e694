// Stand-in for the host framework (com.uvc): base of list cell renderers: an optional check box and flag before a title label.
package com.uvc.ui.cells;

import com.uvc.ui.BasePanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/** Children are placed with BorderLayout constraints; the title is in the centre. */
public abstract class CellRendererBase extends BasePanel implements ListCellRenderer {

    protected final CellLabel titleLabel = new CellLabel();
    protected final CellLabel flagLabel = new CellLabel();
    protected final JCheckBox checkBox = new JCheckBox();
    private boolean themed;

    /**
     * @param showCheckBox show a check box ticked for checked TaskListCells
     * @param showFlag     show the flag label
     */
    protected CellRendererBase(boolean showCheckBox, boolean showFlag) {
        super(false);
        setLayout(new BorderLayout(4, 0));
        JPanel before = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
        before.setOpaque(false);
        checkBox.setOpaque(false);
        checkBox.setVisible(showCheckBox);
        flagLabel.setVisible(showFlag);
        before.add(checkBox);
        before.add(flagLabel);
        add(before, BorderLayout.BEFORE_LINE_BEGINS);
        add(titleLabel, BorderLayout.CENTER);
    }

    /** A themed renderer paints its own background; otherwise it takes the list's colours. */
    public void setThemed(boolean themed) {
        this.themed = themed;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        titleLabel.setText(value == null ? "" : value.toString());
        titleLabel.setFont(list.getFont());
        if (value instanceof TaskListCell) {
            checkBox.setSelected(((TaskListCell) value).isChecked());
            titleLabel.setIcon(((TaskListCell) value).getIcon());
        } else {
            checkBox.setSelected(false);
            titleLabel.setIcon(null);
        }
        if (!themed) {
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            titleLabel.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        }
        setEnabled(list.isEnabled());
        return this;
    }
}
