// Stand-in for the host framework (com.uvc): message and question dialogs (JOptionPane), modal or not.
package com.uvc.ui;

import java.awt.Component;
import java.awt.Frame;
import java.util.function.IntConsumer;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Option types are JOptionPane's (0 yes/no, 1 yes/no/cancel, 2 OK/cancel); any other value asks yes/no/cancel.
 * Message types are JOptionPane's (0 error, 1 information, 2 warning, 3 question). The answer is the index of the
 * button chosen, -1 when the dialog was closed.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** The frame that holds c, or the shared owner frame of ownerless dialogs. */
    public static Frame getFrameForComponent(Component c) {
        Component root = c == null ? null : SwingUtilities.getRoot(c);
        if (root instanceof Frame) {
            return (Frame) root;
        }
        return JOptionPane.getRootFrame();
    }

    /** Shows a message with an OK button; when modal, returns after it was closed. */
    public static void showMessage(Component parent, String message, String title, int messageType, boolean modal) {
        JOptionPane pane = new JOptionPane(message, messageType, JOptionPane.DEFAULT_OPTION);
        show(pane, parent, title, modal, null);
    }

    /** Asks a question modally and returns the button chosen. */
    public static int showConfirmDialog(Component parent, String message, String title, int optionType) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, optionType(optionType));
        int[] answer = {JOptionPane.CLOSED_OPTION};
        show(pane, parent, title, true, button -> answer[0] = button);
        return answer[0];
    }

    /** Asks a question; the handler gets runOperation(action, button) once it is answered. */
    public static void showConfirmDialog(Component parent, String message, String title, int optionType,
                                         int messageType, int action, OperationHandler handler, boolean modal) {
        JOptionPane pane = new JOptionPane(message, messageType, optionType(optionType));
        show(pane, parent, title, modal, button -> handler.runOperation(action, button));
    }

    /** Same as showConfirmDialog with an OperationHandler. */
    public static void confirm(Component parent, String message, String title, int optionType, int messageType,
                               int action, OperationHandler handler, boolean modal) {
        showConfirmDialog(parent, message, title, optionType, messageType, action, handler, modal);
    }

    /** Asks a question; the listener gets handleAction(action, button) once it is answered. */
    public static void showOptionDialog(Component parent, String message, String title, int optionType,
                                        int messageType, int action, DialogActionListener listener, boolean modal) {
        JOptionPane pane = new JOptionPane(message, messageType, optionType(optionType));
        show(pane, parent, title, modal, button -> listener.handleAction(action, button));
    }

    private static int optionType(int type) {
        if (type == JOptionPane.YES_NO_OPTION || type == JOptionPane.YES_NO_CANCEL_OPTION
                || type == JOptionPane.OK_CANCEL_OPTION || type == JOptionPane.DEFAULT_OPTION) {
            return type;
        }
        return JOptionPane.YES_NO_CANCEL_OPTION;
    }

    private static void show(JOptionPane pane, Component parent, String title, boolean modal, IntConsumer answered) {
        JDialog dialog = pane.createDialog(parent, title);
        dialog.setModal(modal);
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
            if (e.getNewValue() == JOptionPane.UNINITIALIZED_VALUE) {
                return;
            }
            dialog.dispose();
            if (answered != null) {
                Object v = e.getNewValue();
                answered.accept(v instanceof Integer ? (Integer) v : JOptionPane.CLOSED_OPTION);
            }
        });
        dialog.setVisible(true);
    }
}
