/*
 * Shows a task's RecurrenceRule in Swing controls and writes each user edit straight back into
 * that same rule object. The constructor builds the controls, fills them from the rule with
 * load(), and only then attaches listeners that call store(). store() rewrites the rule's fields
 * and calls refresh(), which picks the option card and enables or disables controls for the chosen
 * type. A text snapshot of the controls, taken after filling and again after setStartDate, lets
 * countChanges report how many settings the user altered. The loading flag stops store() from
 * running while the code itself sets controls.
 */
package common;

import com.uvc.utils.LocaleUtils;

import common.schedule.RecurrenceRule;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * The Repeat tab of the task editor, working on the task's RecurrenceRule: none, daily, weekly on
 * chosen days, monthly on a date, monthly on a weekday of a week, or yearly; every N units; with
 * an optional end date. Every edit is written to the rule at once (see RecurrenceRule for the
 * meaning of its fields).
 */
public class TaskRepeatModel extends JPanel {

    /** Combo order: index = RecurrenceRule.type. */
    private static final String[] TYPE_KEYS = { "Does_not_repeat", "Weekly", "Monthly_by_weekday", "Monthly",
            "Yearly", "Daily" };

    private final RecurrenceRule rule;
    private final boolean editable;
    private final JComboBox typeCombo = new JComboBox();
    /**
     * The spinner keeps the repeat count between 1 and 99.
     */
    private final JSpinner everyField = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
    private final JLabel unitLabel = new JLabel();
    /**
     * Box d stands for weekday d counting from Sunday as 0, and matches bit d of the weekly
     * dayOfWeek mask.
     */
    private final JCheckBox[] dayBoxes = new JCheckBox[7];
    private final JComboBox positionCombo = new JComboBox();
    private final JComboBox weekdayCombo = new JComboBox();
    private final JCheckBox endBox = new JCheckBox();
    private final JSpinner endField = new JSpinner(new SpinnerDateModel());
    private final CardLayout optionCards = new CardLayout();
    private final JPanel optionPanel = new JPanel(optionCards);
    private Calendar startDate;
    private boolean loading = false;
    private String initialState;

    /**
     * @param useDefaults true when the task has no stored rule (the weekly days then follow the
     *                    start date)
     * @param editable    false shows the rule read-only
     */
    public TaskRepeatModel(boolean useDefaults, RecurrenceRule rule, boolean editable) {
        super(new GridBagLayout());
        this.rule = rule;
        this.editable = editable;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        for (String key : TYPE_KEYS) {
            typeCombo.addItem(text(key));
        }
        // getWeekdays puts Sunday at index 1, so the loops read d + 1 to get box d's name.
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        JPanel days = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
        for (int d = 0; d < 7; d++) {
            dayBoxes[d] = new JCheckBox(weekdays[d + 1]);
            days.add(dayBoxes[d]);
            weekdayCombo.addItem(weekdays[d + 1]);
        }
        // Position indexes run 0 to 4, where 4 means the last week of the month.
        for (String key : new String[] { "first", "second", "third", "fourth", "last" }) {
            positionCombo.addItem(text(key));
        }
        JPanel weekdayPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
        weekdayPanel.add(positionCombo);
        weekdayPanel.add(weekdayCombo);
        // refresh() switches between these card names by type.
        optionPanel.add(new JPanel(), "none");
        optionPanel.add(days, "weekly");
        optionPanel.add(weekdayPanel, "weekday");
        endField.setEditor(new JSpinner.DateEditor(endField, "yyyy-MM-dd"));

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridx = 0;
        c.gridy = 0;
        add(new JLabel(text("Repeat")), c);
        c.gridx = 1;
        add(typeCombo, c);
        c.gridx = 0;
        c.gridy = 1;
        add(new JLabel(text("Every")), c);
        c.gridx = 1;
        JPanel every = new JPanel(new FlowLayout(FlowLayout.LEADING, 3, 0));
        every.add(everyField);
        every.add(unitLabel);
        add(every, c);
        c.gridx = 1;
        c.gridy = 2;
        add(optionPanel, c);
        c.gridx = 0;
        c.gridy = 3;
        add(endBox, c);
        endBox.setText(text("End_by"));
        c.gridx = 1;
        add(endField, c);
        c.gridy = 4;
        c.weighty = 1;
        add(new JPanel(), c);

        // Filling happens before the listeners are attached, so it does not call store().
        load();
        if (useDefaults && rule.type == 0) {
            // The default end date, one year ahead, only goes into the spinner; the rule keeps no
            // end date until a later store().
            endField.setValue(new Date(System.currentTimeMillis() + 365L * 86400000L));
        }
        // The snapshot is taken after the defaults, so they do not count as changes.
        initialState = state();
        typeCombo.addActionListener(e -> store());
        everyField.addChangeListener(e -> store());
        positionCombo.addActionListener(e -> store());
        weekdayCombo.addActionListener(e -> store());
        endBox.addActionListener(e -> store());
        endField.addChangeListener(e -> store());
        for (JCheckBox box : dayBoxes) {
            box.addActionListener(e -> store());
        }
        // Sets the shown card and the enabled state for the loaded type.
        refresh();
    }

