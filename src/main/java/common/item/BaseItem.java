package common.item;

import common.items.ContactLinks;

/**
 * A module item shown in the lists: adds the access mode (low nibble 1 read-only, 2 full access)
 * and the work-time text format ("1d 2h 30m", 8 hours a day).
 */
public abstract class BaseItem extends ContactLinks {
    public int mode;

    public String getTitle() {
        return toString();
    }

    public boolean isReadOnly() {
        // Only the low 4 bits count. Mode 0x21 is read-only, and 0x12 is not.
        return (mode & 0x0F) == 1;
    }

    /** Only saved, unlocked items that the user may change can be dragged to another place. */
    public boolean isMovable() {
        return itemCode != 0 && !isReadOnly() && !isLocked();
    }

    public abstract boolean hasAlerts();

    /** Minutes as "1d 2h 30m" (a day is 8 working hours); 0 gives "". */
    public static String formatWork(int minutes) {
        if (minutes <= 0) {
            return "";
        }
        // 630 minutes are 1 day (480), then 2 hours (120 of the remaining 150), then 30 minutes,
        // giving "1d 2h 30m". 60 gives "1h".
        int days = minutes / 480;
        int hours = (minutes % 480) / 60;
        int mins = minutes % 60;
        StringBuilder text = new StringBuilder();
        if (days > 0) {
            text.append(days).append('d');
        }
        if (hours > 0) {
            text.append(text.length() > 0 ? " " : "").append(hours).append('h');
        }
        if (mins > 0) {
            text.append(text.length() > 0 ? " " : "").append(mins).append('m');
        }
        return text.toString();
    }

    /**
     * Reads "1d 2h 30m", "2.5h", "90m" or a bare number of hours back into minutes (a week is
     * 5 days); text that does not parse gives 0.
     */
    public static int parseWork(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim().toLowerCase().replace(',', '.');
        // A bare number counts as hours. "2.5" and "2,5" both give 150 minutes.
        if (s.matches("\\d+(\\.\\d+)?")) {
            return (int) Math.round(Double.parseDouble(s) * 60);
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm])\\s*").matcher(s);
        double total = 0;
        int end = 0;
        // Each unit must follow the previous one with nothing between. "1d 2h" gives 600, and "1d
        // x 2h" gives 0.
        while (m.find() && m.start() == end) {
            double value = Double.parseDouble(m.group(1));
            char unit = m.group(2).charAt(0);
            // A week is 2400 minutes (5 days of 480).
            total += value * (unit == 'w' ? 2400 : unit == 'd' ? 480 : unit == 'h' ? 60 : 1);
            end = m.end();
        }
        return end == s.length() && end > 0 ? (int) Math.round(total) : 0;
    }
}
