/*
 * Builds task bookings from database rows and classifies them for views. Two static readers,
 * readWithFolders and read, pull columns by position into locals. They convert a flagged end date
 * from GMT to local time and pass everything to the package-private row constructor; either
 * returns null after logging if any step throws. The public copy constructor clones a booking,
 * sharing its rank and holder and attaching a new handler. isAllowed combines a per-view status
 * and priority filter with matchesMode, which checks the start-to-end span against 24 hours, while
 * countWorkHours and describeSpan measure a span against an 8-to-18 working day.
 */
package app.task;

import shared.fields.ContactLinks;

import com.uvc.data.GroupFolderData;
import com.uvc.database.ResultSetInterface;
import com.uvc.model.QueueItem;
import com.uvc.utils.TimeSpan;
import com.uvc.utils.TimeZoneUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.view.items.HandledItem;
import com.uvc.view.items.ItemHandler;
import com.uvc.view.models.ItemHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Task record built from a database row; fields are public and set once by the constructor, with
 * the item handler and holder attached afterwards by the copy constructor. As a QueueItem it is the
 * ticket (id kindB, number groupCode) that arrived in the queue from the sender, with the
 * contact links as recipients and the label as categories; the row carries no subject.
 */
public class Booking extends QueueItem implements HandledItem {

    /**
     * Mode codes passed to matchesMode, also as the second argument of isAllowed; values outside 0
     * to 3 fall through to the ended-within-24-hours case.
     */
    public static final int MODE_ANY = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_THIRD = 3;
    public String sender;
    public Date startDate;
    public String queue;
    public String ownerName;
    public String assignees;
    public String description;
    public String path;
    public int ownerCode;
    public int status;
    public int duration;
    public Date openDate;
    public Date closeDate;
    public Date dueDate;
    public int groupCode;
    public int hours;
    public int minutes;
    public String pathKey;
    public String label;
    public int priority;
    public int kindB;
    public Date endDate;
    public int countA;
    public int countB;
    public int countC;
    public int countD;
    public int countE;
    public int countF;
    public boolean active;
    public String remark;
    /**
     * Ranking entry for this booking; neither reader sets it, so it stays null unless the copy
     * constructor carries it over from another booking.
     */
    public RankEntry rank;
    /**
     * Handler returned by getHandler; the row constructor leaves it null and the copy constructor
     * sets it.
     */
    ItemHandler context;
    /**
     * Holder returned by getHolder; the row constructor leaves it null and the copy constructor
     * shares the source booking's holder.
     */
    ItemHolder holder;

    /**
     * Passes every field of the source through the row constructor, so the QueueItem part is
     * rebuilt from the same values. It then shares the source's rank and holder objects rather
     * than copying them, and takes the given handler in place of the source's.
     */
    public Booking(Booking booking, ItemHandler context) {
        this(booking.groupCode, booking.sender, booking.startDate, booking.queue, booking.ownerName, booking.assignees, booking.path,
                booking.description, booking.ownerCode, booking.status, booking.duration, booking.openDate,
                booking.closeDate, booking.dueDate, booking.hours, booking.minutes, booking.pathKey, booking.label,
                booking.priority, booking.kindB, booking.endDate, booking.countA, booking.countB, booking.countC,
                booking.countD, booking.countE, booking.countF, booking.active, booking.remark);
        rank = booking.rank;
        holder = booking.holder;
        this.context = context;
    }

    Booking(int groupCode, String sender, Date startDate, String queue, String ownerName, String assignees, String path,
            String description, int ownerCode, int status, int duration, Date openDate, Date closeDate, Date dueDate,
            int hours, int minutes, String pathKey, String label, int priority, int kindB, Date endDate, int countA,
            int countB, int countC, int countD, int countE, int countF, boolean active, String remark) {
        // The queue item receives kindB, groupCode, queue, sender, a null slot, pathKey and label,
        // so each reader's choice for these fields decides it; read passes 0 for kindB and null
        // for pathKey and label.
        super(kindB, groupCode, queue, sender, null, pathKey, label);
        this.sender = sender;
        this.startDate = startDate;
        this.queue = queue;
        this.ownerName = ownerName;
        this.assignees = assignees;
        this.description = description;
        this.path = path;
        this.ownerCode = ownerCode;
        this.status = status;
        this.duration = duration;
        this.openDate = openDate;
        this.closeDate = closeDate;
        this.dueDate = dueDate;
        this.groupCode = groupCode;
        this.hours = hours;
        this.minutes = minutes;
        this.pathKey = pathKey;
        this.label = label;
        this.priority = priority;
        this.kindB = kindB;
        this.endDate = endDate;
        this.countA = countA;
        this.countB = countB;
        this.countC = countC;
        this.countD = countD;
        this.countE = countE;
        this.countF = countF;
        this.active = active;
        this.remark = remark;
    }

    @Override
    public Object getHolder() {
        return holder;
    }

    public int getGroupCode() {
        return groupCode;
    }

    String getPathKey() {
        return pathKey;
    }

    String getDisplayName() {
        return ContactLinks.toDisplayText(pathKey);
    }

    String getLabel() {
        return label;
    }

