// Stand-in for the host framework (com.uvc): panel that scrolls vertically in a scroll pane and always fits its width.
package com.uvc.widgets;

import java.awt.*;
import javax.swing.*;

public class ScrollablePanel extends JPanel implements Scrollable {

    private final boolean tracksHeight;

    /** tracksHeight: the panel is also stretched to the viewport's height (no vertical scrolling). */
    public ScrollablePanel(boolean tracksHeight) {
        super();
        this.tracksHeight = tracksHeight;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        if (tracksHeight)
            return true;
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }
}
