// Stand-in for the host framework (com.uvc): a date picker: a date text field, an optional time field and a month popup; it holds a date or none.
package com.uvc.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Fires the property "ActionEvent" when the user changes the date (typing and Enter / leaving the field, the time
 * field, or a day in the popup); setting it from code fires nothing.
 */
public class DatePicker extends JPanel {

    /** The date text field. */
    public static class DateField extends JTextField {
        private int width = -1;

        DateField() {
            super(10);
        }

        /** Fixes the preferred width in pixels. */
        public void setWidth(int width) {
            this.width = width;
            revalidate();
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            return width < 0 ? d : new Dimension(width, d.height);
        }
    }

    /** The time text field. */
    public static class TimeField extends JTextField {
        private boolean autoCommit;

        TimeField() {
            super(7);
        }

        /** Commit the time when the field loses the focus too (otherwise only on Enter). */
        public void setAutoCommit(boolean autoCommit) {
            this.autoCommit = autoCommit;
        }
    }

    private final DateField textField = new DateField();
    private final TimeField timeField = new TimeField();
    private final JButton popupButton = new JButton("...");
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private Calendar value;
    private boolean clearable;
    private boolean timeEnabled;

    public DatePicker() {
        super(new BorderLayout(2, 0));
        setOpaque(false);
        dateFormat.setLenient(false);
        timeFormat.setLenient(false);
        add(textField, BorderLayout.CENTER);
        JPanel east = new JPanel(new BorderLayout(2, 0));
        east.setOpaque(false);
        east.add(timeField, BorderLayout.CENTER);
        east.add(popupButton, BorderLayout.EAST);
        add(east, BorderLayout.EAST);
        timeField.setVisible(false);
        popupButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        popupButton.addActionListener(e -> showMonthPopup());
        textField.addActionListener(e -> commitText());
        textField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    commitText();
                }
            }
        });
        timeField.addActionListener(e -> commitText());
        timeField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (timeField.autoCommit && !e.isTemporary()) {
                    commitText();
                }
            }
        });
        showValue();
    }

    public DateField getTextField() {
        return textField;
    }

    public TimeField getTimeField() {
        return timeField;
    }

    /** Whether the date may be left empty (no date). */
    public void setClearable(boolean clearable) {
        this.clearable = clearable;
    }

    /** Shows the time field, so the date carries a time of day. */
    public void setTimeEnabled(boolean timeEnabled) {
        this.timeEnabled = timeEnabled;
        timeField.setVisible(timeEnabled);
        showValue();
        revalidate();
    }

    public void setDate(Date date) {
        if (date == null) {
            setCalendar(null);
        } else {
            Calendar c = new GregorianCalendar();
            c.setTime(date);
            setCalendar(c);
        }
    }

    public void setDate(Calendar calendar) {
        setCalendar(calendar);
    }

    public void setCalendar(Calendar calendar) {
        value = calendar == null ? null : (Calendar) calendar.clone();
        showValue();
    }

    /** The date held (a copy), or null when there is none. */
    public Calendar getCalendar() {
        return value == null ? null : (Calendar) value.clone();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        timeField.setEnabled(enabled);
        popupButton.setEnabled(enabled);
    }

    /** Reads the date formats of the current locale again and shows the date with them. */
    protected void refreshFormats() {
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateFormat.setLenient(false);
        timeFormat.setLenient(false);
        showValue();
    }

    /**
     * Takes what is typed in the fields and says whether it is a valid date. On a fault it can show a message,
     * bring the tab holding this picker to the front and put the focus in the field.
     * @param allowEmpty  an empty field is valid (no date)
     * @param showMessage show a message on a fault
     * @param focus       put the focus in the field on a fault
     * @param label       name of the field, used in the message
     * @param tabs        tabbed pane holding the picker, may be null
     * @param tab         component of tabs that holds the picker, may be null
     */
    public boolean checkInput(boolean allowEmpty, boolean showMessage, boolean focus, String label,
                              JTabbedPane tabs, Component tab) {
        String text = textField.getText().trim();
        boolean ok;
        if (text.isEmpty()) {
            ok = allowEmpty;
            if (ok) {
                value = null;
            }
        } else {
            Calendar parsed = parse();
            ok = parsed != null;
            if (ok) {
                value = parsed;
                showValue();
            }
        }
        if (!ok) {
            if (tabs != null && tab != null && tabs.indexOfComponent(tab) >= 0) {
                tabs.setSelectedComponent(tab);
            }
            if (showMessage) {
                JOptionPane.showMessageDialog(this, label + " " + text, label, JOptionPane.ERROR_MESSAGE);
            }
            if (focus) {
                textField.requestFocusInWindow();
            }
        }
        return ok;
    }

    /** The date and time typed in the fields, or null when they do not hold a valid date. */
    private Calendar parse() {
        try {
            Date day = dateFormat.parse(textField.getText().trim());
            Calendar c = new GregorianCalendar();
            c.setTime(day);
            String time = timeField.getText().trim();
            if (timeEnabled && !time.isEmpty()) {
                Calendar t = new GregorianCalendar();
                t.setTime(timeFormat.parse(time));
                c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
                c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
            } else if (value != null) {
                c.set(Calendar.HOUR_OF_DAY, value.get(Calendar.HOUR_OF_DAY));
                c.set(Calendar.MINUTE, value.get(Calendar.MINUTE));
            }
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    private void commitText() {
        String text = textField.getText().trim();
        Calendar next;
        if (text.isEmpty()) {
            if (!clearable) {
                showValue();
                return;
            }
            next = null;
        } else {
            next = parse();
            if (next == null) {
                return;
            }
        }
        changeTo(next);
    }

    private void changeTo(Calendar next) {
        Date old = value == null ? null : value.getTime();
        value = next;
        showValue();
        firePropertyChange("ActionEvent", old, next == null ? null : next.getTime());
    }

    private void showValue() {
        textField.setText(value == null ? "" : dateFormat.format(value.getTime()));
        timeField.setText(value == null || !timeEnabled ? "" : timeFormat.format(value.getTime()));
    }

    private void showMonthPopup() {
        JPopupMenu popup = new JPopupMenu();
        Calendar month = value != null ? (Calendar) value.clone() : new GregorianCalendar();
        month.set(Calendar.DAY_OF_MONTH, 1);
        JPanel panel = new JPanel(new BorderLayout());
        fillMonth(popup, panel, month);
        popup.add(panel);
        popup.show(this, 0, getHeight());
    }

    private void fillMonth(JPopupMenu popup, JPanel panel, Calendar month) {
        panel.removeAll();
        JPanel head = new JPanel(new BorderLayout());
        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        String[] months = new DateFormatSymbols().getMonths();
        head.add(prev, BorderLayout.WEST);
        head.add(new JLabel(months[month.get(Calendar.MONTH)] + " " + month.get(Calendar.YEAR), SwingConstants.CENTER),
                BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        prev.addActionListener(e -> {
            month.add(Calendar.MONTH, -1);
            fillMonth(popup, panel, month);
        });
        next.addActionListener(e -> {
            month.add(Calendar.MONTH, 1);
            fillMonth(popup, panel, month);
        });
        JPanel days = new JPanel(new GridLayout(0, 7));
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = month.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
        }
        int offset = (month.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        for (int i = 0; i < offset; i++) {
            days.add(new JLabel());
        }
        int count = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= count; d++) {
            final int day = d;
            JButton b = new JButton(Integer.toString(d));
            b.setMargin(new java.awt.Insets(1, 1, 1, 1));
            b.addActionListener(e -> {
                Calendar picked = value != null ? (Calendar) value.clone() : new GregorianCalendar();
                picked.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);
                popup.setVisible(false);
                changeTo(picked);
            });
            days.add(b);
        }
        panel.add(head, BorderLayout.NORTH);
        panel.add(days, BorderLayout.CENTER);
        panel.revalidate();
        popup.pack();
    }
}
