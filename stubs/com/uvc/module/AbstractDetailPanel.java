// Stand-in for the host framework (com.uvc): the base of the panel a host window shows for one item.
package com.uvc.module;

import java.awt.Frame;
import java.awt.Window;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.uvc.services.WindowInterface;

public abstract class AbstractDetailPanel extends JPanel implements PluggablePanelInterface {

    /** The window that shows the panel; set by initialize. */
    public WindowInterface parentInterface;

    /** The owner the window was opened for. */
    protected Object owner;

    /** The frame that shows the panel (for the dialogs it opens); set by initialize. */
    public Frame parentFrame;

    /** Called by the window once it shows the panel. */
    public void initialize(Window window, Object owner) {
        this.parentInterface = (WindowInterface) window;
        this.owner = owner;
        this.parentFrame = JOptionPane.getFrameForComponent(window);
    }

    public JPanel getPanel() {
        return this;
    }
}
