// Stand-in for the host framework (com.uvc): root node of a host folder tree.
package com.uvc.gui;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeRoot extends DefaultMutableTreeNode {

    public TreeRoot(Object userObject) {
        super(userObject);
    }
}
