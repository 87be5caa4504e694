// Stand-in for the host framework (com.uvc): the model of a folder tree.
package com.uvc.ui;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class FolderModel extends DefaultTreeModel {

    public FolderModel(TreeNode root) {
        super(root);
    }
}
