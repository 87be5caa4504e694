// Stand-in for the host framework (com.uvc): a BorderLayout wrapper that also lays "overlay" children centred on top of the others.
package com.uvc.ui.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

public class BorderLayoutWrapper implements LayoutManager2 {

    /** Constraint of a child that floats, centred at its own size, over the other children. */
    private static final String OVERLAY = "overlay";

    private final BorderLayout layout;
    private final List<Component> overlays = new ArrayList<>();

    /** @param layout the layout that keeps placing the usual BorderLayout children */
    public BorderLayoutWrapper(BorderLayout layout) {
        this.layout = layout;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        if (OVERLAY.equals(constraints)) {
            overlays.add(comp);
        } else {
            layout.addLayoutComponent(comp, constraints);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        if (!overlays.remove(comp)) {
            layout.removeLayoutComponent(comp);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layout.preferredLayoutSize(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layout.minimumLayoutSize(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return layout.maximumLayoutSize(target);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return layout.getLayoutAlignmentX(target);
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return layout.getLayoutAlignmentY(target);
    }

    @Override
    public void invalidateLayout(Container target) {
        layout.invalidateLayout(target);
    }

    @Override
    public void layoutContainer(Container parent) {
        layout.layoutContainer(parent);
        for (Component c : overlays) {
            int w = c.getWidth() > 0 ? c.getWidth() : c.getPreferredSize().width;
            int h = c.getHeight() > 0 ? c.getHeight() : c.getPreferredSize().height;
            c.setBounds((parent.getWidth() - w) / 2, (parent.getHeight() - h) / 2, w, h);
        }
    }
}
