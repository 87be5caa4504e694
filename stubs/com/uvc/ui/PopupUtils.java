// Stand-in for the host framework (com.uvc): static UI helpers (popups, dialogs, keys, colours, theme flags, drop handling).
package com.uvc.ui;

import java.awt.*;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import javax.swing.*;

public final class PopupUtils {

    /** Theme of the host UI: "standard", "large" or "compact" (system property uvc.ui.theme). */
    private static String theme() {
        return System.getProperty("uvc.ui.theme", "standard");
    }

    private static boolean popupsEnabled = true;

    private PopupUtils() {
    }

    // ---- popups ----

    /** Switches the showing of popup menus on or off. */
    public static void setEnabled(boolean enabled) {
        popupsEnabled = enabled;
    }

    /** Shows the popup at the point (in invoker coordinates), kept on the invoker's screen. */
    public static void show(JPopupMenu popup, Component invoker, Point p) {
        if (!popupsEnabled || invoker == null || !invoker.isShowing())
            return;
        Dimension size = popup.getPreferredSize();
        Point onScreen = new Point(p);
        SwingUtilities.convertPointToScreen(onScreen, invoker);
        Rectangle screen = invoker.getGraphicsConfiguration().getBounds();
        int x = p.x;
        int y = p.y;
        if (onScreen.x + size.width > screen.x + screen.width)
            x -= onScreen.x + size.width - (screen.x + screen.width);
        if (onScreen.y + size.height > screen.y + screen.height)
            y -= onScreen.y + size.height - (screen.y + screen.height);
        popup.show(invoker, x, y);
    }

    public static void showPopup(JPopupMenu popup, Component invoker, Point p) {
        show(popup, invoker, p);
    }

    /** messageType as JOptionPane (0 error, 1 information, 2 warning, 3 question, -1 plain). */
    public static void showMessage(Component parent, String message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    // ---- windows ----

    /** Centres the window over its owner, or on the screen when it has no visible owner. */
    public static void center(Window w) {
        center(w, true, true);
    }

    /** Centres the window horizontally and/or vertically over its owner (or the screen); packs it first if it has no size. */
    public static void center(Window w, boolean horizontal, boolean vertical) {
        if (w.getWidth() == 0 || w.getHeight() == 0)
            w.pack();
        Rectangle area;
        Window owner = w.getOwner();
        if (owner != null && owner.isShowing())
            area = owner.getBounds();
        else
            area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int x = horizontal ? area.x + (area.width - w.getWidth()) / 2 : w.getX();
        int y = vertical ? area.y + (area.height - w.getHeight()) / 2 : w.getY();
        w.setLocation(Math.max(area.x, x), Math.max(area.y, y));
    }

    /** Sets a dialog's resizability and modality. */
    public static void configure(Dialog d, boolean resizable, boolean modal) {
        d.setResizable(resizable);
        d.setModal(modal);
    }

    // ---- keys ----

    /** The key of the Delete command: Delete, or Backspace on macOS. */
    public static boolean isDeleteKey(int keyCode) {
        return keyCode == KeyEvent.VK_DELETE
                || (keyCode == KeyEvent.VK_BACK_SPACE && System.getProperty("os.name", "").startsWith("Mac"));
    }

    /** The key that the host's Edit menu binds to its Delete item (same keys as isDeleteKey). */
    public static boolean isMenuKey(int keyCode) {
        return isDeleteKey(keyCode);
    }

    // ---- theme ----

    public static boolean isLargeTheme() {
        return "large".equals(theme());
    }

    public static boolean isLargeLayout() {
        return isLargeTheme();
    }

    public static boolean isCompactMode() {
        return "compact".equals(theme());
    }

    /** Whether the theme paints its own background behind lists and tables (system property uvc.ui.themeBackground). */
    public static boolean isThemeBackground() {
        return Boolean.getBoolean("uvc.ui.themeBackground");
    }

    /** Whether the screen resolution is 144 dpi or more (never on a headless system). */
    public static boolean isHighDpi() {
        if (GraphicsEnvironment.isHeadless())
            return false;
        return Toolkit.getDefaultToolkit().getScreenResolution() >= 144;
    }

    public static boolean isHighResolution() {
        return isHighDpi();
    }

    // ---- painting and colours ----

    /** Switches on anti-aliasing for shapes (and text when text is true). */
    public static void setupGraphics(Graphics g, boolean text) {
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (text)
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }

    public static Color withAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    /** Multiplies the brightness of the colour by factor (above 1 lighter, below 1 darker). */
    public static Color shade(Color c, float factor) {
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        float b = Math.max(0f, Math.min(1f, hsb[2] * factor));
        Color r = Color.getHSBColor(hsb[0], hsb[1], b);
        return new Color(r.getRed(), r.getGreen(), r.getBlue(), c.getAlpha());
    }

    /** Multiplies each of red, green and blue by factor. */
    public static Color scaleBrightness(Color c, float factor) {
        return new Color(Math.min(255, Math.round(c.getRed() * factor)), Math.min(255, Math.round(c.getGreen() * factor)),
                Math.min(255, Math.round(c.getBlue() * factor)), c.getAlpha());
    }

    /** Lightens the colour into the range floor..255 (a light background of the same hue). */
    public static Color adjustColor(Color c, int floor) {
        int span = 255 - floor;
        return new Color(floor + c.getRed() * span / 255, floor + c.getGreen() * span / 255,
                floor + c.getBlue() * span / 255);
    }

    /** A 16x16 check box image, ticked or not. */
    public static Image getCheckImage(boolean checked) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        setupGraphics(g, false);
        g.setColor(Color.white);
        g.fillRect(2, 2, 12, 12);
        g.setColor(Color.gray);
        g.drawRect(2, 2, 11, 11);
        if (checked) {
            g.setColor(new Color(0x206020));
            g.setStroke(new BasicStroke(2f));
            g.drawPolyline(new int[] {4, 7, 12}, new int[] {8, 11, 4}, 3);
        }
        g.dispose();
        return img;
    }

    /** A 12x12 status dot image: grey, or orange when highlighted. */
    public static Image getStatusImage(boolean highlighted) {
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        setupGraphics(g, false);
        g.setColor(highlighted ? new Color(0xff9900) : new Color(0xb0b0b0));
        g.fillOval(1, 1, 10, 10);
        g.setColor(highlighted ? new Color(0xc06000) : Color.gray);
        g.drawOval(1, 1, 9, 9);
        g.dispose();
        return img;
    }

    // ---- drag and drop ----

    /** Refuses a drop and tells the drag source it did not complete. */
    public static void rejectDrop(DropTargetDropEvent e) {
        e.rejectDrop();
        e.dropComplete(false);
    }

    /** The shared handling of a drop that the component does not take itself: it is refused. */
    public static void handleDrop(DropTargetDropEvent e) {
        rejectDrop(e);
    }
}
