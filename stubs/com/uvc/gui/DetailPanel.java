// Stand-in for the host framework (com.uvc): the quick-find panel of a module's header: a search field that fires "QuickFindAction" on Enter.
package com.uvc.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DetailPanel extends JPanel {

    private final JTextField field = new JTextField(15);

    private DetailPanel(ActionListener listener, String text) {
        super(new BorderLayout());
        setOpaque(false);
        field.setActionCommand("QuickFindAction");
        field.addActionListener(listener);
        if (text != null) {
            field.setText(text);
        }
        add(field, BorderLayout.CENTER);
    }

    /**
     * @param listener gets the action "QuickFindAction" when Enter is pressed in the field
     * @param text     text to start with, may be null
     */
    public static DetailPanel create(ActionListener listener, String text) {
        return new DetailPanel(listener, text);
    }

    /** The panel to use after a look-and-feel change (this one, updated). */
    public DetailPanel updateFor(ActionListener listener) {
        SwingUtilities.updateComponentTreeUI(this);
        return this;
    }

    /** The search text. */
    public String getText() {
        return field.getText();
    }

    public void clear() {
        field.setText("");
    }
}
