// Stand-in for the host framework (com.uvc): submenu with a localized title; can ask its module to update it before it opens.
package com.uvc.ui;

import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.utils.LocaleUtils;
import javax.swing.*;

public class SubMenu extends JMenu {

    private ModuleActionComponentInterface updater;

    public SubMenu() {
        super();
    }

    /**
     * @param bundle   string bundle of the title, or null when key is the title itself
     * @param key      key of the title (or the title)
     * @param command  action command of the menu, may be null
     * @param mnemonic whether the first letter of the title is the menu's mnemonic
     */
    public SubMenu(String bundle, String key, String command, boolean mnemonic) {
        super(bundle != null ? LocaleUtils.getString(bundle, key) : key);
        setActionCommand(command);
        String text = getText();
        if (mnemonic && text != null && !text.isEmpty())
            setMnemonic(Character.toUpperCase(text.charAt(0)));
    }

    /** The module whose updateUIMainMenu(this, DEFAULT) fills and enables this menu each time it opens. */
    public void setUpdater(ModuleActionComponentInterface updater) {
        this.updater = updater;
    }

    public void setModule(ModuleActionComponentInterface module) {
        setUpdater(module);
    }

    /** Lets the updater fill the menu before the menu listeners hear that it opens. */
    @Override
    protected void fireMenuSelected() {
        if (updater != null)
            updater.updateUIMainMenu(this, ParentType.DEFAULT);
        super.fireMenuSelected();
    }
}
