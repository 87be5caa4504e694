// Stand-in for the host framework (com.uvc): one detail (e-mail address, phone number, ...) of a contact.
package com.uvc.data;

public class ContactInfoNodeData {

    public enum ContactInfoNodeType { EMAIL }

    private final ContactInfoNodeType type;
    private final String name;

    public ContactInfoNodeData(ContactInfoNodeType type, String name) {
        this.type = type;
        this.name = name;
    }

    public ContactInfoNodeType getType() {
        return type;
    }

    /** The detail's value, e.g. the address. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
