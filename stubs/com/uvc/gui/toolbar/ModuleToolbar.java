// Stand-in for the host framework (com.uvc): toolbar strip above a module's panel, holding the user combo box.
package com.uvc.gui.toolbar;

import com.uvc.gui.UserComboBox;
import java.awt.*;
import javax.swing.*;

public class ModuleToolbar extends JPanel {

    private final UserComboBox userCombo = new UserComboBox();

    public ModuleToolbar() {
        super(new BorderLayout(5, 0));
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    }

    /** The combo box of users whose data the module shows. */
    public UserComboBox getUserCombo() {
        return userCombo;
    }
}
