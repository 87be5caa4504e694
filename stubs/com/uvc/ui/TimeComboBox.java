// Stand-in for the host framework (com.uvc): combo box of times of day (text items in the locale's short time format), optionally with "None" first.
package com.uvc.ui;

import com.uvc.utils.LocaleUtils;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.swing.*;

public class TimeComboBox extends JComboBox {

    /** Every half hour. */
    public static final int DEFAULT_MODE = 0;
    /** Every quarter of an hour. */
    public static final int QUARTER_HOUR_MODE = 1;

    private int mode = DEFAULT_MODE;
    private boolean noneAllowed;

    public TimeComboBox() {
        super();
        fill();
    }

    public void setMode(int mode) {
        this.mode = mode;
        fill();
    }

    /** Whether the first item is "None" (no time). */
    public void setNoneAllowed(boolean allowed) {
        this.noneAllowed = allowed;
        fill();
    }

    private void fill() {
        Object selected = getSelectedItem();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (noneAllowed)
            model.addElement(LocaleUtils.getString("Resources/LocaleInfo", "None"));
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        Calendar cal = new GregorianCalendar(2000, Calendar.JANUARY, 1, 0, 0);
        int step = mode == QUARTER_HOUR_MODE ? 15 : 30;
        for (int minutes = 0; minutes < 24 * 60; minutes += step) {
            cal.set(Calendar.HOUR_OF_DAY, minutes / 60);
            cal.set(Calendar.MINUTE, minutes % 60);
            model.addElement(format.format(cal.getTime()));
        }
        setModel(model);
        if (selected != null)
            setSelectedItem(selected);
    }

    /** Selects the item of the time (null: "None", or the first item). */
    public void setTime(Calendar time) {
        if (time == null) {
            setSelectedIndex(getItemCount() > 0 ? 0 : -1);
            return;
        }
        Calendar cal = new GregorianCalendar(2000, Calendar.JANUARY, 1, time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE));
        setSelectedItem(DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime()));
    }
}
