// Stand-in for the host framework (com.uvc): a tree node with a check box, colours and an icon.
package com.uvc.ui.tree;

import com.uvc.gui.tree.CheckTreeNode;
import java.awt.Color;
import javax.swing.Icon;

public class CheckNode extends CheckTreeNode {

    public CheckNode(Object userObject, Color color, Color textColor, Icon icon) {
        super(userObject, color, textColor, icon);
    }
}
