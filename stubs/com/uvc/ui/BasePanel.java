// Stand-in for the host framework (com.uvc): the host's panel base (transparent unless asked to be opaque).
package com.uvc.ui;

import java.awt.FlowLayout;
import javax.swing.JPanel;

public class BasePanel extends JPanel {

    private boolean forceOpaque;

    /** A transparent panel with a flow layout. */
    public BasePanel() {
        this(false);
    }

    /** A panel with a flow layout, opaque or transparent. */
    public BasePanel(boolean opaque) {
        super(new FlowLayout());
        setOpaque(opaque);
    }

    /** Keeps the panel opaque whatever setOpaque is called with later. */
    public void setForceOpaque(boolean forceOpaque) {
        this.forceOpaque = forceOpaque;
        if (forceOpaque) {
            super.setOpaque(true);
        }
    }

    @Override
    public void setOpaque(boolean opaque) {
        super.setOpaque(opaque || forceOpaque);
    }
}
