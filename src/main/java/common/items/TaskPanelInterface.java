package common.items;

import java.awt.Frame;
import java.util.Calendar;

/**
 * What a module that handles task items offers the other item handlers: edits of several items
 * at once (moves and copies among them) and date changes.
 */
public interface TaskPanelInterface {
    boolean handleItems(ContactLinks[] items, Frame frame, int flag);

    boolean handleItemsWithFlag(ContactLinks[] items, Frame frame, int flag, int flag2);

    boolean handleItemsWithStrings(ContactLinks[] items, Frame frame, String[] values, int flag);

    /**
     * One item at a time; the dates come as Calendars, so they carry the time of day along with
     * the date.
     */
    boolean applyDateChange(ContactLinks item, Frame frame, Calendar dueDate, Calendar startDate, Calendar startCalendar, int flag);
}
