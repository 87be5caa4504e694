// Stand-in for the host framework (com.uvc): list with check boxes in a status area, rows of one height, in-place renaming.
package com.uvc.ui.list;

import com.uvc.ui.ItemSource;
import com.uvc.ui.cells.TaskListCell;
import java.awt.*;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import javax.swing.*;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * With checkable, a press in a row's status area (the first STATUS_WIDTH pixels on the leading side) selects the row,
 * flips the check of its TaskListCell and fires the property change "CheckActionEvent". F2 renames the selected row
 * with the item editor when the model is an ItemSource that enables it.
 */
public class ThemedList extends JList {

    public static final int STATUS_WIDTH = 20;
    public static final String CHECK_ACTION_EVENT = "CheckActionEvent";

    private boolean checkable;
    private boolean fixedRows;
    private DefaultCellEditor itemEditor;
    private int editingIndex = -1;
    private final ListDataListener rowsListener = new ListDataListener() {
        public void intervalAdded(ListDataEvent e) {
            updateRowHeight();
        }

        public void intervalRemoved(ListDataEvent e) {
            updateRowHeight();
        }

        public void contentsChanged(ListDataEvent e) {
            updateRowHeight();
        }
    };

    public ThemedList(boolean checkable) {
        super();
        this.checkable = checkable;
        setLayout(null);
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "renameItem");
        getActionMap().put("renameItem", new AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                editItem(getSelectedIndex());
            }
        });
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /** Whether every row is as high as the first one (computed when the rows change). */
    public void setFixedRows(boolean fixed) {
        this.fixedRows = fixed;
        updateRowHeight();
    }

    /** A themed list is see-through, so the themed background of its viewport shows. */
    public void setThemed(boolean themed) {
        setOpaque(!themed);
        repaint();
    }

    @Override
    public void setModel(ListModel model) {
        ListModel old = getModel();
        if (old != null)
            old.removeListDataListener(rowsListener);
        super.setModel(model);
        model.addListDataListener(rowsListener);
        updateRowHeight();
    }

    private void updateRowHeight() {
        if (!fixedRows)
            return;
        ListModel model = getModel();
        if (model == null || model.getSize() == 0) {
            setFixedCellHeight(-1);
            return;
        }
        Component c = getCellRenderer().getListCellRendererComponent(this, model.getElementAt(0), 0, false, false);
        setFixedCellHeight(c.getPreferredSize().height);
    }

    /** The row at the point, or -1 when the point is below the last row or outside every row. */
    public int indexAt(Point p) {
        int index = locationToIndex(p);
        if (index < 0)
            return -1;
        Rectangle r = getCellBounds(index, index);
        return r != null && r.contains(p) ? index : -1;
    }

    /** Whether the point lies in the status (check box) area of a row. */
    public boolean isInStatusArea(Point p) {
        int index = indexAt(p);
        if (index < 0)
            return false;
        Rectangle r = getCellBounds(index, index);
        return getComponentOrientation().isLeftToRight() ? p.x < r.x + STATUS_WIDTH : p.x >= r.x + r.width - STATUS_WIDTH;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (checkable && e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)
                && isInStatusArea(e.getPoint())) {
            int index = indexAt(e.getPoint());
            setSelectedIndex(index);
            Object value = getModel().getElementAt(index);
            if (value instanceof TaskListCell)
                ((TaskListCell) value).setChecked(!((TaskListCell) value).isChecked());
            repaint(getCellBounds(index, index));
            firePropertyChange(CHECK_ACTION_EVENT, null, value);
            e.consume();
            return;
        }
        super.processMouseEvent(e);
    }

    // ---- renaming in place ----

    /** The editor (around a text field) used to rename rows. */
    public void setItemEditor(DefaultCellEditor editor) {
        this.itemEditor = editor;
        editor.addCellEditorListener(new CellEditorListener() {
            public void editingStopped(ChangeEvent e) {
                int index = editingIndex;
                removeEditor();
                if (index >= 0 && getModel() instanceof ItemSource)
                    ((ItemSource) getModel()).renameItem(itemEditor.getCellEditorValue(), index);
            }

            public void editingCanceled(ChangeEvent e) {
                removeEditor();
            }
        });
    }

    /** Whether a row is being renamed. */
    public boolean isEditing() {
        return editingIndex >= 0;
    }

    /** The item editor (stopCellEditing commits a rename in progress). */
    public DefaultCellEditor getCellEditor() {
        return itemEditor;
    }

    /** Opens the item editor over the row, when the model allows renaming it. */
    public void editItem(int index) {
        if (itemEditor == null || index < 0 || !(getModel() instanceof ItemSource)
                || !((ItemSource) getModel()).isItemEnabled(index))
            return;
        Component editor = itemEditor.getComponent();
        if (editor instanceof JTextField)
            ((JTextField) editor).setText(String.valueOf(getModel().getElementAt(index)));
        Rectangle r = getCellBounds(index, index);
        editingIndex = index;
        add(editor);
        editor.setBounds(r.x + STATUS_WIDTH, r.y, Math.max(20, r.width - STATUS_WIDTH), r.height);
        editor.validate();
        editor.requestFocusInWindow();
        repaint();
    }

    private void removeEditor() {
        editingIndex = -1;
        if (itemEditor != null)
            remove(itemEditor.getComponent());
        repaint();
        requestFocusInWindow();
    }
}
