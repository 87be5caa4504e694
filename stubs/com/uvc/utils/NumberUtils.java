// Stand-in for the host framework (com.uvc): number parsing.
package com.uvc.utils;

public final class NumberUtils {

    private NumberUtils() {
    }

    /** The decimal number in text (spaces around it ignored), or def when text is null or no number. */
    public static int parseInt(String text, int def) {
        if (text == null)
            return def;
        try {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    /** The same as parseInt. */
    public static int toInt(String text, int def) {
        return parseInt(text, def);
    }
}
