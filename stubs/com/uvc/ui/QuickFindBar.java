// Stand-in for the host framework (com.uvc): quick-find bar; Enter (or a pause in typing) fires "QuickFindAction" to its listener.
package com.uvc.ui;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class QuickFindBar extends JPanel {

    public static final String QUICK_FIND_ACTION = "QuickFindAction";

    private final ActionListener listener;
    private final JTextField field = new JTextField(15);
    private final Timer typingPause;

    private QuickFindBar(ActionListener listener, String text) {
        super(new BorderLayout(4, 0));
        this.listener = listener;
        setOpaque(false);
        add(new JLabel(UIManager.getIcon("FileChooser.detailsViewIcon")), BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
        if (text != null)
            field.setText(text);
        typingPause = new Timer(400, e -> fire());
        typingPause.setRepeats(false);
        field.addActionListener(e -> {
            typingPause.stop();
            fire();
        });
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                typingPause.restart();
            }

            public void removeUpdate(DocumentEvent e) {
                typingPause.restart();
            }

            public void changedUpdate(DocumentEvent e) {
                typingPause.restart();
            }
        });
    }

    /** A bar that reports to listener; text: initial search text, may be null. */
    public static QuickFindBar create(ActionListener listener, String text) {
        return new QuickFindBar(listener, text);
    }

    private void fire() {
        if (listener != null)
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, QUICK_FIND_ACTION));
    }

    public String getText() {
        return field.getText();
    }

    /** Empties the search text without firing. */
    public void clear() {
        field.setText("");
        typingPause.stop();
    }

    /** A new bar (for a new look and feel) with this bar's text, put in this bar's place in its container. */
    public QuickFindBar recreate(ActionListener newListener) {
        QuickFindBar bar = new QuickFindBar(newListener, getText());
        bar.typingPause.stop();
        bar.setVisible(isVisible());
        Container parent = getParent();
        if (parent != null) {
            int index = parent.getComponentZOrder(this);
            Object constraints = parent.getLayout() instanceof BorderLayout
                    ? ((BorderLayout) parent.getLayout()).getConstraints(this) : null;
            parent.remove(this);
            parent.add(bar, constraints, constraints == null ? index : -1);
            parent.revalidate();
        }
        return bar;
    }
}
