package shared.fields;

import com.uvc.data.ContactInfoData;

import common.LinkCodes;

/**
 * Formats a contact-links string (see common.LinkCodes) for display.
 */
public final class ContactLinks {
    private ContactLinks() {
    }

    /** The contacts' names, "; " between them; "" for none. */
    public static String toDisplayText(String links) {
        StringBuilder text = new StringBuilder();
        for (ContactInfoData c : LinkCodes.toContacts(links)) {
            // Falls back to the email when the name is null or empty. A contact with neither is
            // left out, so no empty "; ; " appears.
            String name = c.getName() != null && c.getName().length() > 0 ? c.getName() : c.getEmail();
            if (name != null && name.length() > 0) {
                text.append(text.length() > 0 ? "; " : "").append(name);
            }
        }
        return text.toString();
    }
}
