// Stand-in for the host framework (com.uvc): scroll pane layout that also shows an "overlay" component centred over the viewport.
package com.uvc.ui.layout;

import java.awt.*;
import javax.swing.*;

/** Lays out the scroll pane as usual; a component added with the name "overlay" is centred over the viewport, in front. */
public class OverlayLayout extends ScrollPaneLayout {

    public static final String OVERLAY = "overlay";

    private Component overlay;

    @Override
    public void addLayoutComponent(String name, Component comp) {
        if (OVERLAY.equals(name))
            overlay = comp;
        else
            super.addLayoutComponent(name, comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        if (comp == overlay)
            overlay = null;
        else
            super.removeLayoutComponent(comp);
    }

    @Override
    public void layoutContainer(Container parent) {
        super.layoutContainer(parent);
        if (overlay == null)
            return;
        Rectangle area = viewport != null ? viewport.getBounds() : new Rectangle(parent.getSize());
        Dimension size = overlay.getWidth() > 0 && overlay.getHeight() > 0 ? overlay.getSize() : overlay.getPreferredSize();
        overlay.setBounds(area.x + (area.width - size.width) / 2, area.y + (area.height - size.height) / 2, size.width,
                size.height);
    }
}
