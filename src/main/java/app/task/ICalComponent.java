/*
 * Holds one calendar entry's properties as raw strings plus a numeric priority, and converts them
 * in both directions. parse() fills the fields from a text block, joining continued lines and
 * decoding escaped or quoted-printable values. toICalString() writes them back as a VEVENT,
 * optionally wrapped in a VCALENDAR. Helpers map priority and status to and from list indexes,
 * read recurrence rules in both the FREQ= form and a short space-separated form, write the short
 * form, and add a DURATION to a Calendar. The utf8 flag affects only output encoding; decoding
 * takes the charset from each property line.
 */
package app.task;

import common.schedule.RecurrenceRule;

import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.util.Calendar;

/**
 * Parses and formats iCal events.
 */
public class ICalComponent {
  /**
   * Read only by formatProperty when encoding output; parse() never sets it.
   */
  boolean utf8 = false;

  String uid;
  String summary;
  String dtStart;
  String due;
  String duration;
  int priority;
  String status;
  String categories;
  String description;
  String created;
  String rrule;
  
  String classification;
  String icalMethod;
  String organizer;
  String attendee;
  String dtStamp;

  /**
   * Indexed by weekday with Sunday as 0, so bit k of a weekly day mask and a monthly dayOfWeek value
   * both refer to weekdayCodes[k].
   */
  static final String[] weekdayCodes = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
  /**
   * Indexes 0, 2 and 4 share one name, so getStatusIndex() maps that name back to 0, the first
   * match.
   */
  static final String[] statusNames = {"IN-PROCESS", "COMPLETED", "IN-PROCESS", "CANCELLED", "IN-PROCESS"};

  /**
   * Maps indexes 0, 1, 2–3 to priorities 3, 2, 1. Larger indexes map in bands: 4–7 give 3, 8–10
   * give 2, and 11 and up give 1. For example, i=9 fails the first four tests, passes i < 11, and
   * gives 2; a negative index passes i < 8 and gives 3.
   */
  void setPriorityFromIndex(int i) {
    if (i == 0) {
      priority = 3;
    } else if (i == 1) {
      priority = 2;
    } else if (i == 2 || i == 3) {
      priority = 1;
    } else if (i < 8) {
      priority = 3;
    } else if (i < 11) {
      priority = 2;
    } else {
      priority = 1;
    }
  }

  /**
   * Inverts only the first three indexes. Priority 1 gives 2 and 3 gives 0, and any other value,
   * including 0 or 2, gives 1.
   */
  int getPriorityIndex() {
    return priority == 1 ? 2 : priority == 3 ? 0 : 1;
  }

  void setStatusFromIndex(int i) {
    // An index past the end falls back to 0; the index must not be negative.
    status = statusNames[i >= statusNames.length ? 0 : i];
  }

