// Stand-in for the host framework (com.uvc): spinner of numbers that holds its value in its number model.
package com.uvc.widgets;

import javax.swing.*;

public class NumberSpinner extends JSpinner {

    /** Width of the text field in characters; 0 = the look and feel's width. */
    private int columns;

    public NumberSpinner() {
        super(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    }

    /** A spinner whose text field is columns characters wide (also after a new model is set). */
    public NumberSpinner(int columns) {
        this();
        this.columns = columns;
        applyColumns(getEditor());
    }

    @Override
    protected JComponent createEditor(SpinnerModel model) {
        JComponent editor = super.createEditor(model);
        applyColumns(editor);
        return editor;
    }

    private void applyColumns(JComponent editor) {
        if (columns > 0 && editor instanceof JSpinner.DefaultEditor)
            ((JSpinner.DefaultEditor) editor).getTextField().setColumns(columns);
    }
}
