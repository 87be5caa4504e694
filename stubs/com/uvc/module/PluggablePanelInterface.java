// Stand-in for the host framework (com.uvc): a panel that a module plugs into the host's preference, print or item windows.
package com.uvc.module;

import java.awt.Window;
import javax.swing.JPanel;

public interface PluggablePanelInterface {

    enum IconType { SMALL, LARGE }

    /** Called by the host once the panel is placed in window (owner: the item window's panel or module). */
    void initialize(Window window, Object owner);

    /** The panel to show. */
    JPanel getPanel();

    /** The panel's title in the window's list of panels. */
    String getTitle();

    /** Whether the panel's values were changed since shown. */
    boolean isModified(int flags);

    /** Applies the panel's values (OK pressed); false keeps the window open. */
    boolean doOk(boolean closing);
}
