// Stand-in for the host framework (com.uvc): header of a wizard: title, description text and an icon.
package com.uvc.gui.wizard;

import java.awt.*;
import javax.swing.*;

public class WizardHeaderPanel extends JPanel {

    /** title may be null (only the text is shown); icon may be null. */
    public WizardHeaderPanel(String title, String text, Icon icon) {
        super(new BorderLayout(10, 4));
        setBackground(Color.white);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        if (title != null) {
            JLabel titleLabel = new JLabel(title);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
            add(titleLabel, BorderLayout.NORTH);
        }
        add(new JLabel(text), BorderLayout.CENTER);
        if (icon != null)
            add(new JLabel(icon), BorderLayout.LINE_END);
    }
}
