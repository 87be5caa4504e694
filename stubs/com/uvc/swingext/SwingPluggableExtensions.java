// Stand-in for the host framework (com.uvc): the desktop extensions of the host (frames, glass panes, scroll panes, button strips).
package com.uvc.swingext;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.uvc.utils.LocaleUtils;

public class SwingPluggableExtensions {

    private static final ButtonStripHandlerInterface BUTTON_STRIPS = new ButtonStripHandlerInterface() {

        private ButtonGroup group;

        public JComponent createButtonStrip() {
            group = null;
            // like the host's strip, it keeps the order its buttons were added in, also right to left
            return new JPanel(new GridLayout(1, 0, 0, 0)) {
                public void setComponentOrientation(ComponentOrientation o) {
                    super.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
                }
            };
        }

        public AbstractButton createButton(String bundle, String key, String actionCommand, boolean leftEnd,
                boolean rightEnd, ActionListener listener, boolean exclusive, boolean focusable) {
            JToggleButton button = new JToggleButton(LocaleUtils.getString(bundle, key));
            button.setActionCommand(actionCommand != null ? actionCommand : key);
            button.setFocusable(focusable);
            if (listener != null)
                button.addActionListener(listener);
            if (exclusive) {
                if (group == null)
                    group = new ButtonGroup();
                group.add(button);
            }
            return button;
        }

        public AbstractButton createToggleButton(String bundle, String key, String actionCommand, boolean leftEnd,
                boolean rightEnd, ActionListener listener, boolean exclusive, boolean focusable) {
            return createButton(bundle, key, actionCommand, leftEnd, rightEnd, listener, exclusive, focusable);
        }
    };

    private final Frame mainFrame;

    public SwingPluggableExtensions(Frame mainFrame) {
        this.mainFrame = mainFrame;
    }

    /** The frame that has the focus, or the main frame when no frame of the host has it. */
    public Frame getActiveFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isActive())
                return frame;
        }
        return mainFrame;
    }

    /** The root pane over which the dialogs of c are shown: that of c's window, else the main frame's (null when neither is a Swing window). */
    public JRootPane getGlassPaneParent(Component c) {
        JRootPane root = c == null ? null : SwingUtilities.getRootPane(c);
        if (root == null && mainFrame instanceof JFrame)
            root = ((JFrame) mainFrame).getRootPane();
        return root;
    }

    public static ButtonStripHandlerInterface getButtonStripHandler() {
        return BUTTON_STRIPS;
    }

    public static JScrollPane createScrollPane() {
        return new JScrollPane();
    }

    public static JButton createButton(Action action) {
        JButton button = new JButton(action);
        button.setFocusable(false);
        return button;
    }

    /** A toggle button for the action (it fires the action's command). */
    public static JToggleButton createToggleButton(Action action) {
        JToggleButton button = new JToggleButton(action);
        button.setFocusable(false);
        return button;
    }

    /** A radio button for the action (it fires the action's command). */
    public static JRadioButton createRadioButton(Action action) {
        JRadioButton button = new JRadioButton(action);
        button.setFocusable(false);
        return button;
    }

    /** Adds the host's list keys: ctrl-A selects every entry. */
    public static void installExtensions(JList list) {
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, java.awt.Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMaskEx()), "selectAll");
    }
}
