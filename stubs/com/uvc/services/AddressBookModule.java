// Stand-in for the host framework (com.uvc): the address book: the contacts are the users of the server replacement's directory.
package com.uvc.services;

import java.util.ArrayList;
import java.util.List;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.server.LocalServer;

public class AddressBookModule {

    private final LocalServer server;

    public AddressBookModule(LocalServer server) {
        this.server = server;
    }

    /** The contacts with the address (case ignored); with all, every one, else only the first. */
    public ContactInfoData[] getContactsFromEmail(String email, boolean all) {
        List<ContactInfoData> found = new ArrayList<>();
        for (LocalServer.UserRow row : server.listUsers()) {
            if (row.email != null && row.email.equalsIgnoreCase(email.trim())) {
                found.add(toContact(row));
                if (!all)
                    break;
            }
        }
        return found.toArray(new ContactInfoData[0]);
    }

    /** Every contact of the address book. */
    public ContactInfoData[] getContacts() {
        List<ContactInfoData> found = new ArrayList<>();
        for (LocalServer.UserRow row : server.listUsers())
            found.add(toContact(row));
        return found.toArray(new ContactInfoData[0]);
    }

    /** The index-th (from 1) detail of the type of a contact, or null. */
    public ContactInfoNodeData getContactItemDetail(ContactInfoData contact, ContactInfoNodeType type, int index) {
        if (type != ContactInfoNodeType.EMAIL || index != 1)
            return null;
        String email = contact.getEmail();
        if (email == null) {
            LocalServer.UserRow row = server.findUser(contact.getCode());
            email = row == null ? null : row.email;
        }
        return email == null || email.length() == 0 ? null : new ContactInfoNodeData(type, email);
    }

    private ContactInfoData toContact(LocalServer.UserRow row) {
        return new ContactInfoData(row.code, server.getSignedInUserCode(), row.name, row.email);
    }
}
