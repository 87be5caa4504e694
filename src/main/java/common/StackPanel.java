package common;

import javax.swing.JPanel;

/**
 * A panel that stacks a body panel under a number of top panels and, optionally, above bottom
 * panels.
 */
public interface StackPanel {

    /**
     * All panel groups, side panels included, are set in one call.
     */
    void setPanels(JPanel body, JPanel[] topPanels, JPanel[] bottomPanels, JPanel[] sidePanels);
}
