// Stand-in for the host framework (com.uvc): factory of busy indicators (spinners shown over a view) and input-blocking glass panes.
package com.uvc.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import javax.swing.JComponent;
import javax.swing.Timer;

public final class ComponentFactory {

    private ComponentFactory() {
    }

    /** A spinner; it turns while it is showing. @param opaque paint a background behind it */
    public static JComponent createBusyIndicator(IconType type, boolean opaque) {
        return new Spinner(type == IconType.SPINNER ? 24 : 32, opaque);
    }

    /** A small spinner; it turns while it is showing. @param opaque paint a background behind it */
    public static JComponent createBusyIndicator(IndicatorType type, boolean opaque) {
        return new Spinner(16, opaque);
    }

    /** A spinner shown over a busy view. @param opaque paint a background behind it */
    public static JComponent createBusyOverlay(IconType type, boolean opaque) {
        return createBusyIndicator(type, opaque);
    }

    /** A spinner shown over a loading view. @param opaque paint a background behind it */
    public static JComponent createOverlay(IconType type, boolean opaque) {
        return createBusyIndicator(type, opaque);
    }

    /**
     * A glass pane that swallows mouse input and shows the wait cursor while it is visible.
     * @param owner    the component the pane covers (its size is taken when the pane is shown)
     * @param spinner  also show a spinner in the middle
     */
    public static JComponent createGlassPane(Component owner, boolean spinner) {
        JComponent pane = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(new Color(255, 255, 255, 64));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        pane.setOpaque(false);
        pane.addMouseListener(new MouseAdapter() { });
        pane.addMouseMotionListener(new MouseAdapter() { });
        pane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (spinner) {
            pane.setLayout(new java.awt.GridBagLayout());
            pane.add(new Spinner(32, false));
        }
        if (owner != null) {
            pane.setBounds(0, 0, owner.getWidth(), owner.getHeight());
        }
        return pane;
    }

    /** Twelve spokes, one of them highlighted, turning while the component is showing. */
    private static final class Spinner extends JComponent {
        private final int size;
        private int step;
        private final Timer timer = new Timer(80, e -> {
            step = (step + 1) % 12;
            repaint();
        });

        Spinner(int size, boolean opaque) {
            this.size = size;
            setOpaque(opaque);
            setPreferredSize(new Dimension(size, size));
        }

        @Override
        public void addNotify() {
            super.addNotify();
            timer.start();
        }

        @Override
        public void removeNotify() {
            timer.stop();
            super.removeNotify();
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (!isShowing()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int s = Math.min(size, Math.min(getWidth(), getHeight()));
            g2.translate(getWidth() / 2.0, getHeight() / 2.0);
            for (int i = 0; i < 12; i++) {
                int age = (step - i + 12) % 12;
                g2.setColor(new Color(80, 80, 80, 255 - age * 18));
                g2.fillRoundRect(s / 5, -s / 24 - 1, s / 4, s / 12 + 2, 3, 3);
                g2.rotate(Math.PI / 6);
            }
            g2.dispose();
        }
    }
}