    /**
     * Linear scan returning the first folder whose code matches, or null when none does; a null
     * array throws, which the readers catch and turn into a null booking.
     */
    static GroupFolderData findFolder(int folderCode, GroupFolderData[] gfdArray) {
        for (GroupFolderData groupFolderData : gfdArray) {
            if (groupFolderData.getFolderCode() == folderCode) {
                return groupFolderData;
            }
        }

        return null;
    }

    /**
     * Reads a row of 28 columns in the fixed positional order below, so the query's column list
     * must match it exactly; the minutes column also serves as a folder code used to fill
     * description and path from gfdArray.
     */
    static Booking readWithFolders(ResultSetInterface data, GroupFolderData[] gfdArray) {
        Booking task;
        try {
            int index = 0;
            String sender = data.getStringNoNull(index++);
            java.util.Date startDate = data.getDate(index++);
            String queue = data.getStringNoNull(index++);
            String ownerName = data.getStringNoNull(index++);
            String assignees = data.getStringNoNull(index++);
            int ownerCode = data.getShort(index++);
            int status = data.getShort(index++);
            int duration = data.getLong(index++);
            java.util.Date openDate = data.getDate(index++);
            java.util.Date closeDate = data.getDate(index++);
            java.util.Date dueDate = data.getDate(index++);
            int groupCode = data.getLong(index++);
            int hours = data.getLong(index++);
            int minutes = data.getLong(index++);
            String pathKey = data.getStringNoNull(index++);
            String label = data.getStringNoNull(index++);
            int priority = data.getShort(index++);
            int kindB = data.getLong(index++);
            java.util.Date endDate = data.getDate(index++);
            // Flag word read only for the GMT bit tested below; it is not kept on the booking.
            int extra = data.getShort(index++);
            int countA = data.getLong(index++);
            int countB = data.getLong(index++);
            int countC = data.getLong(index++);
            int countD = data.getShort(index++);
            int countE = data.getLong(index++);
            int countF = data.getLong(index++);
            boolean active = data.getBoolean(index++);
            String remark = data.getStringNoNull(index++);

            String description = "";
            String path = "";
            // Zero means no folder and leaves description and path empty. For example, minutes 42
            // finds folder 42 for description, then that folder's parent code is looked up for
            // path; either stays empty when its lookup misses.
            if (minutes != 0) {

                GroupFolderData gf = findFolder(minutes, gfdArray);
                if (gf != null) {
                    description = gf.toString();
                    gf = findFolder(gf.getParentCode(), gfdArray);
                    if (gf != null) {
                        path = gf.toString();
                    }
                }
            }

            // flag 0x2000: end date is stored in GMT, shift it to local time
            if (endDate != null && (extra & 0x2000) > 0) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(endDate);
                // Field 12 is Calendar.MINUTE, so the minute offset returned for the default zone
                // against GMT, taken at the end date itself, is added to the end date.
                calendar.add(
                             12,
                             TimeZoneUtils.offsetMinutes(
                                        TimeZone.getDefault().getID(), "GMT", calendar));
                endDate = calendar.getTime();
            }

            task = new Booking(groupCode, sender, startDate, queue, ownerName, assignees, path, description, ownerCode, status,
                                  duration, openDate, closeDate, dueDate, hours, minutes, pathKey, label, priority, kindB,
                                  endDate, countA, countB, countC, countD, countE, countF, active, remark);
        } catch (Throwable t) {
            // Any throwable is logged and yields null, so callers must check the result before
            // use.
            UVCLogger.log(t, null, true);
            task = null;
        }

