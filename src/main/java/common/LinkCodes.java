package common;

import java.util.ArrayList;
import java.util.List;

import com.uvc.data.ContactInfoData;

/**
 * The contact links stored with a task (TaskData.contactLinks): one line per contact, lines
 * separated by CR, each "code TAB address-book owner TAB name TAB e-mail". A line without tabs
 * is a name alone (code 0). contactLinkCodes holds the contact codes, comma separated.
 */
public final class LinkCodes {
    /**
     * CR separates lines, so a name may not contain CR, tab or LF; clean replaces them.
     */
    static final char SEPARATOR = '\r';

    private LinkCodes() {
    }

    /** The contacts of a contact-links string; none for null or "". */
    public static ContactInfoData[] toContacts(String links) {
        List<ContactInfoData> contacts = new ArrayList<ContactInfoData>();
        if (links != null) {
            for (String line : links.split(String.valueOf(SEPARATOR))) {
                if (line.trim().length() == 0) {
                    continue;
                }
                // A limit of -1 keeps trailing empty fields. For example, "5\t1\tAnn\t" gives four
                // parts with an empty e-mail, read as null.
                String[] parts = line.split("\t", -1);
                if (parts.length >= 3) {
                    contacts.add(new ContactInfoData(toInt(parts[0]), toInt(parts[1]), parts[2],
                            parts.length > 3 && parts[3].length() > 0 ? parts[3] : null));
                } else {
                    // Fewer than three fields make the whole trimmed line the name, with codes 0.
                    contacts.add(new ContactInfoData(0, 0, line.trim(), null));
                }
            }
        }
        return contacts.toArray(new ContactInfoData[contacts.size()]);
    }

    /** The contact-links string of the contacts ("" for none). */
    public static String toLinkString(ContactInfoData[] contacts) {
        StringBuilder text = new StringBuilder();
        if (contacts != null) {
            for (ContactInfoData c : contacts) {
                if (c == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append(SEPARATOR);
                }
                // Cleaning keeps a name or e-mail from splitting fields or lines when read back.
                text.append(c.getCode()).append('\t').append(c.getUserCode()).append('\t')
                        .append(clean(c.getName())).append('\t').append(clean(c.getEmail()));
            }
        }
        return text.toString();
    }

    /**
     * The codes of the contacts that are in an address book (code not 0), comma separated. For
     * null contacts: null (nothing to change) unless always is set, then "".
     */
    public static String toCodeString(ContactInfoData[] contacts, boolean always) {
        if (contacts == null) {
            // Null means leave the stored codes unchanged; "" clears them.
            return always ? "" : null;
        }
        StringBuilder text = new StringBuilder();
        for (ContactInfoData c : contacts) {
            if (c != null && c.getCode() != 0) {
                text.append(text.length() > 0 ? "," : "").append(c.getCode());
            }
        }
        return text.toString();
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    private static int toInt(String s) {
        String t = s.trim();
        // At most 9 digits, so parseInt cannot overflow; anything else, including larger numbers,
        // gives 0.
        return t.matches("-?\\d{1,9}") ? Integer.parseInt(t) : 0;
    }
}
