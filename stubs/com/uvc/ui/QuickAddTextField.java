// Stand-in for the host framework (com.uvc): text field that shows a grey prompt while it is empty and unfocused.
package com.uvc.ui;

import java.awt.*;
import javax.swing.*;

public class QuickAddTextField extends JTextField {

    private final String prompt;

    public QuickAddTextField(String prompt) {
        super();
        this.prompt = prompt;
    }

    /** Clears the text, so the prompt shows again. */
    public void reset() {
        setText("");
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (prompt == null || !getText().isEmpty() || isFocusOwner())
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.gray);
        g2.setFont(getFont().deriveFont(Font.ITALIC));
        Insets in = getInsets();
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(prompt, in.left + 2, in.top + (getHeight() - in.top - in.bottom + fm.getAscent() - fm.getDescent()) / 2);
        g2.dispose();
    }
}
