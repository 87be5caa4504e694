// Stand-in for the host framework (com.uvc): parses times of day typed by users ("9", "9:30", "14:05", "9:30 pm", "9am").
package com.uvc.widgets;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeParser {

    private static final Pattern TIME =
            Pattern.compile("\\s*(\\d{1,2})(?:[:.](\\d{2}))?(?:[:.](\\d{2}))?\\s*([aApP])?\\.?\\s*[mM]?\\.?\\s*");

    private TimeParser() {
    }

    /** Today's date at the time given, or null when the text is not a time of day. */
    public static Calendar parseTime(String text) {
        if (text == null)
            return null;
        Matcher m = TIME.matcher(text);
        if (!m.matches())
            return null;
        int hour = Integer.parseInt(m.group(1));
        int minute = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        int second = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        String half = m.group(4);
        if (half != null) {
            if (hour < 1 || hour > 12)
                return null;
            hour = hour % 12 + (Character.toLowerCase(half.charAt(0)) == 'p' ? 12 : 0);
        }
        if (hour > 23 || minute > 59 || second > 59)
            return null;
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
