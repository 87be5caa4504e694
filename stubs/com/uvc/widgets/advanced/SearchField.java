// Stand-in for the host framework (com.uvc): search text field; Enter fires "FindAction" to its listener.
package com.uvc.widgets.advanced;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.*;

public class SearchField extends JTextField {

    public static final String FIND_ACTION = "FindAction";

    public SearchField(ActionListener listener) {
        super(15);
        addActionListener(e -> listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, FIND_ACTION)));
    }
}
