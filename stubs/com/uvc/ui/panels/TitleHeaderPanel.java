// Stand-in for the host framework (com.uvc): header strip of a module panel: a title label and a panel for tools on the trailing side.
package com.uvc.ui.panels;

import com.uvc.widgets.LabelStyle;
import com.uvc.widgets.LocalizedLabel;
import java.awt.*;
import javax.swing.*;

public class TitleHeaderPanel extends JPanel {

    private final LocalizedLabel titleLabel = new LocalizedLabel(LabelStyle.HEADER);
    private final JPanel toolPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));

    public TitleHeaderPanel() {
        super(new BorderLayout(8, 0));
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        toolPanel.setOpaque(false);
        add(titleLabel, BorderLayout.CENTER);
        add(toolPanel, BorderLayout.LINE_END);
    }

    /** The title label (shown in the centre until the caller places it elsewhere). */
    public LocalizedLabel getTitleLabel() {
        return titleLabel;
    }

    /** The panel on the trailing side that takes tool components. */
    public JPanel getToolPanel() {
        return toolPanel;
    }
}
