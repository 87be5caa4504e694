/*
 * Turns a stored recurrence row into the next occurrence after a date (nextDate) and a readable
 * sentence (describe). Both methods read the same fields: interval is a step for types 1, 3, 4 and
 * 5, but a week position for type 2, where monthInterval is the step. Dates are computed in the
 * default time zone and keep the time of day of the input.
 */
package common.schedule;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The recurrence row of a task. type: 0 none, 1 weekly (dayOfWeek is a day mask, bit 0 = Sunday,
 * every interval weeks), 2 monthly by weekday (interval is the week position 0..3, 4 = last;
 * dayOfWeek is the day index 0 = Sunday; every monthInterval months), 3 monthly by date and
 * 4 yearly (every interval months / years), 5 daily (every interval days).
 */
public class RecurrenceRule {
    public int id;
    public int type;
    public int interval;
    public int dayOfWeek;
    public int monthInterval;
    public boolean hasEndDate;
    public Date endDate;

    private static final String[] POSITIONS = { "first", "second", "third", "fourth", "last" };

    /**
     * The first occurrence after the given date; the date itself when there is no recurrence.
     */
    public Date nextDate(Date from) {
        if (from == null || type == 0) {
            return from;
        }
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(from);
        // A zero or negative interval counts as 1, so types 3, 4 and 5 always move past from.
        int step = Math.max(1, interval);
        switch (type) {
        case 1:
            return nextWeekly(c, step);
        case 2:
            return nextMonthlyByWeekday(c, Math.max(1, monthInterval));
        case 3:
            // Adding months clamps the day, so from the 31st one month on lands on the 30th of a
            // 30-day month.
            c.add(Calendar.MONTH, step);
            return c.getTime();
        case 4:
            c.add(Calendar.YEAR, step);
            return c.getTime();
        case 5:
            c.add(Calendar.DAY_OF_MONTH, step);
            return c.getTime();
        default:
            return from;
        }
    }

    private Date nextWeekly(GregorianCalendar c, int step) {
        // An empty day mask falls back to the weekday of from itself.
        int mask = dayOfWeek & 0x7f;
        if (mask == 0) {
            mask = 1 << (c.get(Calendar.DAY_OF_WEEK) - 1);
        }
        GregorianCalendar weekStart = (GregorianCalendar) c.clone();
        // Moves back to the Sunday of from's week, so from's own week is week 0.
        weekStart.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - 1));
        for (int i = 1; i <= 7 * step + 7; i++) {
            GregorianCalendar d = (GregorianCalendar) c.clone();
            d.add(Calendar.DAY_OF_MONTH, i);
            // Subtracting 0.5 before rounding floors the quotient: days 0 to 6 give week 0, and
            // days 7 to 13 give week 1. startOfDay adds the DST offset so that spans across a
            // daylight-saving change divide into whole days.
            int week = (int) Math.round((startOfDay(d) - startOfDay(weekStart)) / (7 * 86400000.0) - 0.5);
            int day = d.get(Calendar.DAY_OF_WEEK) - 1;
            // Example: from a Wednesday with step 2 and only Monday in the mask, the next Monday
            // falls in week 1 and is skipped. The Monday after that falls in week 2 and is
            // returned, 12 days later.
            if (week % step == 0 && (mask & (1 << day)) != 0) {
                return d.getTime();
            }
        }
        return c.getTime();
    }

    private static long startOfDay(Calendar c) {
        GregorianCalendar d = new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return d.getTimeInMillis() + d.get(Calendar.DST_OFFSET);
    }

    private Date nextMonthlyByWeekday(GregorianCalendar c, int months) {
        GregorianCalendar d = (GregorianCalendar) c.clone();
        // The search starts at the 1st of the month that lies months ahead.
        d.set(Calendar.DAY_OF_MONTH, 1);
        d.add(Calendar.MONTH, months);
        int weekday = (dayOfWeek % 7) + 1;
        // Position 4 or above means the last such weekday, so the walk goes back from the month's
        // final day.
        if (interval >= 4) {
            d.set(Calendar.DAY_OF_MONTH, d.getActualMaximum(Calendar.DAY_OF_MONTH));
            while (d.get(Calendar.DAY_OF_WEEK) != weekday) {
                d.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            while (d.get(Calendar.DAY_OF_WEEK) != weekday) {
                d.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Example: if the month starts on a Thursday and dayOfWeek is 1 (Monday), the walk
            // stops on day 5, and interval 2 (third) adds 14 days to reach day 19.
            d.add(Calendar.DAY_OF_MONTH, 7 * Math.max(0, interval));
        }
        return d.getTime();
    }

    /**
     * A one-line text of the rule, e.g. "Every 2 weeks on Monday, Wednesday until 3/1/27".
     */
    public String describe() {
        // getWeekdays is indexed by Calendar day constants with SUNDAY = 1, so mask bit k reads
        // days[k + 1].
        String[] days = new DateFormatSymbols().getWeekdays();
        int step = Math.max(1, interval);
        StringBuilder text = new StringBuilder();
        switch (type) {
        case 0:
            return "";
        case 1:
            text.append(step == 1 ? "Every week" : "Every " + step + " weeks");
            String sep = " on ";
            for (int k = 0; k < 7; k++) {
                if ((dayOfWeek & (1 << k)) != 0) {
                    text.append(sep).append(days[k + 1]);
                    sep = ", ";
                }
            }
            break;
        case 2:
            int months = Math.max(1, monthInterval);
            // The position is clamped to 0..4, so an interval above 4 reads "last", as in
            // nextMonthlyByWeekday.
            text.append("The ").append(POSITIONS[Math.min(4, Math.max(0, interval))]).append(' ')
                .append(days[(dayOfWeek % 7) + 1]).append(months == 1 ? " of every month" : " of every " + months + " months");
            break;
        case 3:
            text.append(step == 1 ? "Every month" : "Every " + step + " months");
            break;
        case 4:
            text.append(step == 1 ? "Every year" : "Every " + step + " years");
            break;
        case 5:
            text.append(step == 1 ? "Every day" : "Every " + step + " days");
            break;
        default:
            return "";
        }
        if (hasEndDate && endDate != null) {
            text.append(" until ").append(DateFormat.getDateInstance(DateFormat.SHORT).format(endDate));
        }
        return text.toString();
    }
}
