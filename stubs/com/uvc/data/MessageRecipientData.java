// Stand-in for the host framework (com.uvc): a message recipient and the parsing of "Name <address>" texts.
package com.uvc.data;

public class MessageRecipientData {

    private final String name;
    private final String emailAddress;

    public MessageRecipientData(String name, String emailAddress) {
        this.name = name;
        this.emailAddress = emailAddress;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Splits "Name <address>" (or "address", or "\"Name\" <address>") into { name, address }; the name
     * is "" when none is given.
     */
    public static String[] splitNameEmail(String text) {
        if (text == null)
            return new String[] { "", "" };
        String s = text.trim();
        int lt = s.lastIndexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            String name = s.substring(0, lt).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
                name = name.substring(1, name.length() - 1).trim();
            return new String[] { name, s.substring(lt + 1, gt).trim() };
        }
        return new String[] { "", s };
    }
}
