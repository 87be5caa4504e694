package common.items;

import java.text.DateFormat;
import java.util.Date;

/**
 * One detail line of an item: a field id and its value (text or a date).
 */
public class FieldValue {
    private final int id;
    private Object value;

    public FieldValue(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    /**
     * The text form, not the stored object: a date comes back formatted and a null value as "".
     */
    public String getValue() {
        return toString();
    }

    /**
     * Replaces any date with plain text, so toString no longer formats it.
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            // Medium date style in the default locale; the time of day is dropped.
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) value);
        }
        return value.toString();
    }
}
