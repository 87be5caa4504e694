// Stand-in for the host framework (com.uvc): the host's dialog base (confirm/cancel state, run-on-close).
package com.uvc.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class DialogBase extends JDialog {

    private boolean confirmed;
    private Runnable closeAction;

    public DialogBase(Frame owner, boolean modal) {
        super(owner, modal);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
    }

    /** Called by the OK button: marks the dialog confirmed and closes it. Subclasses read their fields first. */
    public boolean confirm() {
        setConfirmed(true);
        closeDialog();
        return true;
    }

    /** Called by the Cancel button and the window's close box. */
    public void cancel() {
        setConfirmed(false);
        closeDialog();
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /** Hides and disposes the dialog, then runs the action given to showDialog, once. */
    public void closeDialog() {
        setVisible(false);
        dispose();
        Runnable action = closeAction;
        closeAction = null;
        if (action != null) {
            action.run();
        }
    }

    /**
     * Shows the dialog over the window of parent; onClose runs when it has closed (OK or Cancel).
     * @param center centre the dialog over that window
     */
    public void showDialog(Component parent, Runnable onClose, boolean center) {
        this.closeAction = onClose;
        pack();
        if (center) {
            setLocationRelativeTo(parent == null ? getOwner() : SwingUtilities.getWindowAncestor(parent));
        }
        setVisible(true);
    }

    /**
     * Shows the dialog centred over the window of parent (the glass-pane parent of the caller);
     * onClose runs when it has closed. The stand-in does not animate, so animate has no effect.
     */
    public void show(Component parent, Runnable onClose, boolean animate) {
        showDialog(parent, onClose, true);
    }

    /** Shows the dialog centred over the window of parent, with nothing to run on close. */
    public void show(Component parent, boolean animate) {
        showDialog(parent, null, true);
    }

    /** Whether the dialog was closed with OK. */
    public boolean isAccepted() {
        return isConfirmed();
    }
}
