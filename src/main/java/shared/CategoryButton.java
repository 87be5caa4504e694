package shared;

import com.uvc.core.AbstractApplication;
import com.uvc.data.CategoryData;
import com.uvc.data.CategoryData.ViewType;
import com.uvc.widgets.ToolbarButton;

import common.ColorIcon;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Toolbar button for categories. A click on the button runs its action (the category chooser); a
 * click on its arrow part opens a menu of the user's categories, and choosing one fires
 * typeCommand + the category name (e.g. "CategoryTypeActionWork") to the listener.
 */
public class CategoryButton extends ToolbarButton {

    /**
     * Width in pixels of the arrow strip at the button's trailing edge. Click testing, arrow
     * painting and the preferred-size widening all use it.
     */
    private static final int ARROW_WIDTH = 12;

    private final String typeCommand;
    private final ActionListener listener;
    private CategoryData[] categories;

    public CategoryButton(Action action, String typeCommand, ActionListener listener, AbstractApplication application,
            ViewType viewType) {
        super();
        setAction(action);
        this.typeCommand = typeCommand;
        this.listener = listener;
        // Read once here; setCategories replaces the list. When the list is null the menu opens
        // empty.
        this.categories = application.getUserPreferenceData().getCategoryData(viewType);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press on the arrow opens the menu only: the button is disarmed, so its own
                // action does not run on release.
                if (isEnabled() && inArrow(e.getX())) {
                    getModel().setArmed(false);
                    getModel().setPressed(false);
                    showCategoryMenu();
                }
            }
        });
    }

    /** The categories offered in the menu. */
    public void setCategories(CategoryData[] categories) {
        this.categories = categories;
    }

    private boolean inArrow(int x) {
        // Under right-to-left orientation the arrow sits at the left edge. For example, with width
        // 60 left-to-right, presses at x 48..59 hit the arrow.
        return getComponentOrientation().isLeftToRight() ? x >= getWidth() - ARROW_WIDTH : x < ARROW_WIDTH;
    }

    private void showCategoryMenu() {
        // The menu is built anew on every press, so it always shows the list last passed to
        // setCategories.
        JPopupMenu menu = new JPopupMenu();
        if (categories != null) {
            for (CategoryData category : categories) {
                JMenuItem item = new JMenuItem(category.getName(),
                        category.getColor() == null ? null : new ColorIcon(category.getColor(), 12));
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Each item keeps its own category, so the command carries the name of the
                        // item chosen.
                        listener.actionPerformed(new ActionEvent(CategoryButton.this, ActionEvent.ACTION_PERFORMED,
                                typeCommand + category.getName()));
                    }
                });
                menu.add(item);
            }
        }
        menu.show(this, 0, getHeight());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A 7 by 4 pixel triangle inset 2 pixels into the arrow strip. For example, width 60
        // left-to-right gives x = 50 and points 50..57.
        int x = getComponentOrientation().isLeftToRight() ? getWidth() - ARROW_WIDTH + 2 : 2;
        int y = getHeight() / 2 - 1;
        g.setColor(isEnabled() ? getForeground() : getBackground().darker());
        g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y, y, y + 4 }, 3);
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        java.awt.Dimension d = super.getPreferredSize();
        // A preferred size set by the caller is returned unchanged, without the arrow width.
        if (!isPreferredSizeSet()) {
            d.width += ARROW_WIDTH;
        }
        return d;
    }
}
