package common;

import com.uvc.utils.LocaleUtils;

import common.schedule.ReminderSettings;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The Alert tab of the task editor, working on the task's ReminderSettings: whether an alert is
 * set, how long before the due date it goes out (duration, in minutes), by which channels
 * (instant message, e-mail, mobile text), and how often it repeats. The reminder time follows the
 * due date. Every edit is written to the settings object at once.
 */
public class TaskAlertModel extends JPanel {

    private final ReminderSettings reminder;
    /** True when the task has no stored reminder, so the user's default settings apply. */
    private final boolean useDefaults;

    private final JCheckBox alertBox = new JCheckBox();
    /**
     * Together these allow up to 365 days, 23 hours and 59 minutes of lead time. Minutes step by 5
     * and start at 15.
     */
    private final JSpinner daysField = new JSpinner(new SpinnerNumberModel(0, 0, 365, 1));
    private final JSpinner hoursField = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    private final JSpinner minutesField = new JSpinner(new SpinnerNumberModel(15, 0, 59, 5));
    private final JCheckBox imBox = new JCheckBox();
    private final JCheckBox emailBox = new JCheckBox();
    private final JTextField emailField = new JTextField(20);
    private final JCheckBox mobileBox = new JCheckBox();
    private final JTextField mobileField = new JTextField(14);
    private final JSpinner repeatCountField = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
    /**
     * The repeat interval is at least one minute.
     */
    private final JSpinner repeatIntervalField = new JSpinner(new SpinnerNumberModel(5, 1, 1440, 5));
    private final JLabel timeLabel = new JLabel();

    private boolean editable;
    private Calendar dueDate;
    /**
     * Starts true, so no alert is set or enabled until setDueDate reports a due date.
     */
    private boolean noDueDate = true;
    private boolean loading = false;
    private String initialState;

