// Stand-in for the host framework (com.uvc): a host window that shows an item's detail panel.
package com.uvc.services;

import java.awt.Component;

import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.AbstractDetailPanel;

public interface WindowInterface {

    /** The detail panel the window shows. */
    AbstractDetailPanel getDetailPanel();

    /** Closes the window; with check, a modified panel is first offered to be saved. */
    void doClose(boolean check);

    /** Brings the window to the front. */
    void activate();

    void setTitle(String title);

    /** Puts a component over the window's content (to block input while it is visible). */
    void setGlassPane(Component glassPane);

    /** Sizes the window to its content (with pack) and places it: where it was last, else cascaded by offset pixels. */
    void setupWindowLocation(boolean pack, int offset);

    /** Puts the MENUBAR items in the window's menu bar. */
    void setMenuItems(ModuleActionComponentData[] items);

    /** Puts the MAIN_TOOLBAR items in the window's toolbar. */
    void setToolbarItems(ModuleActionComponentData[] items);
}
