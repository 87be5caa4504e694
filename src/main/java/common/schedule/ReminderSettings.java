package common.schedule;

import java.text.DateFormat;
import java.util.Date;

/**
 * The reminder (alert) row of a task: an alert is set when duration is above 0; it goes out at
 * reminderTime by instant message, mobile text and/or e-mail, repeatCount times every
 * repeatInterval minutes.
 */
public class ReminderSettings {
    public int id;
    public int duration;
    public Date reminderTime;
    public boolean mobileEnabled;
    public String mobileNumber;
    public boolean emailEnabled;
    public String emailAddress;
    public boolean imEnabled;
    public int repeatCount;
    public int repeatInterval;

    /**
     * @param imEnabled whether the instant-message alert is on for a new reminder
     */
    public ReminderSettings(boolean imEnabled) {
        // Every other field keeps its default, so duration 0 means no alert until a duration is
        // set.
        this.imEnabled = imEnabled;
    }

    /**
     * The time the alert goes out, in the local date-time format; empty without a time.
     */
    public String describe() {
        if (reminderTime == null) {
            return "";
        }
        // Short date and short time in the default locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(reminderTime);
    }
}
