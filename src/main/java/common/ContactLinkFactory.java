package common;

import com.uvc.data.ContactInfoData;
import com.uvc.widgets.controls.LinkButton;

/**
 * Makes the link buttons that stand for linked contacts in item texts.
 */
public final class ContactLinkFactory {

    private ContactLinkFactory() {
    }

    /** A link showing the contact's name; clicking it shows the contact through helper. */
    public static LinkButton createLinkButton(ContactListHelper helper, ContactInfoData contact) {
        LinkButton button = new LinkButton();
        button.setText(contact.getName());
        String email = helper.getEmail(contact);
        // The tooltip falls back to the name when the address book has no e-mail for the contact.
        button.setToolTipText(email == null ? contact.getName() : email);
        // The e-mail is looked up again on each click.
        button.addActionListener(e -> helper.showContact(button, contact));
        return button;
    }
}
