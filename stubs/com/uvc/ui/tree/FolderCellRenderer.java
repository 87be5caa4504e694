// Stand-in for the host framework (com.uvc): the cell renderer of a folder tree (folder name and, if wanted, its icon).
package com.uvc.ui.tree;

import com.uvc.data.GroupFolderData;
import java.awt.Component;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FolderCellRenderer extends DefaultTreeCellRenderer {

    /** Show each folder's own icon (otherwise the look and feel's folder icons). */
    public boolean showIcons;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        Object user = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
        if (user instanceof GroupFolderData) {
            GroupFolderData folder = (GroupFolderData) user;
            setText(folder.getDescription());
            if (showIcons && folder.getIcon() != null) {
                setIcon(folder.getIcon());
            }
        }
        return this;
    }
}
