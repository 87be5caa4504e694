// Stand-in for the host framework (com.uvc): the builder of the host's standard menus.
package com.uvc.core;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import com.uvc.utils.LocaleUtils;

public class MenuBuilder {

    private static final String MAIN = "Resources/MainPackage/LocaleInfo";

    /** A new Help menu with the About item. */
    public JMenu getHelpMenu() {
        JMenu help = new JMenu(LocaleUtils.getString(MAIN, "Help"));
        JMenuItem about = new JMenuItem(LocaleUtils.getString(MAIN, "About"));
        about.addActionListener(e -> JOptionPane.showMessageDialog(help.getTopLevelAncestor(),
                LocaleUtils.getString(MAIN, "AboutText"), LocaleUtils.getString(MAIN, "About"),
                JOptionPane.INFORMATION_MESSAGE));
        help.add(about);
        return help;
    }
}