  /**
   * Requires status to be set; a name not in the list gives 0.
   */
  int getStatusIndex() {
    for (int i = 0; i < statusNames.length; i++) {
      if (status.equalsIgnoreCase(statusNames[i])) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Every field of r is reset first, so a null or unrecognised rule leaves type 0 and no end date.
   */
  void parseRecurrence(RecurrenceRule r) {
    r.type = 0;
    r.interval = 0;
    r.dayOfWeek = 0;
    r.monthInterval = 0;
    r.hasEndDate = false;
    r.endDate = null;
    if (rrule == null) {
      // nothing to parse
    } else if (rrule.indexOf("FREQ=") != -1) {
      // iCalendar style
      String[] rules = StringUtils.split(rrule, ';');
      // Set for a yearly rule with BYDAY, which is stored as monthly by weekday with the interval
      // counted in months.
      boolean years = false;
      for (int i = 0; i < rules.length; i++) {
        int p;
        if (rules[i].indexOf("FREQ=") != -1) {
          if (rules[i].indexOf("DAILY") != -1) {
            r.type = 5; // daily
          } else if (rules[i].indexOf("WEEKLY") != -1) {
            r.type = 1; // weekly
          } else if (rules[i].indexOf("MONTHLY") != -1) {
            // BYDAY is searched in the whole rule, not just this part, so its position among the
            // parts does not matter.
            if (rrule.indexOf("BYDAY=") != -1) {
              r.type = 2; // monthly by weekday
            } else {
              r.type = 3; // monthly by date
            }
          } else if (rules[i].indexOf("YEARLY") != -1) {
            if (rrule.indexOf("BYDAY=") != -1) {
              r.type = 2; // monthly by weekday
              years = true;
            } else {
              r.type = 4; // yearly
            }
          }
        }
        // This relies on FREQ coming before INTERVAL, since type and years decide where the
        // value goes.
        if ((p = rules[i].indexOf("INTERVAL=")) != -1) {
          // For example, FREQ=YEARLY;INTERVAL=2;BYDAY=... gives type 2 and monthInterval 24.
          short c = (short)NumberUtils.parseInt(rules[i].substring(p + 9), 1);
          if (years) {
            c *= 12;
          }
          if (r.type == 2) {
            r.monthInterval = c;
          } else {
            r.interval = c;
          }
        }
        if ((p = rules[i].indexOf("BYDAY=")) != -1) {
          String[] cc = StringUtils.split(rules[i].substring(p + 6), ',');
          // Only the first BYDAY entry is read. A "1" or no digit leaves interval 0; "2", "3" and
          // "4" give 1, 2 and 3; "-1", tested first, gives 4. For example, "BYDAY=2TU" gives
          // interval 1 and dayOfWeek 2.
          if (r.type == 2) {
            // Monthly by weekday position
            if (cc[0].indexOf("-1") != -1) {
              r.interval = 4; // last
            } else if (cc[0].indexOf('2') != -1) {
              r.interval = 1;
            } else if (cc[0].indexOf('3') != -1) {
              r.interval = 2;
            } else if (cc[0].indexOf('4') != -1) {
              r.interval = 3;
            }
            // For type 2, dayOfWeek holds a single weekday index, not a mask.
            for (short dayCode = 0; dayCode < 7; dayCode++) {
              if (cc[0].indexOf(weekdayCodes[dayCode]) != -1) {
                r.dayOfWeek = dayCode;
                break;
              }
            }

          } else {
            // For each recurrence day
            for (int k = 0; k < cc.length; k++) {
              // For other types, dayOfWeek becomes a mask: "BYDAY=MO,WE" sets bits 1 and 3, giving
              // 10.
              for (short dayCode = 0; dayCode < 7; dayCode++) {
                if (cc[k].indexOf(weekdayCodes[dayCode]) != -1) {
                  r.dayOfWeek |= 1 << dayCode; 	   
                  break;
                }
              }
            }
          }
        }
        if ((p = rules[i].indexOf("UNTIL=")) != -1) {
          r.hasEndDate = true;
          // UNTIL is always parsed as GMT.
          r.endDate = StringUtils.parseDateTime(rules[i].substring(p + 6), "GMT");
        }
      }
    } else {
      // The short form starts with a code and count, such as "W1" or "MP2", followed by
      // space-separated tokens. A rule with no space sets nothing and then returns at the end-date
      // check below.
      int space = rrule.indexOf(' ');
      if (space == -1) {
        // not a recognizable rule
      } else if (rrule.charAt(0) == 'D') {
        // For example, "D2 #5" gives interval 2 and type 5.
        r.interval = (short)NumberUtils.parseInt(rrule.substring(1, space), 1);
        r.type = 5;
      } else if (rrule.charAt(0) == 'W') {
        r.interval = (short)NumberUtils.parseInt(rrule.substring(1, space), 1);
        int i = space + 1;
        int z;
        // Each token after the code is matched against weekday codes. A trailing end token such as
        // "#0" matches none and adds no bit, so "W1 MO WE #0" gives mask 10.
        do {
          z = rrule.indexOf(' ', i);
          String cc = z == -1 ? rrule.substring(i) : rrule.substring(i, z);
          i = z + 1;
          for (int k = 0; k < 7; k++) {
            if (weekdayCodes[k].equals(cc)) {
              r.dayOfWeek |= 1 << k;
              break;
            }
          }
        } while (z != -1);
        r.type = 1;
      } else if (rrule.charAt(0) == 'M' && rrule.charAt(1) == 'D') {
        r.interval = (short)NumberUtils.parseInt(rrule.substring(2, space), 1);
        r.type = 3;
      } else if (rrule.charAt(0) == 'Y' && (rrule.charAt(1) == 'D' || rrule.charAt(1) == 'M')) {
        r.interval = (short)NumberUtils.parseInt(rrule.substring(2, space), 1);
        r.type = 4;
      } else if (rrule.charAt(0) == 'M' && rrule.charAt(1) == 'P') {
        r.monthInterval = (short)NumberUtils.parseInt(rrule.substring(2, space), 1);
        // A '-' marks the last week, as written by buildRecurrenceRule as " 1-".
        int i = rrule.indexOf('-');
        if (i != -1) {
          r.interval = 4; // last
        } else {
          i = rrule.indexOf('+');
          if (i == -1) {
            return;
          }
          // The digit just before '+' is the week position, e.g. "MP1 2+ TU" gives interval 2 and
          // dayOfWeek 2.
          r.interval = (short)NumberUtils.parseInt("" + rrule.charAt(i - 1), 1);
        }
        // The weekday code follows the position marker and a space
        int start = i + 2;
        // For example, in "MP1 1- FR", i+2 lands on "FR", giving dayOfWeek 5.
        int end = rrule.indexOf(' ', start);
        String cc = end == -1 ? rrule.substring(start) : rrule.substring(start, end);
        for (short dayCode = 0; dayCode < 7; dayCode++) {
          if (weekdayCodes[dayCode].equals(cc)) {
            r.dayOfWeek = dayCode;
            break;
          }
        }
        r.type = 2;
      }
      // Shared by all short forms: the last token is taken as the end marker. Either "#n" or a
      // date string of at least 8 characters is accepted.
      r.hasEndDate = false;
      int i = rrule.lastIndexOf(' ');
      if (i == -1) {
        return;
      }
      String xd = rrule.substring(i + 1).trim();
      // A last token of 0 or 1 characters, or a 2–7 character token such as a weekday code, sets
      // no end date; "W1 MO" therefore has none.
      if (xd.length() < 2) {
        return;
      }
      if (xd.charAt(0) == '#') {
        // The parsed count is discarded, so "#n" leaves hasEndDate false.
        NumberUtils.parseInt(xd.substring(1), 0);
      } else {
        if (xd.length() >= 8) {
          r.hasEndDate = true;
          // The zone is GMT only when the string is marked as UTC; otherwise null is passed.
          r.endDate = StringUtils.parseDateTime(xd, StringUtils.isUtc(xd) ? "GMT" : null);
        }
      }
    }
  }

  /**
   * The output is the short form read by parseRecurrence, e.g. type=1, offset=1, dayOfWeek=10 gives "W1 MO
   * WE".
   */
  void buildRecurrenceRule(int type, int offset, int dayOfWeek, int monthInterval, boolean until, Calendar untilDate, Calendar s, boolean warn) {
    rrule = null;
    if (type == 1) { // weekly
      rrule = "W";
      rrule += Integer.toString(offset);
      // The mask bit walks 1, 2, 4 and upwards, in step with weekdayCodes[k].
      int code = 1;
      for (int k = 0; k < 7; k++) {	
        if ((dayOfWeek & code) > 0) {
          rrule += ' ' + weekdayCodes[k];
        }
        code <<= 1;
      }
    } else if (type == 3) { // monthly by date
      rrule = "MD";
      rrule += Integer.toString(offset);
      if (warn) {
        // For example, a start on the 15th gives "MD1 15+".
        rrule += ' ' + Integer.toString(s.get(Calendar.DAY_OF_MONTH)) + '+';
      }
    } else if (type == 4) { // yearly
      if (warn) {
        rrule = "YD";
        rrule += Integer.toString(offset);
      } else {
        rrule = "YM";
        rrule += Integer.toString(offset);
        // Calendar.MONTH counts from 0, so a March start gives "YM1 3".
        rrule += ' ' + Integer.toString(s.get(Calendar.MONTH) + 1);
      }
    } else if (type == 5) { // daily
      rrule = "D";
      rrule += Integer.toString(offset);
    } else if (type == 2) { // monthly by weekday
      rrule = "MP";
      rrule += Integer.toString(monthInterval);
      if (offset == 4) {
        rrule += " 1-";
      } else {
        rrule += ' ' + Integer.toString(offset) + '+';
      }
      rrule += ' ' + weekdayCodes[dayOfWeek];
    }
    if (rrule != null) {
      if (until) {
        // The end date goes last, since parseRecurrence reads only the final token as the end.
        rrule += ' ' + StringUtils.formatDateTime(untilDate, true);
      } else if (warn) {
        rrule += " #0";
      }
    }
  }

  /**
   * The scan starts at index 1, skipping the leading letter. Each run of digits ended by a letter
   * is parsed, and only D, H and M add time. For example, "PT1H30M" reaches 'T' with an empty
   * number, which fails and is ignored, then adds 1 hour at 'H' and 30 minutes at 'M'. Digits
   * after the last letter are never used.
   */
  void addDurationTo(Calendar cal) {
    if (duration == null) {
      return;
    }
    int n = 1;
    for (int i = n; i < duration.length(); i++) {
      if (!Character.isDigit(duration.charAt(i))) {
        try {
          int x = Integer.parseInt(duration.substring(n, i));
          if (duration.charAt(i) == 'D') {
            cal.add(Calendar.DAY_OF_MONTH, x);
          }
          if (duration.charAt(i) == 'H') {
            cal.add(Calendar.HOUR, x);
          }
          if (duration.charAt(i) == 'M') {
            cal.add(Calendar.MINUTE, x);
          }
        } catch (Throwable ex) {}
        n = i + 1;
      }
    }
  }

  /**
   * Steps back over CR, LF and spaces from i, stopping at 0. It returns true when the previous
   * visible character is '=', which ends a quoted-printable line that continues on the next one.
   */
  private static boolean isSoftLineBreak(String doc, int i) {
    while (i > 0 && (doc.charAt(i) == '\r' || doc.charAt(i) == '\n' || doc.charAt(i) == ' ')) {
      i--;
    }
    return doc.charAt(i) == '=';
  }

  /**
   * Returns the index of the newline that ends one logical property, or -1 when no newline follows
   * i. A following line is joined when it is empty, starts with a space, or comes after a soft
   * break. For example, in "SUMMARY:a=\r\nb\r\nDUE:x\r\n" the line "b" is joined after "a=" and
   * the result is the newline after "b". Text after the last newline is never returned.
   */
  private int findLineEnd(String doc, int i) {
    boolean softb;
    if ((i = doc.indexOf('\n', i)) != -1) {
      int j = i + 1;
      softb = isSoftLineBreak(doc, i);
      int n;
      while ((n = doc.indexOf('\n', j)) != -1) {
        String z = doc.substring(j, n);
        if (z.length() > 0 && z.charAt(0) != ' ' && softb == false) {
          break;
        }
        j = (i = n) + 1;
        softb = isSoftLineBreak(doc, i);
      }
    }
    return i;
  }

  /**
   * Without encoding, only line breaks are escaped. With encoding, the parameter text is added
   * only when encoding changed the value, and carries CHARSET=UTF-8 only when utf8 is set.
   */
  private String formatProperty(String name, String value, boolean doEncode) {
    if (!doEncode) {
      // A line break is written as the two characters \n, which decodeValue reads back.
      return name + ':' + StringUtils.replace(value, "\n", "\\n");
    }
    String encoded = StringUtils.encodeQuotedPrintable(value, utf8, true, true);
    if (encoded.equals(value)) {
      return name + ':' + encoded;
    }
    if (utf8) {
      return name + ";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:" + encoded;
    } else {
      return name + ";ENCODING=QUOTED-PRINTABLE:" + encoded;
    }
  }

  /**
   * Decodes a property value according to its charset and encoding parameters.
   */
  private static String decodeValue(String params, String value) {
    // parse() passes the whole trimmed line as params, so these checks scan the value as well as
    // the parameters.
    boolean utf8 = params.indexOf("CHARSET=UTF-8") != -1;
    try {
      // The chars are turned back into bytes one to one and then decoded as UTF-8 when the charset
      // says so or the bytes form valid UTF-8. If that fails, the value is kept as it was.
      byte[] b = value.getBytes("ISO-8859-1");
      if (utf8 || StringUtils.isUtf8(b, 0, b.length)) {
        value = new String(b, "UTF-8");
      }
    } catch (Throwable ex) {}
    if (params.indexOf("ENCODING=QUOTED-PRINTABLE") != -1) {
      try {
        // A decode failure is logged and yields an empty string.
        return StringUtils.decodeQuotedPrintable(value, utf8);
      } catch (Throwable t) {
        UVCLogger.logException(t, null, true);
        return "";
      }
    } else {
      // "\\n" -> "\n"
      return StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(value, "\\n", "\n"), "\\,", ","), "\\;", ";"), "\\\"", "\"");
    }
  }

  /**
   * All fields are reset first, so a property missing from doc leaves summary as "", priority as 1
   * and the rest null. Each logical line is matched by prefix, and a line with no ':' gives the
   * whole line as its value. Lines with unknown names are skipped.
   */
  public void parse(String doc) {
    int i = 0;
    int n;
    int length = doc.length();
    uid = null;
    summary = "";
    dtStart = null;
    due = null;
    duration = null;
    priority = 1;
    status = null;
    categories = null;
    description = null;
    created = null;
    rrule = null;
    classification = null;
    icalMethod = null;
    organizer = null;
    attendee = null;
    dtStamp = null;
    while ((n = findLineEnd(doc, i)) != -1) {
      // Joined lines keep their inner line breaks and leading spaces; trim removes only the outer
      // ones.
      String z = doc.substring(i, n).trim();
      String value = z.substring(z.indexOf(':') + 1);
      if (z.startsWith("SUMMARY")) {
        summary = decodeValue(z, value);
      } else if (z.startsWith("DTSTART")) {
        dtStart = value;
      } else if (z.startsWith("DUE")) {
        due = value;
      } else if (z.startsWith("DURATION")) {
        duration = value;
      } else if (z.startsWith("DCREATED")) {
        created = value;
      } else if (z.startsWith("DESCRIPTION")) {
        description = decodeValue(z, value);
      } else if (z.startsWith("CLASS")) {
        classification = value;
      } else if (z.startsWith("PRIORITY")) {
        priority = NumberUtils.parseInt(value, 0);
      } else if (z.startsWith("STATUS")) {
        status = value;
      } else if (z.startsWith("CATEGORIES")) {
        categories = decodeValue(z, value);
      } else if (z.startsWith("RRULE")) {
        rrule = value.trim();
      } else if (z.startsWith("UID")) {
        uid = value;
      } else if (z.startsWith("METHOD")) {
        icalMethod = value;
      } else if (z.startsWith("ATTENDEE")) {
        attendee = value;
      } else if (z.startsWith("ORGANIZER")) {
        organizer = value;
      } else if (z.startsWith("DTSTAMP")) {
        dtStamp = value;
      }
      i = n + 1;
    }
  }

  public static String vcalendarHeader() {
    return "BEGIN:VCALENDAR\r\nPRODID:-//Example Vendor Ltd//Planner 3.5//EN\r\nVERSION:2.0\r\n";
  }

  /**
   * With singleEvent the VEVENT is wrapped in a VCALENDAR with header and optional METHOD. Without
   * it, only the VEVENT is written, for placing inside a larger calendar. SUMMARY, DCREATED,
   * STATUS and PRIORITY are always written; other properties are written only when set and
   * non-empty, except DTSTART and DUE, which need only be non-null.
   */
  public String toICalString(boolean singleEvent, boolean doEncode) {
    StringBuilder ics = new StringBuilder();
    if (singleEvent) {
      ics.append(vcalendarHeader());
      if (icalMethod != null) {
        ics.append("METHOD:").append(icalMethod).append("\r\n");
      }
    }
    ics.append("BEGIN:VEVENT\r\n");
    if (attendee != null && attendee.length() > 0) {
      ics.append("ATTENDEE:").append(attendee).append("\r\n");
    }
    if (organizer != null && organizer.length() > 0) {
      ics.append("ORGANIZER:").append(organizer).append("\r\n");
    }
    ics.append(formatProperty("SUMMARY", summary, doEncode)).append("\r\n");
    if (dtStart != null) {
      ics.append("DTSTART:").append(dtStart).append("\r\n");
    }
    if (due != null) {
      ics.append("DUE:").append(due).append("\r\n");
    }
    ics.append("DCREATED:").append(created).append("\r\n");

    if (description != null && description.length() > 0) {
      ics.append(formatProperty("DESCRIPTION", description, doEncode)).append("\r\n");
    }
    if (categories != null && categories.length() > 0) {
      ics.append(formatProperty("CATEGORIES", categories, doEncode)).append("\r\n");
    }
    if (rrule != null && rrule.length() > 0) {
      ics.append("RRULE:").append(rrule).append("\r\n");
    }
    if (uid != null && uid.length() > 0) {
      ics.append("UID:").append(uid).append("\r\n");
    }
    ics.append("STATUS:").append(status).append("\r\n");
    ics.append("PRIORITY:").append(priority).append("\r\n");

    if (dtStamp != null && dtStamp.length() > 0) {
      ics.append("DTSTAMP:").append(dtStamp).append("\r\n");
    }
    if (classification != null && classification.length() > 0) {
      ics.append("CLASS:").append(classification).append("\r\n");
    }
    ics.append("END:VEVENT\r\n");
    if (singleEvent) {
      // The closing line is followed by an extra blank line.
      ics.append("END:VCALENDAR\r\n\r\n");
    }
    return ics.toString();
  }
}
