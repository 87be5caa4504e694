package gui.scroll;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

/**
 * Scroll pane of the task and ticket tables. Its viewport paints a background colour, an optional
 * background image (tiled, or placed at a SwingConstants position) and an optional title in the
 * lower trailing corner; the view is made transparent while an image is shown.
 */
public class TaskScrollPane extends JScrollPane {

    private Color backgroundColor;
    private Image backgroundImage;
    private int imagePosition = SwingConstants.CENTER;
    private String title;

    public TaskScrollPane() {
        // The custom viewport paints the colour, image and title behind the view.
        setViewport(new BackgroundViewport());
    }

    /** The title painted in the lower trailing corner; null removes it. */
    public void setTitle(String title, boolean repaint) {
        this.title = title;
        if (repaint) {
            getViewport().repaint();
        }
    }

    /**
     * The background image and where it goes (a SwingConstants position; any other value tiles
     * it); view is made transparent, so the viewport's colour and image show through it.
     */
    public void setBackground(Image image, int position, JComponent view) {
        this.backgroundImage = image;
        this.imagePosition = position;
        if (view != null) {
            // Opacity is not restored when the image is later set to null.
            view.setOpaque(false);
        }
        getViewport().repaint();
    }

    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
        // Also set on the viewport, which paintComponent falls back to when no colour is set.
        getViewport().setBackground(color);
        getViewport().repaint();
    }

    private final class BackgroundViewport extends JViewport {

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            g.setColor(backgroundColor != null ? backgroundColor : getBackground());
            g.fillRect(0, 0, w, h);
            if (backgroundImage != null) {
                paintImage(g, w, h);
            }
            if (title != null && title.length() > 0) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The title is drawn at 35% opacity over the background.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
                g2.setFont(getFont().deriveFont(Font.BOLD, getFont().getSize2D() * 1.6f));
                g2.setColor(Color.gray);
                FontMetrics fm = g2.getFontMetrics();
                // An 8-pixel margin from the trailing edge: the right edge left to right, the left
                // edge otherwise.
                int x = getComponentOrientation().isLeftToRight() ? w - fm.stringWidth(title) - 8 : 8;
                // The baseline sits so the descent ends 6 pixels above the bottom.
                g2.drawString(title, x, h - fm.getDescent() - 6);
                g2.dispose();
            }
        }

        private void paintImage(Graphics g, int w, int h) {
            int iw = backgroundImage.getWidth(this);
            int ih = backgroundImage.getHeight(this);
            // A size not yet known is -1; the viewport, as image observer, is repainted once the
            // image has loaded.
            if (iw <= 0 || ih <= 0) {
                return;
            }
            int x;
            int y;
            switch (imagePosition) {
                // E.g. a 400x300 viewport and a 100x50 image give x = 150, y = 125; a larger image
                // gets negative offsets and is cut on both sides.
                case SwingConstants.CENTER: x = (w - iw) / 2; y = (h - ih) / 2; break;
                case SwingConstants.NORTH: x = (w - iw) / 2; y = 0; break;
                case SwingConstants.SOUTH: x = (w - iw) / 2; y = h - ih; break;
                case SwingConstants.EAST: x = w - iw; y = (h - ih) / 2; break;
                case SwingConstants.WEST: x = 0; y = (h - ih) / 2; break;
                case SwingConstants.NORTH_EAST: x = w - iw; y = 0; break;
                case SwingConstants.NORTH_WEST: x = 0; y = 0; break;
                case SwingConstants.SOUTH_EAST: x = w - iw; y = h - ih; break;
                case SwingConstants.SOUTH_WEST: x = 0; y = h - ih; break;
                default:
                    // Tiles from the top left corner; the last row and column are cut at the
                    // edges.
                    for (int ty = 0; ty < h; ty += ih) {
                        for (int tx = 0; tx < w; tx += iw) {
                            g.drawImage(backgroundImage, tx, ty, this);
                        }
                    }
                    return;
            }
            g.drawImage(backgroundImage, x, y, this);
        }
    }
}