    private static String text(String key) {
        return LocaleUtils.getString("Resources/Task/LocaleInfo", key);
    }

    /**
     * The task's start date: a weekly rule without days repeats on its weekday, and a monthly
     * weekday rule starts from its weekday and week.
     */
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
        // Only a rule that does not repeat yet takes its defaults from the start date, so a stored
        // rule's days are never overwritten.
        if (startDate == null || rule.type != 0) {
            return;
        }
        // Setting the combo selections fires their listeners, and the flag keeps store() out.
        loading = true;
        try {
            // Calendar counts Sunday as 1, so Wednesday (4) becomes box 3.
            int day = startDate.get(Calendar.DAY_OF_WEEK) - 1;
            for (int d = 0; d < 7; d++) {
                dayBoxes[d].setSelected(d == day);
            }
            weekdayCombo.setSelectedIndex(day);
            // The week of the month comes from the day: the 15th gives 14 / 7 = 2, which is
            // "third".
            positionCombo.setSelectedIndex(Math.min(4, (startDate.get(Calendar.DAY_OF_MONTH) - 1) / 7));
        } finally {
            loading = false;
        }
        // Taken again so the start-date defaults are not counted as user changes.
        initialState = state();
    }

    /** The number of settings changed since the tab was filled. */
    public int countChanges() {
        // The -1 limit keeps the empty last field when no end date is ticked, so both arrays have
        // seven entries.
        String[] a = initialState.split("\n", -1);
        String[] b = state().split("\n", -1);
        int changes = 0;
        for (int i = 0; i < a.length; i++) {
            if (!a[i].equals(b[i])) {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Checks the rule before a save; on a problem it shows tab in tabs, tells the user and
     * answers false.
     */
    public boolean verify(JTabbedPane tabs, Component tab) {
        String problem = null;
        // A weekly rule with no bit set among the seven day bits cannot repeat.
        if (rule.type == 1 && (rule.dayOfWeek & 0x7f) == 0) {
            problem = text("Choose_at_least_one_day_of_the_week.");
        } else if (rule.type != 0 && rule.hasEndDate && startDate != null && rule.endDate != null
                && rule.endDate.before(startDate.getTime())) {
            problem = text("The_end_date_is_before_the_start_date.");
        }
        if (problem == null) {
            return true;
        }
        // The tab with the problem is brought to the front before the warning appears.
        tabs.setSelectedComponent(tab);
        JOptionPane.showMessageDialog(this, problem, text("Repeat"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    private void load() {
        loading = true;
        try {
            // The stored type is clamped to the combo's range 0 to 5.
            typeCombo.setSelectedIndex(Math.max(0, Math.min(TYPE_KEYS.length - 1, rule.type)));
            // For a monthly weekday rule, monthInterval holds the repeat count, interval holds the
            // week position and dayOfWeek holds a weekday index; other types keep the count in
            // interval and a day mask in dayOfWeek.
            if (rule.type == 2) {
                everyField.setValue(Math.max(1, rule.monthInterval));
                positionCombo.setSelectedIndex(Math.max(0, Math.min(4, rule.interval)));
                weekdayCombo.setSelectedIndex(Math.max(0, rule.dayOfWeek % 7));
            } else {
                // A rule that does not repeat stores interval 0, and the spinner shows 1 instead.
                everyField.setValue(Math.max(1, Math.min(99, rule.interval)));
            }
            if (rule.type == 1) {
                for (int d = 0; d < 7; d++) {
                    dayBoxes[d].setSelected((rule.dayOfWeek & (1 << d)) != 0);
                }
            }
            endBox.setSelected(rule.hasEndDate);
            // Without a stored end date, the spinner keeps the value it already had.
            if (rule.endDate != null) {
                endField.setValue(rule.endDate);
            }
        } finally {
            loading = false;
        }
    }

    /** Writes the controls to the rule. */
    private void store() {
        if (loading) {
            return;
        }
        int type = typeCombo.getSelectedIndex();
        rule.type = type;
        // The model was built with int arguments, so its value is an Integer.
        int every = (Integer) everyField.getValue();
        if (type == 2) {
            rule.monthInterval = every;
            rule.interval = positionCombo.getSelectedIndex();
            rule.dayOfWeek = weekdayCombo.getSelectedIndex();
        } else {
            // A rule that does not repeat stores interval 0.
            rule.interval = type == 0 ? 0 : every;
            int mask = 0;
            if (type == 1) {
                for (int d = 0; d < 7; d++) {
                    if (dayBoxes[d].isSelected()) {
                        // Monday and Friday set bits 1 and 5, which gives a mask of 34.
                        mask |= 1 << d;
                    }
                }
            }
            // Types other than weekly store an empty mask.
            rule.dayOfWeek = mask;
            rule.monthInterval = 0;
        }
        // The end date is kept only for a repeating rule with the box ticked; otherwise it is
        // cleared to null.
        rule.hasEndDate = type != 0 && endBox.isSelected();
        rule.endDate = rule.hasEndDate ? (Date) endField.getValue() : null;
        refresh();
    }

    private void refresh() {
        int type = typeCombo.getSelectedIndex();
        optionCards.show(optionPanel, type == 1 ? "weekly" : type == 2 ? "weekday" : "none");
        // Units are indexed by type, so types 2 and 3 both show months.
        String[] units = { "", "weeks", "months", "months", "years", "days" };
        unitLabel.setText(type == 0 ? "" : text(units[type]));
        typeCombo.setEnabled(editable);
        for (Component comp : new Component[] { everyField, positionCombo, weekdayCombo, endBox }) {
            // Controls for a rule that does not repeat, or for a read-only tab, are disabled.
            comp.setEnabled(editable && type != 0);
        }
        for (JCheckBox box : dayBoxes) {
            box.setEnabled(editable && type == 1);
        }
        // The date field is usable only while the end box is ticked.
        endField.setEnabled(editable && type != 0 && endBox.isSelected());
    }

    private String state() {
        // The state has seven lines: type, count, the seven day bits such as "0100010", position,
        // weekday, end flag, and the end date or an empty string.
        StringBuilder days = new StringBuilder();
        for (JCheckBox box : dayBoxes) {
            days.append(box.isSelected() ? '1' : '0');
        }
        return typeCombo.getSelectedIndex() + "\n" + everyField.getValue() + "\n" + days + "\n"
                + positionCombo.getSelectedIndex() + "\n" + weekdayCombo.getSelectedIndex() + "\n" + endBox.isSelected()
                + "\n" + (endBox.isSelected() ? endField.getValue() : "");
    }
}
