// Stand-in for the host framework (com.uvc): a module that contributes items to the menus and toolbars of other modules' items.
package com.uvc.module;

import java.awt.event.ActionEvent;

import com.uvc.data.ModuleActionComponentData;

public interface ModuleActionComponentLinkInterface {

    enum ItemType { MENU, POPUPMENU, TOOLBAR }

    /** The items to add to a menu, popup menu or toolbar of windowOrComponent. */
    ModuleActionComponentData[] getModuleUILinkItems(ItemType itemType, Object windowOrComponent);

    /** Forgets the items made for windowOrComponent. */
    void releaseModuleUILinkItems(ItemType itemType, Object windowOrComponent);

    /** One of the items was chosen for the linked items of a user. */
    void moduleUILinkActionPerformed(ActionEvent event, int userCode, Object[] linkedItems, SaveRunnable saveRunnable);

    /** Brings the items of windowOrComponent up to date with the selection. */
    void updateModuleUILinkItems(ItemType itemType, Object windowOrComponent, int userCode, Object[] linkedItems);
}
