package common;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.services.AddressBookModule;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows a linked contact from the address book: its name and e-mail address.
 */
public class ContactListHelper {

    private final AddressBookModule addressBook;

    public ContactListHelper(AddressBookModule addressBook) {
        this.addressBook = addressBook;
    }

    /** The contact's e-mail address from the address book, or null. */
    String getEmail(ContactInfoData contact) {
        ContactInfoNodeData detail = addressBook.getContactItemDetail(contact, ContactInfoNodeType.EMAIL, 1);
        // The e-mail address is the detail's name.
        return detail == null ? null : detail.getName();
    }

    /** Shows the contact's card over parent. */
    void showContact(Component parent, ContactInfoData contact) {
        String email = getEmail(contact);
        // Without an e-mail the card shows just the name; otherwise name and address on two lines.
        String text = contact.getName() + (email == null ? "" : "\n" + email);
        JOptionPane.showMessageDialog(parent, text, contact.getName(), JOptionPane.INFORMATION_MESSAGE);
    }
}
