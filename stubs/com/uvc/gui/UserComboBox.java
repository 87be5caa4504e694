// Stand-in for the host framework (com.uvc): panel holding the combo box of users (UserInfoData items, shown by name), with room for the module's controls after it.
package com.uvc.gui;

import java.awt.event.ActionListener;
import javax.swing.*;

/** The combo comes first in a left-to-right row; a module adds its own controls to the panel after it. */
public class UserComboBox extends JPanel {

    private final JComboBox combo = new JComboBox();

    public UserComboBox() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);
        combo.setMaximumRowCount(16);
        add(combo);
    }

    /** The command is handed on unchanged (the same String object) in the combo's action events. */
    public void setActionCommand(String command) {
        combo.setActionCommand(command);
    }

    public void addActionListener(ActionListener l) {
        combo.addActionListener(l);
    }

    public Object getSelectedItem() {
        return combo.getSelectedItem();
    }

    public void setSelectedItem(Object item) {
        combo.setSelectedItem(item);
    }

    public void setSelectedIndex(int index) {
        combo.setSelectedIndex(index);
    }

    public void addItem(Object item) {
        combo.addItem(item);
    }

    public void removeAllItems() {
        combo.removeAllItems();
    }

    public int getItemCount() {
        return combo.getItemCount();
    }
}
