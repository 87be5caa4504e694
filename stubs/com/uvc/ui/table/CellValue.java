// Stand-in for the host framework (com.uvc): a table cell value: shown text, look, and the value it sorts by.
package com.uvc.ui.table;

import com.uvc.gui.cell.CellStyle;

public class CellValue implements Comparable<CellValue> {

    public String text;
    public CellStyle style;
    public Object value;

    public CellValue(String text, CellStyle style, Object value) {
        this.text = text;
        this.style = style;
        this.value = value;
    }

    /** Orders by value when both values are comparable of one kind, else by text. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compareTo(CellValue other) {
        if (value instanceof Comparable && other.value != null && value.getClass() == other.value.getClass()) {
            return ((Comparable) value).compareTo(other.value);
        }
        String a = text == null ? "" : text;
        String b = other.text == null ? "" : other.text;
        return a.compareToIgnoreCase(b);
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
