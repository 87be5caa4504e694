// Stand-in for the host framework (com.uvc): a split pane whose one side can be hidden (detail pane) or shrink to a collapsed card.
package com.uvc.ui.split;

import com.uvc.ui.StoredSplitPane;
import com.uvc.utils.PreferenceProperties;
import java.awt.CardLayout;
import java.awt.Component;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CollapsibleSplitPane extends StoredSplitPane {

    private final int side;
    private final int defaultSize;
    private boolean detailVisible;
    private int lastSize;
    private PreferenceProperties stateProperties;
    private String stateKey;
    private JPanel cardPanel;
    private String expandedCard;
    private String collapsedCard;
    private int collapsedSize;
    private boolean collapsed;
    private boolean sizePending;

    /** A split pane with both sides always shown. */
    public CollapsibleSplitPane() {
        this(SwingConstants.CENTER, true, -1);
    }

    /**
     * @param side        which side can be hidden: SwingConstants.EAST or SOUTH for the right/bottom component,
     *                    WEST or NORTH for the left/top one
     * @param visible     whether that side starts shown
     * @param defaultSize size of that side in pixels when no stored state says otherwise
     */
    public CollapsibleSplitPane(int side, boolean visible, int defaultSize) {
        super();
        this.side = side;
        this.defaultSize = defaultSize;
        this.detailVisible = visible;
        this.lastSize = defaultSize;
        addPropertyChangeListener(DIVIDER_LOCATION_PROPERTY, e -> dividerMoved());
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                if (sizePending && extent() > 0) {
                    sizePending = false;
                    applySize();
                }
            }
        });
    }

    private boolean farSide() {
        return side == SwingConstants.EAST || side == SwingConstants.SOUTH;
    }

    private Component detailComponent() {
        return farSide() ? getRightComponent() : getLeftComponent();
    }

    private int extent() {
        return getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
    }

    /** Size of the hideable side for a divider location. */
    private int sizeAt(int location) {
        return farSide() ? extent() - location - getDividerSize() : location;
    }

    private int locationFor(int size) {
        return farSide() ? extent() - size - getDividerSize() : size;
    }

    private void dividerMoved() {
        int location = getDividerLocation();
        if (cardPanel != null) {
            boolean nowCollapsed = location <= collapsedSize;
            if (nowCollapsed != collapsed) {
                collapsed = nowCollapsed;
                ((CardLayout) cardPanel.getLayout()).show(cardPanel, collapsed ? collapsedCard : expandedCard);
            }
        }
        if (detailVisible && !sizePending && extent() > 0 && location > 0 && side != SwingConstants.CENTER) {
            lastSize = sizeAt(location);
            if (stateProperties != null && stateKey != null) {
                stateProperties.setInt(null, stateKey, lastSize);
            }
        }
    }

    /**
     * Makes the left component (a panel with a CardLayout) switch to its collapsed card when the divider is moved to
     * collapsedSize or less, and back to its expanded card when it is moved further out.
     */
    public void setCollapsible(JPanel cardPanel, String expandedCard, String collapsedCard, int collapsedSize) {
        this.cardPanel = cardPanel;
        this.expandedCard = expandedCard;
        this.collapsedCard = collapsedCard;
        this.collapsedSize = collapsedSize;
        dividerMoved();
    }

    /**
     * Restores the size of the hideable side stored under key (default: the size given to the constructor) and
     * shows or hides it; later divider moves are stored there.
     * @param store   store divider moves under key from now on
     * @param visible show the hideable side
     */
    public void restoreState(PreferenceProperties properties, String key, boolean store, boolean visible) {
        this.stateProperties = store ? properties : null;
        this.stateKey = key;
        lastSize = properties == null ? defaultSize : properties.getInt(null, key, defaultSize);
        setDetailPaneVisible(visible, false);
    }

    /** Reads the stored size again and applies it. */
    public void reloadState() {
        if (stateProperties != null && stateKey != null) {
            lastSize = stateProperties.getInt(null, stateKey, defaultSize);
            if (detailVisible) {
                applySize();
            }
        }
    }

    public boolean isDetailPaneVisible() {
        return detailVisible;
    }

    /**
     * Shows or hides the hideable side.
     * @param animate accepted for the host API; the change is made at once
     */
    public void setDetailPaneVisible(boolean visible, boolean animate) {
        detailVisible = visible;
        Component detail = detailComponent();
        if (detail != null) {
            detail.setVisible(visible);
        }
        if (visible) {
            applySize();
        }
        revalidate();
    }

    private void applySize() {
        if (lastSize < 0) {
            resetToPreferredSizes();
        } else if (extent() > 0) {
            setDividerLocation(locationFor(lastSize));
        } else {
            // not laid out yet: applied once the pane has a size
            sizePending = true;
        }
    }
}