    /**
     * @param useDefaults true when the task has no stored reminder (applySettings then fills in
     *                    the user's defaults)
     * @param editable    false shows the settings read-only
     */
    public TaskAlertModel(boolean useDefaults, ReminderSettings reminder, boolean editable) {
        super(new GridBagLayout());
        this.reminder = reminder;
        this.useDefaults = useDefaults;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        alertBox.setText(text("Set_Alert"));
        imBox.setText(text("Instant_Message"));
        emailBox.setText(text("Email"));
        mobileBox.setText(text("Mobile_Text_Message"));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridy = 0;
        c.gridwidth = 2;
        add(alertBox, c);
        c.gridwidth = 1;
        c.gridy = 1;
        add(new JLabel(text("Before_Due_Date")), c);
        c.gridx = 1;
        add(row(daysField, new JLabel(text("days")), hoursField, new JLabel(text("hours")), minutesField,
                new JLabel(text("minutes"))), c);
        c.gridx = 0;
        c.gridy = 2;
        add(new JLabel(text("Alert_Time")), c);
        c.gridx = 1;
        add(timeLabel, c);
        c.gridx = 0;
        c.gridy = 3;
        add(imBox, c);
        c.gridy = 4;
        add(emailBox, c);
        c.gridx = 1;
        add(emailField, c);
        c.gridx = 0;
        c.gridy = 5;
        add(mobileBox, c);
        c.gridx = 1;
        add(mobileField, c);
        c.gridx = 0;
        c.gridy = 6;
        add(new JLabel(text("Repeat")), c);
        c.gridx = 1;
        add(row(repeatCountField, new JLabel(text("times_every")), repeatIntervalField, new JLabel(text("minutes"))), c);
        c.gridy = 7;
        c.weighty = 1;
        add(new JPanel(), c);

        // Loading runs before any listener is attached, and the baseline is taken right after, so
        // filling the controls writes nothing back and counts as no change.
        load();
        initialState = state();
        java.awt.event.ActionListener store = e -> store();
        alertBox.addActionListener(store);
        imBox.addActionListener(store);
        emailBox.addActionListener(store);
        mobileBox.addActionListener(store);
        javax.swing.event.ChangeListener change = e -> store();
        daysField.addChangeListener(change);
        hoursField.addChangeListener(change);
        minutesField.addChangeListener(change);
        repeatCountField.addChangeListener(change);
        repeatIntervalField.addChangeListener(change);
        javax.swing.event.DocumentListener typed = new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                store();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                store();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                store();
            }
        };
        emailField.getDocument().addDocumentListener(typed);
        mobileField.getDocument().addDocumentListener(typed);
        // Set only now because refresh reads it.
        this.editable = editable;
        refresh();
    }

    private static String text(String key) {
        return LocaleUtils.getString("Resources/Task/LocaleInfo", key);
    }

    private static JPanel row(Component... parts) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 3, 0));
        for (Component part : parts) {
            p.add(part);
        }
        return p;
    }

    /**
     * The user's default alert for a task without a stored reminder: alertType bit 1 instant
     * message (with sound when sound is true), bit 2 e-mail, bit 4 mobile text; 0 sets no alert.
     */
    public void applySettings(int alertType, int leadDays, int leadHours, int leadMinutes, boolean sound,
            int repeatCount, int repeatInterval) {
        // Defaults apply only to a task without a stored reminder; alertType 0 leaves the controls
        // as loaded.
        if (!useDefaults || alertType == 0) {
            return;
        }
        // The flag stops each setValue from storing. One store follows, and the baseline is reset
        // so the defaults do not count as changes.
        loading = true;
        try {
            alertBox.setSelected(true);
            daysField.setValue(leadDays);
            hoursField.setValue(leadHours);
            minutesField.setValue(leadMinutes);
            // Sound alone also turns on instant message.
            imBox.setSelected((alertType & 1) != 0 || sound);
            emailBox.setSelected((alertType & 2) != 0);
            mobileBox.setSelected((alertType & 4) != 0);
            // Only the spinner minimums are enforced here.
            repeatCountField.setValue(Math.max(0, repeatCount));
            repeatIntervalField.setValue(Math.max(1, repeatInterval));
        } finally {
            loading = false;
        }
        store();
        initialState = state();
    }

    /** The task's due date changed; without a due date no alert can be set. */
    public void setDueDate(Calendar dueDate, boolean noDueDate) {
        this.dueDate = dueDate;
        this.noDueDate = noDueDate;
        store();
    }

    /** Brings the controls in line with the due date and the alert switch. */
    public void refresh() {
        // The controls are enabled only when editable, with the alert on and a due date set.
        boolean on = editable && alertBox.isSelected() && !noDueDate;
        alertBox.setEnabled(editable && !noDueDate);
        for (Component comp : new Component[] { daysField, hoursField, minutesField, imBox, emailBox, mobileBox,
                repeatCountField, repeatIntervalField }) {
            comp.setEnabled(on);
        }
        emailField.setEnabled(on && emailBox.isSelected());
        mobileField.setEnabled(on && mobileBox.isSelected());
        // Shows what store last wrote into the reminder.
        timeLabel.setText(alertBox.isSelected() && !noDueDate ? reminder.describe() : "");
    }

    /** The number of settings changed since the tab was filled. */
    public int countChanges() {
        String now = state();
        int changes = 0;
        // The -1 limit keeps trailing empty strings, so both arrays hold all eleven lines.
        // Changing days from 0 to 1 and ticking e-mail counts 2.
        String[] a = initialState.split("\n", -1);
        String[] b = now.split("\n", -1);
        for (int i = 0; i < a.length; i++) {
            if (!a[i].equals(b[i])) {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Checks the settings before a save; on a problem it shows tab in tabs, tells the user and
     * answers false.
     */
    public boolean verify(JTabbedPane tabs, Component tab) {
        String problem = null;
        // Settings are checked only when an alert will actually be set.
        if (alertBox.isSelected() && !noDueDate) {
            if (!imBox.isSelected() && !emailBox.isSelected() && !mobileBox.isSelected()) {
                problem = text("Choose_how_the_alert_is_sent.");
            } else if (emailBox.isSelected() && emailField.getText().trim().indexOf('@') <= 0) {
                problem = text("Enter_a_valid_e-mail_address.");
            } else if (mobileBox.isSelected() && mobileField.getText().trim().length() == 0) {
                problem = text("Enter_a_mobile_number.");
            }
        }
        if (problem == null) {
            return true;
        }
        tabs.setSelectedComponent(tab);
        JOptionPane.showMessageDialog(this, problem, text("Alert"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    private void load() {
        loading = true;
        try {
            // A negative duration reads as 0, and the alert is on only when duration is above 0.
            int minutes = Math.max(0, reminder.duration);
            alertBox.setSelected(reminder.duration > 0);
            if (minutes > 0) {
                // Example: 1530 minutes gives 1 day, (1530 % 1440) / 60 = 1 hour and 1530 % 60 =
                // 30 minutes. Days are capped at 365. With duration 0 the spinners keep 0 d, 0 h,
                // 15 min.
                daysField.setValue(Math.min(365, minutes / 1440));
                hoursField.setValue((minutes % 1440) / 60);
                minutesField.setValue(minutes % 60);
            }
            imBox.setSelected(reminder.imEnabled);
            emailBox.setSelected(reminder.emailEnabled);
            emailField.setText(reminder.emailAddress == null ? "" : reminder.emailAddress);
            mobileBox.setSelected(reminder.mobileEnabled);
            mobileField.setText(reminder.mobileNumber == null ? "" : reminder.mobileNumber);
            repeatCountField.setValue(Math.max(0, reminder.repeatCount));
            repeatIntervalField.setValue(Math.max(1, reminder.repeatInterval));
        } finally {
            loading = false;
        }
    }

    /** Writes the controls to the reminder settings. */
    private void store() {
        // Ignores events fired while load or applySettings fill the controls.
        if (loading) {
            return;
        }
        // Example: 1 day, 2 h, 15 min gives 1440 + 120 + 15 = 1575 minutes.
        int lead = ((Integer) daysField.getValue()) * 1440 + ((Integer) hoursField.getValue()) * 60
                + ((Integer) minutesField.getValue());
        boolean on = alertBox.isSelected() && !noDueDate;
        // A set alert with no lead time still goes out, one minute before the due time.
        reminder.duration = on ? Math.max(1, lead) : 0;
        reminder.imEnabled = imBox.isSelected();
        reminder.emailEnabled = emailBox.isSelected();
        reminder.emailAddress = emailField.getText().trim();
        reminder.mobileEnabled = mobileBox.isSelected();
        reminder.mobileNumber = mobileField.getText().trim();
        reminder.repeatCount = (Integer) repeatCountField.getValue();
        reminder.repeatInterval = (Integer) repeatIntervalField.getValue();
        if (on && dueDate != null) {
            // The long factor avoids int overflow: 365 days in milliseconds is over 31 billion.
            // Example: 1575 minutes is 94,500,000 ms before the due time.
            reminder.reminderTime = new Date(dueDate.getTimeInMillis() - reminder.duration * 60000L);
        } else {
            // Without a due date or an alert, there is no reminder time.
            reminder.reminderTime = null;
        }
        // Refreshing after each store keeps the enabled states and the time label current.
        refresh();
    }

    /** The settings as text, one line per setting, to count changes. */
    private String state() {
        // The lines are in a fixed order that countChanges compares by position; a new setting
        // needs its own line here.
        return alertBox.isSelected() + "\n" + daysField.getValue() + "\n" + hoursField.getValue() + "\n"
                + minutesField.getValue() + "\n" + imBox.isSelected() + "\n" + emailBox.isSelected() + "\n"
                + emailField.getText().trim() + "\n" + mobileBox.isSelected() + "\n" + mobileField.getText().trim()
                + "\n" + repeatCountField.getValue() + "\n" + repeatIntervalField.getValue();
    }
}
