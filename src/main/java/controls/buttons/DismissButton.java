package controls.buttons;

import com.uvc.utils.LocaleUtils;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The small cross button that dismisses the search: it fires "FindToggleButtonAction", which its
 * listener takes from this button as closing the search bar, or leaving the quick search when the
 * bar is closed. padding is the free space around the cross, in pixels.
 */
public class DismissButton extends JButton {

    public DismissButton(int padding, ActionListener listener) {
        // The cross is always 10 pixels; the margin puts padding pixels on each side of it.
        setIcon(new CrossIcon(10));
        setMargin(new Insets(padding, padding, padding, padding));
        setBorderPainted(false);
        setContentAreaFilled(false);
        // Clicking the button does not take the focus from the component that has it.
        setFocusable(false);
        setToolTipText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Close"));
        // The listener tells this button apart from others by this command string.
        setActionCommand("FindToggleButtonAction");
        addActionListener(listener);
    }

    private static final class CrossIcon implements Icon {

        private final int size;

        CrossIcon(int size) {
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Drawing goes to a copy of the graphics, so the hint, color and stroke do not carry
            // over to the caller's graphics; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // When disabled, the cross is drawn in a darker shade of the background color.
            g2.setColor(c.isEnabled() ? c.getForeground() : c.getBackground().darker());
            g2.setStroke(new BasicStroke(1.6f));
            // Both strokes are inset one pixel, e.g. with size 10 they run from (1,1) to (8,8).
            g2.drawLine(x + 1, y + 1, x + size - 2, y + size - 2);
            g2.drawLine(x + size - 2, y + 1, x + 1, y + size - 2);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }
}
