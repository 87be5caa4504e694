package frames;

import com.uvc.core.MenuBuilder;
import com.uvc.services.WindowMenuInterface;

/**
 * A detail window's host frame that can build the Window menu for it.
 */
public interface WindowMenuProvider {

    /**
     * Builds the Window menu for a detail window with the given builder.
     */
    WindowMenuInterface createWindowMenu(MenuBuilder menuBuilder, boolean showCascade, boolean showTile);
}
