/*
 * Supplies the ordering rule for subclasses: compareTasks tries due date, then start date, then
 * the items' toString text ignoring case, then item code, and keeps the first non-zero result.
 */
package common.items;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders items by due date (items without one last), then start date, then subject, then code;
 * descending reverses the order.
 */
public abstract class SortComparator implements Comparator {
    protected final boolean descending;

    protected SortComparator(boolean descending) {
        this.descending = descending;
    }

    public int compareTasks(ContactLinks a, ContactLinks b) {
        int result = compareDates(a.getDueDate(), b.getDueDate());
        if (result == 0) {
            result = compareDates(a.getStartDate(), b.getStartDate());
        }
        if (result == 0) {
            result = String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
        }
        if (result == 0) {
            result = Integer.compare(a.getItemCode(), b.getItemCode());
        }
        // The sign is flipped once at the end, so a descending order also puts items without dates
        // first.
        return descending ? -result : result;
    }

    private static int compareDates(Date a, Date b) {
        if (a == null) {
            // A null date sorts after any real date, and two nulls tie.
            return b == null ? 0 : 1;
        }
        return b == null ? -1 : a.compareTo(b);
    }
}
