// Stand-in for the host framework (com.uvc): a module that contributes menus and toolbar items to the host window.
package com.uvc.module;

import java.util.List;
import javax.swing.JMenu;

public interface ModuleActionComponentInterface {

    enum LoadingPhase { PHASE1, PHASE2 }

    enum ParentType { DEFAULT, MAIN_TOOLBAR, MENUBAR, TOOLBARS, VIEW }

    /** The module's menus (ModuleActionComponentData) for the host's menu bar. */
    List setupMainMenuItems(LoadingPhase phase);

    /** The module's toolbar items (ModuleActionComponentData). */
    List setupToolbarItems(LoadingPhase phase);

    /** Brings a host menu of the given parent up to date before it opens. */
    void updateUIMainMenu(JMenu menu, ParentType parentType);
}
