// Stand-in for the host framework (com.uvc): a ticket-table cell: shown text, its look (icon set) and the value it sorts by.
package com.uvc.ui.table;

public class TextCell extends CellValue implements com.uvc.view.models.ItemHolder {

    public TextCell(String text, IconSet style, Object sortValue) {
        super(text, style, sortValue);
    }
}