        return task;
    }

    /**
     * Reads the shorter 19-column layout, where description and path come straight from the row.
     * hours, minutes, kindB and every count except countD become 0, pathKey and label become null,
     * and remark is empty.
     */
    public static Booking read(ResultSetInterface data) {
        Booking task;
        try {
            int index = 0;
            String sender = data.getStringNoNull(index++);
            java.util.Date startDate = data.getDate(index++);
            String queue = data.getStringNoNull(index++);
            String ownerName = data.getStringNoNull(index++);
            String assignees = data.getStringNoNull(index++);
            String description = data.getStringNoNull(index++);
            String path = data.getStringNoNull(index++);
            int ownerCode = data.getShort(index++);
            int status = data.getShort(index++);
            int duration = data.getLong(index++);
            java.util.Date openDate = data.getDate(index++);
            java.util.Date closeDate = data.getDate(index++);
            java.util.Date dueDate = data.getDate(index++);
            int groupCode = data.getLong(index++);
            java.util.Date endDate = data.getDate(index++);
            int extra = data.getShort(index++);
            int priority = data.getShort(index++);
            int countD = data.getShort(index++);
            boolean active = data.getBoolean(index++);

            String remark = "";

            // flag 0x2000: end date is stored in GMT, shift it to local time
            if (endDate != null && (extra & 0x2000) > 0) {
                GregorianCalendar now = new GregorianCalendar();
                now.setTime(endDate);
                now.add(
                      12,
                      TimeZoneUtils.offsetMinutes(
                                 TimeZone.getDefault().getID(), "GMT", now));
                endDate = now.getTime();
            }

            task = new Booking(groupCode, sender, startDate, queue, ownerName, assignees, path, description, ownerCode, status,
                                  duration, openDate, closeDate, dueDate, 0, 0, null, null, priority, 0, endDate, 0, 0, 0,
                                  countD, 0, 0, active, remark);
        } catch (Throwable t) {
            UVCLogger.log(t, null, true);
            task = null;
        }

        return task;
    }

    /**
     * Measures a span in working hours: 10 per day from TimeSpan.daysBetween, plus the hour-of-day
     * difference with the start clamped up to 8 and the end clamped down to 18; minutes are
     * ignored. For example, start 7:40 and end 20:05 give hrs 18 - 8 = 10, added to 10 times the
     * day count.
     */
    public int countWorkHours(java.util.Date dateA, java.util.Date dateB) {
        Calendar a = Calendar.getInstance();
        a.setTime(dateA);
        Calendar b = Calendar.getInstance();
        b.setTime(dateB);
        // Days are taken before the clamping below changes either calendar, so the clamps affect
        // only the hour part.
        int days = TimeSpan.daysBetween(a, b);
        int hrs;
        // Field 11 is Calendar.HOUR_OF_DAY. An end hour before the start hour, such as start 15
        // and end 9, gives 0 hours rather than a negative value.
        if (a.get(11) >= 8) {
            if (b.get(11) <= 18) {
                hrs = b.get(11) - a.get(11);
                if (hrs < 0) {
                    hrs = 0;
                }
            } else {
                b.set(11, 18);
                hrs = b.get(11) - a.get(11);
                if (hrs < 0) {
                    hrs = 0;
                }
            }
        } else {
            a.set(11, 8);
            if (b.get(11) > 18) {
                b.set(11, 18);
            }
            hrs = b.get(11) - a.get(11);
            if (hrs < 0) {
                hrs = 0;
            }
        }

        return days * 10 + hrs;
    }

    /**
     * Repeats the day and clamped-hour computation of countWorkHours but returns a label. Any
     * whole day reports only the day count, as in "2 Day(s)"; otherwise it reports hours, so start
     * 10 and end 15 with no days give "5 Hours".
     */
    public String describeSpan(java.util.Date dateA, java.util.Date dateB) {
        Calendar a = Calendar.getInstance();
        a.setTime(dateA);
        Calendar b = Calendar.getInstance();
        b.setTime(dateB);
        int days = TimeSpan.daysBetween(a, b);
        int hrs;
        if (a.get(11) >= 8) {
            if (b.get(11) <= 18) {
                hrs = b.get(11) - a.get(11);
                if (hrs < 0) {
                    hrs = 0;
                }
            } else {
                b.set(11, 18);
                hrs = b.get(11) - a.get(11);
                if (hrs < 0) {
                    hrs = 0;
                }
            }
        } else {
            a.set(11, 8);
            if (b.get(11) > 18) {
                b.set(11, 18);
            }
            hrs = b.get(11) - a.get(11);
            if (hrs < 0) {
                hrs = 0;
            }
        }

        return days >= 1 ? Integer.toString(days) + " Day(s)" : Integer.toString(hrs) + " Hours";
    }

    public boolean isAllowed(int viewType, int slaType) {
        // The view type is checked first; the SLA type is only tested for eligible bookings.
        return !isEligible(viewType) ? false : matchesMode(slaType);
    }

    /**
     * startDate must be non-null for every mode except MODE_ANY. A span of exactly 24 hours
     * matches neither MODE_SECOND nor the fallback, since both comparisons are strict.
     */
    public boolean matchesMode(int time) {
        if (time == Booking.MODE_ANY) {
            return true;
        }

        if (time == MODE_FIRST) {
            return matchesMode(MODE_SECOND) || matchesMode(MODE_THIRD);
        }

        if (time == MODE_SECOND) {
            // Ended, and took longer than 24 hours (86,400,000 ms) from start to end.
            return endDate != null && endDate.getTime() - startDate.getTime() > 86400000L;
        }

        if (time == MODE_THIRD) {
            // Still open and started more than 24 hours before the current time.
            return endDate == null && System.currentTimeMillis() - startDate.getTime() > 86400000L;
        }

        // Unlisted mode values: ended in under 24 hours.
        return endDate != null && endDate.getTime() - startDate.getTime() < 86400000L;
    }

    private boolean isEligible(int viewType) {
        return switch (viewType) {
            // View types -1, 0 and 2 exclude bookings whose status is 1; view type 2 also excludes
            // priority values 5 to 7.
            case -1, 0, 2 -> {
                // For example, view type 2 with status 0 and priority 6 is rejected, while
                // priority 4 or 8 is admitted.
                yield status == 1 ? false : (viewType == 2 ? priority < 5 || priority > 7 : true);
            }
            // View type 1 admits every booking regardless of status and priority.
            case 1 -> true;
            // View type 3 is the reverse and admits only status 1; unlisted view types admit
            // nothing.
            case 3 -> status == 1;
            default -> {
                yield false;
            }
        };
    }

    @Override
    public ItemHandler getHandler() {
        return context;
    }
}
