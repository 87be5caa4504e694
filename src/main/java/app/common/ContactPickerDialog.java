/*
 * Builds a dialog that shows each contact of the application's address book as a check box under a
 * text filter, with a button panel below. The nested selector keeps its contacts array and its
 * check-box array index-aligned: box i always stands for contact i. Both reading and setting the
 * selection rely on that pairing. The filter only hides boxes, so a checked contact stays selected
 * while it is hidden. parseContacts turns a stored link string into contacts and does not need a
 * dialog instance.
 */
package app.common;

import com.uvc.core.AbstractApplication;
import com.uvc.data.ContactInfoData;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.ui.DialogBase;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.utils.LocaleUtils;

import common.LinkCodes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Picks contacts from the address book: a filter field above a check list of all contacts.
 * getSelectedContacts gives the checked ones after the dialog was accepted.
 */
public class ContactPickerDialog extends DialogBase {

    private final ContactSelector selector;

    /**
     * @param pool     the server connection of the address book's owner
     * @param userCode the user whose address book is shown
     */
    public ContactPickerDialog(Frame owner, boolean modal, GlobalPoolInterface pool, int userCode,
            AbstractApplication application) {
        super(owner, modal);
        setTitle(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Contacts"));
        selector = new ContactSelector(application.getAddressBookModule().getContacts());
        getContentPane().add(selector, BorderLayout.CENTER);
        getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);
    }

    public ContactSelector getContactSelector() {
        return selector;
    }

    /** The checked contacts. */
    public ContactInfoData[] getSelectedContacts() {
        return selector.getSelection();
    }

    /** The contacts of a contact link string (as the ticket and task rows store them). */
    public static ContactInfoData[] parseContacts(String links) {
        // A null or empty string gives an empty array without calling LinkCodes.
        return links == null || links.length() == 0 ? new ContactInfoData[0] : LinkCodes.toContacts(links);
    }

    /** The filter field and the check list of contacts. */
    public static class ContactSelector extends JPanel {

        private final ContactInfoData[] contacts;
        private final JCheckBox[] boxes;
        private final JPanel list = new JPanel();
        private final JTextField filter = new JTextField();

        ContactSelector(ContactInfoData[] contacts) {
            super(new BorderLayout(0, 4));
            // A null array becomes an empty one, so the box array and every loop below get length
            // 0 and the dialog shows only the filter field.
            this.contacts = contacts == null ? new ContactInfoData[0] : contacts;
            setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            boxes = new JCheckBox[this.contacts.length];
            list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
            for (int i = 0; i < this.contacts.length; i++) {
                String email = this.contacts[i].getEmail();
                boxes[i] = new JCheckBox(this.contacts[i].getName()
                        + (email == null || email.length() == 0 ? "" : " <" + email + ">"));
                list.add(boxes[i]);
            }
            // All three document events rerun the filter, so typing, deleting and attribute
            // changes each refresh which boxes are visible.
            filter.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    applyFilter();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    applyFilter();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    applyFilter();
                }
            });
            add(filter, BorderLayout.NORTH);
            JScrollPane scroll = new JScrollPane(list);
            // The fixed preferred size stops the dialog from growing with a long contact list; the
            // scroll pane handles the rest.
            scroll.setPreferredSize(new Dimension(320, 300));
            add(scroll, BorderLayout.CENTER);
        }

        /** Checks exactly the given contacts (matched by contact code); null checks none. */
        public void setSelection(ContactInfoData[] selection) {
            // Every box is rewritten, so contacts missing from the selection are unchecked: this
            // replaces the selection rather than adding to it. Matching is by code, so duplicates
            // or different instances of the same contact still check one box.
            for (int i = 0; i < contacts.length; i++) {
                boolean checked = false;
                if (selection != null) {
                    for (ContactInfoData s : selection) {
                        if (s != null && s.getCode() == contacts[i].getCode()) {
                            checked = true;
                            break;
                        }
                    }
                }
                boxes[i].setSelected(checked);
            }
        }

        ContactInfoData[] getSelection() {
            List selected = new ArrayList();
            // The result follows address-book order, not the order of clicks. Checked boxes hidden
            // by the filter are included.
            for (int i = 0; i < contacts.length; i++) {
                if (boxes[i].isSelected()) {
                    selected.add(contacts[i]);
                }
            }
            return (ContactInfoData[]) selected.toArray(new ContactInfoData[selected.size()]);
        }

        private void applyFilter() {
            // An empty or all-space filter shows every box. Matching ignores case: for example, "
            // an " matches a label starting with "Ann".
            String text = filter.getText().trim().toLowerCase();
            for (JCheckBox box : boxes) {
                box.setVisible(text.length() == 0 || box.getText().toLowerCase().contains(text));
            }
            // Hiding boxes changes the BoxLayout's size, so the list must be laid out again for
            // the scroll pane to fit the visible rows.
            list.revalidate();
            list.repaint();
        }
    }
}
