// Stand-in for the host framework (com.uvc): string helpers: splitting, replacing, iCalendar date-times, quoted-printable.
package com.uvc.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class StringUtils {

    private StringUtils() {
    }

    /** The parts of text between the separators, empty parts included; none for null or "". */
    public static String[] split(String text, char separator) {
        if (text == null || text.length() == 0)
            return new String[0];
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /** text with every occurrence of what replaced by with (literally); null stays null. */
    public static String replace(String text, String what, String with) {
        if (text == null || what == null || what.length() == 0)
            return text;
        return text.replace(what, with == null ? "" : with);
    }

    public static String replaceAll(String text, String what, String with) {
        return replace(text, what, with);
    }

    /** Whether an iCalendar date-time is in UTC (ends with Z). */
    public static boolean isUtc(String dateTime) {
        return dateTime != null && dateTime.trim().toUpperCase().endsWith("Z");
    }

    /**
     * The iCalendar form of a date-time: yyyyMMdd'T'HHmmss, in UTC with a trailing Z when utc is set,
     * else in the calendar's own time zone.
     */
    public static String formatDateTime(Calendar cal, boolean utc) {
        Calendar c = cal;
        if (utc) {
            c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(cal.getTimeInMillis());
        }
        return String.format("%04d%02d%02dT%02d%02d%02d%s", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                utc ? "Z" : "");
    }

    /**
     * Parses an iCalendar date (yyyyMMdd) or date-time (yyyyMMdd'T'HHmmss[Z]) in the named time zone
     * (null: the local one; a trailing Z means UTC); null when it is not one.
     */
    public static Date parseDateTime(String text, String timeZone) {
        if (text == null)
            return null;
        String s = text.trim();
        boolean z = s.toUpperCase().endsWith("Z");
        if (z)
            s = s.substring(0, s.length() - 1);
        TimeZone zone = z ? TimeZone.getTimeZone("UTC") : timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
        try {
            if (s.length() < 8)
                return null;
            int year = Integer.parseInt(s.substring(0, 4));
            int month = Integer.parseInt(s.substring(4, 6));
            int day = Integer.parseInt(s.substring(6, 8));
            int hour = 0, minute = 0, second = 0;
            if (s.length() >= 15 && (s.charAt(8) == 'T' || s.charAt(8) == 't')) {
                hour = Integer.parseInt(s.substring(9, 11));
                minute = Integer.parseInt(s.substring(11, 13));
                second = Integer.parseInt(s.substring(13, 15));
            }
            else if (s.length() != 8)
                return null;
            GregorianCalendar c = new GregorianCalendar(zone);
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTime();
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether bytes[offset, offset+length) are valid UTF-8. */
    public static boolean isUtf8(byte[] bytes, int offset, int length) {
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes, offset, length));
            return true;
        }
        catch (CharacterCodingException e) {
            return false;
        }
    }

    /**
     * Quoted-printable encoding (RFC 2045) of text's UTF-8 (utf8) or ISO-8859-1 bytes. With softBreaks
     * lines are cut at 76 characters with "=" line ends; with encodeLineBreaks CR and LF are encoded too.
     */
    public static String encodeQuotedPrintable(String text, boolean utf8, boolean softBreaks, boolean encodeLineBreaks) {
        byte[] bytes = text.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder();
        int lineLength = 0;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            String piece;
            if ((b == '\r' || b == '\n') && !encodeLineBreaks) {
                out.append((char) b);
                lineLength = 0;
                continue;
            }
            boolean trailingSpace = (b == ' ' || b == '\t') && (i + 1 == bytes.length || bytes[i + 1] == '\r' || bytes[i + 1] == '\n');
            if (b >= 33 && b <= 126 && b != '=' || (b == ' ' || b == '\t') && !trailingSpace)
                piece = String.valueOf((char) b);
            else
                piece = String.format("=%02X", b);
            if (softBreaks && lineLength + piece.length() > 75) {
                out.append("=\r\n");
                lineLength = 0;
            }
            out.append(piece);
            lineLength += piece.length();
        }
        return out.toString();
    }

    /** Decodes quoted-printable text whose bytes are UTF-8 (utf8) or ISO-8859-1; soft line breaks are removed. */
    public static String decodeQuotedPrintable(String text, boolean utf8) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=' && i + 1 < text.length() && (text.charAt(i + 1) == '\r' || text.charAt(i + 1) == '\n')) {
                i++;
                if (text.charAt(i) == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
                    i++;
            }
            else if (c == '=' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
                    && Character.digit(text.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else {
                byte[] b = String.valueOf(c).getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }
}
