// Stand-in for the host framework (com.uvc): a folder tree.
package com.uvc.ui;

import javax.swing.JScrollPane;
import javax.swing.JTree;

public class FolderTree extends JTree {

    public FolderTree() {
        super(new javax.swing.tree.DefaultTreeModel(null));
        setRootVisible(false);
    }

    /** Shows the tree in scrollPane. */
    public void attachTo(JScrollPane scrollPane) {
        scrollPane.setViewportView(this);
    }
}
