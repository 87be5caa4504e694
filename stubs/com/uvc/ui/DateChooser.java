// Stand-in for the host framework (com.uvc): a date chooser used as a table cell editor (a date picker owned by a frame).
package com.uvc.ui;

import java.awt.Frame;

public class DateChooser extends DatePicker {

    /** @param owner the frame of the table the chooser edits in (its popup opens over it) */
    public DateChooser(Frame owner) {
        super();
    }

    /**
     * Brings the chooser up to date with the current locale settings.
     * @param formats read the date and time formats again
     */
    public void refresh(boolean formats) {
        if (formats) {
            refreshFormats();
        }
        repaint();
    }
}
