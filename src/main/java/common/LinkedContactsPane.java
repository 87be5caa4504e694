package common;

import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.services.AddressBookModule;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * One-line field that lists linked contacts by name ("Ann Lee; Bob Roe"), in a borderless scroll
 * pane; a contact without a name shows its e-mail address from the address book.
 */
public class LinkedContactsPane extends JScrollPane {

    private final JTextField textField = new JTextField();

    public LinkedContactsPane(boolean editable) {
        textField.setEditable(editable);
        textField.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
        setViewportView(textField);
        setBorder(BorderFactory.createEmptyBorder());
        // Only one line is shown, so there is never a vertical bar; a long list scrolls sideways
        // instead.
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    public JTextField getTextField() {
        return textField;
    }

    /** Shows the contacts of a link string (as LinkCodes writes it). */
    public void setContactLinks(String links, AddressBookModule addressBook) {
        // A null or empty link string shows an empty field without calling LinkCodes.
        setContacts(links == null || links.length() == 0 ? new ContactInfoData[0] : LinkCodes.toContacts(links),
                addressBook);
    }

    public void setContacts(ContactInfoData[] contacts, AddressBookModule addressBook) {
        StringBuilder text = new StringBuilder();
        for (ContactInfoData contact : contacts == null ? new ContactInfoData[0] : contacts) {
            String name = contact.getName();
            if (name == null || name.length() == 0) {
                // A contact with no e-mail detail adds an empty entry. Leading empty entries add
                // no separator, but later ones do, as in "Ann; ; Bob".
                ContactInfoNodeData email = addressBook.getContactItemDetail(contact, ContactInfoNodeType.EMAIL, 1);
                name = email == null ? "" : email.getName();
            }
            if (text.length() > 0) {
                text.append("; ");
            }
            text.append(name);
        }
        textField.setText(text.toString());
        // Moves the caret to the start so a long list shows its first names, not its end.
        textField.setCaretPosition(0);
        // A null tooltip removes the tooltip when the field is empty.
        textField.setToolTipText(text.length() == 0 ? null : text.toString());
    }
}
