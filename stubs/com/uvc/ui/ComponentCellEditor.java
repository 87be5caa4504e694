// Stand-in for the host framework (com.uvc): a table cell editor around a given component (date chooser, slider, ...).
package com.uvc.ui;

import com.uvc.gui.cell.CellLabel;
import com.uvc.ui.table.CellValue;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;
import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ComponentCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final JComponent component;
    private final boolean doubleClick;

    /**
     * A DatePicker's editing also stops when the user changes its date (Enter, leaving its field, a day in the popup),
     * and the text typed in it is taken when editing stops.
     * @param component   the editor component; a DatePicker edits dates, a JSlider numbers
     * @param doubleClick editing starts on a double click (otherwise on a single click)
     * @param stopOnFocus editing stops when the component loses the focus
     */
    public ComponentCellEditor(JComponent component, boolean doubleClick, boolean stopOnFocus) {
        this.component = component;
        this.doubleClick = doubleClick;
        if (stopOnFocus) {
            component.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    Component to = e.getOppositeComponent();
                    if (!e.isTemporary() && (to == null || !javax.swing.SwingUtilities.isDescendingFrom(to, component))) {
                        stopCellEditing();
                    }
                }
            });
        }
        if (component instanceof DatePicker) {
            component.addPropertyChangeListener("ActionEvent", e -> stopCellEditing());
        }
    }

    @Override
    public boolean stopCellEditing() {
        if (component instanceof DatePicker) {
            ((DatePicker) component).checkInput(true, false, false, null, null, null);
        }
        return super.stopCellEditing();
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        if (e instanceof MouseEvent) {
            return ((MouseEvent) e).getClickCount() >= (doubleClick ? 2 : 1);
        }
        return true;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Object v = value;
        if (v instanceof CellValue) {
            v = ((CellValue) v).value;
        } else if (v instanceof CellLabel) {
            v = ((CellLabel) v).value;
        }
        if (component instanceof DatePicker) {
            // a cell without a date carries the epoch
            ((DatePicker) component).setDate(v instanceof Date && ((Date) v).getTime() != 0 ? (Date) v : null);
        } else if (component instanceof JSlider && v instanceof Number) {
            ((JSlider) component).setValue(((Number) v).intValue());
        }
        return component;
    }

    @Override
    public Object getCellEditorValue() {
        if (component instanceof DatePicker) {
            return ((DatePicker) component).getCalendar();
        }
        if (component instanceof JSlider) {
            return ((JSlider) component).getValue();
        }
        return component;
    }
}
