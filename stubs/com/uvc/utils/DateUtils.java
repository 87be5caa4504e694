// Stand-in for the host framework (com.uvc): date helpers.
package com.uvc.utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

    private DateUtils() {
    }

    private static Calendar calendar(Date d) {
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        return c;
    }

    /** Whether both are on the same calendar day (local time); false when one is null. */
    public static boolean isSameDay(Calendar a, Calendar b) {
        if (a == null || b == null)
            return false;
        Calendar x = calendar(a.getTime());
        Calendar y = calendar(b.getTime());
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && isSameDay(calendar(a), calendar(b));
    }

    public static boolean isSameDay(Calendar a, Date b) {
        return a != null && b != null && isSameDay(a, calendar(b));
    }

    public static boolean isSameDay(Date a, Calendar b) {
        return a != null && b != null && isSameDay(calendar(a), b);
    }

    /** Whether the time of day is exactly 00:00:00.000. */
    public static boolean isMidnight(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0
                && c.get(Calendar.MILLISECOND) == 0;
    }

    /** Whether the value is a date without a time of day. */
    public static boolean isDateOnly(Calendar c) {
        return isMidnight(c);
    }

    /** Whether the value stands for "no date": the epoch or earlier. */
    public static boolean isEmptyDate(Calendar c) {
        return c.getTimeInMillis() <= 0L;
    }

    /** The date format of a style (DateFormat.FULL ... SHORT) in the user's locale. */
    public static DateFormat getFormat(int style) {
        return DateFormat.getDateInstance(style, Locale.getDefault());
    }

    /**
     * Formats date with format in the time zone (null: the format's own) and locale (null: the
     * user's); with weekday the day's name comes first, and with time the time of day (short) follows.
     */
    public static String format(Date date, TimeZone zone, Locale locale, DateFormat format, boolean weekday, boolean time) {
        Locale l = locale != null ? locale : Locale.getDefault();
        DateFormat f = (DateFormat) format.clone();
        if (zone != null)
            f.setTimeZone(zone);
        StringBuilder b = new StringBuilder();
        if (weekday) {
            java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("EEEE", l);
            day.setTimeZone(f.getTimeZone());
            b.append(day.format(date)).append(", ");
        }
        b.append(f.format(date));
        if (time) {
            DateFormat t = DateFormat.getTimeInstance(DateFormat.SHORT, l);
            t.setTimeZone(f.getTimeZone());
            b.append(' ').append(t.format(date));
        }
        return b.toString();
    }
}
