// Stand-in for the host framework (com.uvc): a tree-table cell value: shown text, look, and the value it sorts by.
package com.uvc.gui.cell;

public class CellLabel {

    public String text;
    /** The text shown instead of text when set (null: text is shown). */
    public String displayText;
    public CellStyle style;
    public Object value;

    public CellLabel(String text, CellStyle style, Object value) {
        this.text = text;
        this.style = style;
        this.value = value;
    }

    @Override
    public String toString() {
        if (displayText != null)
            return displayText;
        return text == null ? "" : text;
    }
}
