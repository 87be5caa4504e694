// Stand-in for the host framework (com.uvc): the find button of a search bar; it fires the action command "FindAction".
package com.uvc.ui.panels;

import com.uvc.widgets.IconButton;
import java.awt.event.ActionListener;

public class FindButton extends IconButton {

    public FindButton(ActionListener listener) {
        super();
        setIconName("Task/Find");
        setActionCommand("FindAction");
        addActionListener(listener);
    }
}
