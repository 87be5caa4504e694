// Stand-in for the host framework (com.uvc): Back / Next (Finish) / Cancel buttons of a wizard, driving its controller.
package com.uvc.gui.wizard;

import com.uvc.gui.WizardDialog;
import com.uvc.utils.LocaleUtils;
import java.awt.*;
import javax.swing.*;

public class WizardButtonPanel extends JPanel {

    private final WizardController controller;
    private final WizardDialog dialog;
    private final JButton backButton;
    private final JButton nextButton;
    private int page;

    /** showHelp: whether a Help button is shown (it opens nothing in the stand-in, so false hides it). */
    public WizardButtonPanel(WizardController controller, WizardDialog dialog, boolean showHelp) {
        super(new FlowLayout(FlowLayout.TRAILING, 6, 6));
        this.controller = controller;
        this.dialog = dialog;
        backButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Back"));
        nextButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Next"));
        JButton cancelButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
        backButton.addActionListener(e -> show(controller.previousPage(page)));
        nextButton.addActionListener(e -> show(controller.nextPage(page)));
        cancelButton.addActionListener(e -> {
            dialog.setCompleted(false);
            dialog.closeDialog();
        });
        add(backButton);
        add(nextButton);
        add(cancelButton);
        dialog.getRootPane().setDefaultButton(nextButton);
        show(0);
    }

    private void show(int newPage) {
        page = newPage;
        backButton.setEnabled(page > 0);
        nextButton.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                controller.isLastPage(page) ? "Finish" : "Next"));
    }
}
