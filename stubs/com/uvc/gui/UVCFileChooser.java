// Stand-in for the host framework (com.uvc): the host's file chooser (save dialog that asks before replacing a file).
package com.uvc.gui;

import java.awt.*;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.*;

public class UVCFileChooser extends JFileChooser {

    private final Component owner;
    private boolean confirmReplace;

    private UVCFileChooser(Component owner, boolean multiSelection) {
        super();
        this.owner = owner;
        setMultiSelectionEnabled(multiSelection);
    }

    /** A chooser for the owner window; multiSelection: whether several files may be chosen. */
    public static UVCFileChooser getInstance(Component owner, boolean multiSelection) {
        return new UVCFileChooser(owner, multiSelection);
    }

    /** A listener for the chooser's approve action that writes the chosen file's path into the field. */
    public static ActionListener getTextFieldBrowseListener(JTextField field) {
        return e -> {
            if (APPROVE_SELECTION.equals(e.getActionCommand()) && e.getSource() instanceof JFileChooser) {
                File file = ((JFileChooser) e.getSource()).getSelectedFile();
                if (file != null)
                    field.setText(file.getPath());
            }
        };
    }

    /**
     * Shows the save dialog over parent (null: the owner given to getInstance); with confirmReplace an existing file is
     * chosen only after the user agrees to replace it. Returns the JFileChooser option.
     */
    public int showUVCSaveDialog(Component parent, boolean confirmReplace) {
        this.confirmReplace = confirmReplace;
        return showSaveDialog(parent != null ? parent : owner);
    }

    @Override
    public void approveSelection() {
        File file = getSelectedFile();
        if (confirmReplace && getDialogType() == SAVE_DIALOG && file != null && file.exists()) {
            int answer = JOptionPane.showConfirmDialog(this, file.getName() + " already exists. Replace it?", getDialogTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION)
                return;
        }
        super.approveSelection();
    }
}
