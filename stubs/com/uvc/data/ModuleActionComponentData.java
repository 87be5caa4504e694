// Stand-in for the host framework (com.uvc): a menu or toolbar item a module contributes.
package com.uvc.data;

import java.awt.Component;

import com.uvc.module.ModuleActionComponentInterface.ParentType;

public class ModuleActionComponentData {

    private final ParentType parentID;
    private final int position;
    private final Component component;

    public ModuleActionComponentData(ParentType parentID, int position, Component component) {
        this.parentID = parentID;
        this.position = position;
        this.component = component;
    }

    public ParentType getParentID() {
        return parentID;
    }

    public Component getComponent() {
        return component;
    }
}
