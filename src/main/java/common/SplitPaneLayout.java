package common;

import com.uvc.utils.PreferenceProperties;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * The notes area of the task editor: the notes editor above the attachment list in a split pane
 * whose divider position is kept in the user's local properties.
 */
public class SplitPaneLayout extends JPanel {

    private final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private PreferenceProperties properties;
    private String key;

    public SplitPaneLayout() {
        super(new BorderLayout());
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        // All extra height goes to the top part (the notes), so the attachment list keeps its
        // height.
        splitPane.setResizeWeight(1.0);
        splitPane.setContinuousLayout(true);
        splitPane.setOneTouchExpandable(false);
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Puts top above bottom and moves the divider to the position stored under key (or leaves
     * the bottom part at its preferred height).
     */
    public void restoreLayout(PreferenceProperties properties, String key, Component top, Component bottom) {
        this.properties = properties;
        this.key = key;
        splitPane.setTopComponent(top);
        splitPane.setBottomComponent(bottom);
        // -1 means nothing is stored. Only a positive position is restored; anything else falls
        // back to preferred sizes.
        int location = properties.getInt(null, key, -1);
        if (location > 0) {
            splitPane.setDividerLocation(location);
        } else {
            splitPane.resetToPreferredSizes();
        }
        revalidate();
    }

    /** Stores the divider position for the next editor window. */
    public void dispose() {
        // Nothing is stored when restoreLayout was never called or there is no top part.
        if (properties != null && splitPane.getTopComponent() != null) {
            properties.setValue(null, key, splitPane.getDividerLocation());
        }
    }
}
