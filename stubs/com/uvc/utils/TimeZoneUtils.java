// Stand-in for the host framework (com.uvc): time zone helpers.
package com.uvc.utils;

import java.util.Calendar;
import java.util.TimeZone;

public final class TimeZoneUtils {

    private TimeZoneUtils() {
    }

    /** How many minutes the zone from is ahead of the zone to at the calendar's instant. */
    public static int offsetMinutes(String from, String to, Calendar at) {
        long t = at.getTimeInMillis();
        int diff = TimeZone.getTimeZone(from).getOffset(t) - TimeZone.getTimeZone(to).getOffset(t);
        return diff / 60000;
    }
}
