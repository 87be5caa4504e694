// Stand-in for the host framework (com.uvc): the OK/Cancel button row of a host dialog.
package com.uvc.ui.dialogs;

import com.uvc.ui.DialogBase;
import com.uvc.utils.LocaleUtils;
import java.awt.FlowLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {

    /**
     * @param dialog the dialog the buttons answer: OK confirms it, Cancel cancels it
     * @param okOnly show only the OK button
     */
    public ButtonPanel(DialogBase dialog, boolean okOnly) {
        super(new FlowLayout(FlowLayout.TRAILING));
        JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
        ok.addActionListener(e -> dialog.confirm());
        add(ok);
        if (!okOnly) {
            JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
            cancel.addActionListener(e -> dialog.cancel());
            add(cancel);
        }
        dialog.getRootPane().setDefaultButton(ok);
    }
}
