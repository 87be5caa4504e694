package shared;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * One condition of a search: the column it tests (type: the task table column index, 0 subject,
 * 1 notes, 2 start date, 3 due date, 4 priority, 5 status, 6 percent complete, 7 completed date;
 * see CriterionTypes for custom fields), an operator and the text to compare with.
 * Operators: 0 contains, 1 does not contain, 2 is, 3 is not, 4 starts with, 5 ends with. For
 * numbers and dates 0 and 2 mean equal, 1 and 3 not equal, 4 less / before, 5 greater / after.
 */
public class SearchCriterion {
    public int type;
    public int operator;
    private String text;

    public SearchCriterion(int type, int operator, String text) {
        this.type = type;
        this.operator = operator;
        // Null text is stored as "", so the matchers never meet a null text.
        this.text = text == null ? "" : text;
    }

    public SearchCriterion(SearchCriterion other) {
        this(other.type, other.operator, other.text);
    }

    public String getText() {
        return text;
    }

    public boolean matchesText(String value) {
        // Case is ignored on both sides, and a null value is compared as "".
        String v = value == null ? "" : value.toLowerCase();
        String t = text.toLowerCase();
        switch (operator) {
        case 0:
            return v.contains(t);
        case 1:
            return !v.contains(t);
        case 2:
            return v.equals(t);
        case 3:
            return !v.equals(t);
        case 4:
            return v.startsWith(t);
        case 5:
            return v.endsWith(t);
        default:
            return false;
        }
    }

    public boolean matchesNumber(int value) {
        String t = text.trim();
        // At most 9 digits with an optional minus, so parseInt cannot overflow. Text such as
        // "1234567890" or "+5" matches nothing.
        if (!t.matches("-?\\d{1,9}")) {
            return false;
        }
        // For example, value 3, text "5" and operator 4 (less) gives true.
        return compare(Integer.compare(value, Integer.parseInt(t)));
    }

    /** Compares whole days; text that is not a date matches nothing. */
    public boolean matchesDate(Calendar value) {
        Date wanted = parseDate(text.trim());
        if (wanted == null || value == null) {
            return false;
        }
        Calendar w = Calendar.getInstance();
        w.setTime(wanted);
        // Both sides are rebuilt from year, month and day only, so two times on the same day
        // compare as equal.
        Calendar a = new GregorianCalendar(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH));
        Calendar b = new GregorianCalendar(w.get(Calendar.YEAR), w.get(Calendar.MONTH), w.get(Calendar.DAY_OF_MONTH));
        return compare(a.compareTo(b));
    }

    /**
     * A negative order means the value comes before, or is less than, the text. An unknown
     * operator matches nothing.
     */
    private boolean compare(int order) {
        switch (operator) {
        case 0:
        case 2:
            return order == 0;
        case 1:
        case 3:
            return order != 0;
        case 4:
            return order < 0;
        case 5:
            return order > 0;
        default:
            return false;
        }
    }

    private static Date parseDate(String s) {
        // Tried in order: the locale's short form, its medium form, then yyyy-MM-dd. Fresh
        // instances are made on every call.
        DateFormat[] formats = { DateFormat.getDateInstance(DateFormat.SHORT), DateFormat.getDateInstance(DateFormat.MEDIUM),
                new SimpleDateFormat("yyyy-MM-dd") };
        for (DateFormat f : formats) {
            // Non-lenient, so an impossible day is rejected instead of rolled into the next month.
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            // The whole string must be consumed; trailing characters make that format fail.
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        return null;
    }
}
