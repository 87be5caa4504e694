package shared;

import common.StackPanel;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The module's results area: the body in the centre, the top panels stacked above it (shown only
 * in search mode), and optional bottom and side panels.
 */
public class HeaderPanel extends JPanel implements StackPanel, SearchResultsPanel {

    private final JPanel topHolder = new JPanel();
    private final JPanel bottomHolder = new JPanel();
    private boolean searchMode = false;

    public HeaderPanel() {
        super(new BorderLayout());
        topHolder.setLayout(new BoxLayout(topHolder, BoxLayout.Y_AXIS));
        topHolder.setOpaque(false);
        bottomHolder.setLayout(new BoxLayout(bottomHolder, BoxLayout.Y_AXIS));
        bottomHolder.setOpaque(false);
        // Hidden at first to match searchMode false. Only setSearchMode shows it.
        topHolder.setVisible(false);
    }

    @Override
    public void setPanels(JPanel body, JPanel[] topPanels, JPanel[] bottomPanels, JPanel[] sidePanels) {
        // The panel is laid out anew here, so what was added to it before (or a layout set by its
        // creator) does not get in the way.
        removeAll();
        setLayout(new BorderLayout());
        // Both holders are always added, even when empty, so setSearchMode can toggle the top
        // holder without laying the panel out again.
        add(topHolder, BorderLayout.NORTH);
        add(bottomHolder, BorderLayout.SOUTH);
        if (body != null) {
            add(body, BorderLayout.CENTER);
        }
        fill(topHolder, topPanels);
        fill(bottomHolder, bottomPanels);
        if (sidePanels != null && sidePanels.length > 0) {
            // Only the first side panel is used. It goes on the trailing side: east left-to-right,
            // west right-to-left.
            add(sidePanels[0], getComponentOrientation().isLeftToRight() ? BorderLayout.EAST : BorderLayout.WEST);
        }
        revalidate();
        repaint();
    }

    private static void fill(JPanel holder, JPanel[] panels) {
        holder.removeAll();
        if (panels != null) {
            for (JPanel panel : panels) {
                if (panel != null) {
                    holder.add(panel);
                }
            }
        }
    }

    @Override
    public void setSearchMode(boolean searchMode, boolean revalidate) {
        this.searchMode = searchMode;
        topHolder.setVisible(searchMode);
        // With revalidate false, the layout and repaint are left to the caller.
        if (revalidate) {
            revalidate();
            repaint();
        }
    }
}
