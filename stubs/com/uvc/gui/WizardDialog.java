// Stand-in for the host framework (com.uvc): dialog of a wizard; it knows whether the wizard was completed.
package com.uvc.gui;

import java.awt.*;
import javax.swing.*;

public class WizardDialog extends JDialog {

    private boolean completed;

    public WizardDialog(Frame owner, boolean modal) {
        super(owner, modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** Records whether the wizard ran to its end (false when it was cancelled). */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** Closes and releases the dialog. */
    public void closeDialog() {
        setVisible(false);
        dispose();
    }
}
