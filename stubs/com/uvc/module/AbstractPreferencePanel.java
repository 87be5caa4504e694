// Stand-in for the host framework (com.uvc): the base of a panel in the host's preference (or print) dialog; its components are built when the dialog first shows it.
package com.uvc.module;

import java.awt.Window;
import javax.swing.JPanel;

public abstract class AbstractPreferencePanel extends JPanel implements PluggablePanelInterface {

    /** The dialog that shows the panel; set by the host before the panel is shown. */
    protected Window parentDialog;

    /** Whether initializeComponents has run. */
    protected boolean bInitialized;

    /** What the last save returned for the host to wait on, if anything. */
    protected Object saveWaitObj;

    /** Builds the components; called once, when the panel is first shown. */
    protected abstract void initializeComponents();

    public void setParentDialog(Window parentDialog) {
        this.parentDialog = parentDialog;
    }

    public void initialize(Window window, Object owner) {
        setParentDialog(window);
    }

    /** The panel, with its components built on the first call. */
    public JPanel getPanel() {
        if (!bInitialized) {
            initializeComponents();
            bInitialized = true;
        }
        return this;
    }
}
