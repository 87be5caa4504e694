// Stand-in for the host framework (com.uvc): lengths of time between dates.
package com.uvc.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public final class TimeSpan {

    private TimeSpan() {
    }

    private static LocalDate day(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The number of calendar days from start to end (local time); negative when end is earlier. */
    public static int daysBetween(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(day(start), day(end));
    }

    public static int daysBetween(Calendar start, Calendar end) {
        return daysBetween(start.getTime(), end.getTime());
    }
}
