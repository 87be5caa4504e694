// Stand-in for the host framework (com.uvc): combo box of users (UserInfoData items, shown by name).
package com.uvc.gui;

import javax.swing.*;

public class UserComboBox extends JComboBox {

    public UserComboBox() {
        super();
        setMaximumRowCount(16);
    }
}
