// Stand-in for the host framework (com.uvc): an editor for list items, around a text field.
package com.uvc.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class CellEditor extends DefaultCellEditor {

    public CellEditor(JTextField field) {
        super(field);
    }
}
