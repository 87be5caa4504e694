// Stand-in for the host framework (com.uvc): flow layout whose preferred size wraps the rows to the container's width.
package com.uvc.ui.layout;

import java.awt.*;

public class PanelFlowLayout extends FlowLayout {

    public PanelFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        int width = target.getWidth();
        if (width <= 0)
            return super.preferredLayoutSize(target);
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int maxWidth = width - in.left - in.right - getHgap() * 2;
            int x = 0;
            int rowHeight = 0;
            int height = getVgap();
            for (Component c : target.getComponents()) {
                if (!c.isVisible())
                    continue;
                Dimension d = c.getPreferredSize();
                if (x > 0 && x + d.width > maxWidth) {
                    height += rowHeight + getVgap();
                    x = 0;
                    rowHeight = 0;
                }
                x += d.width + getHgap();
                rowHeight = Math.max(rowHeight, d.height);
            }
            height += rowHeight + getVgap();
            return new Dimension(width, height + in.top + in.bottom);
        }
    }
}
