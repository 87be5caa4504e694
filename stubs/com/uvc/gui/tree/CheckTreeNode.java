// Stand-in for the host framework (com.uvc): a tree node with a check box, colours and an icon.
package com.uvc.gui.tree;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class CheckTreeNode extends DefaultMutableTreeNode {

    private boolean checked;
    private boolean checkable = true;
    private boolean groupNode;
    private int nodeType;
    private Color color;
    private Color textColor;
    private Icon icon;

    public CheckTreeNode(Object userObject) {
        super(userObject);
    }

    /**
     * @param color     the node's own colour (e.g. a folder colour), may be null
     * @param textColor colour of the node's text, null for the tree's
     * @param icon      the node's icon, may be null
     */
    public CheckTreeNode(Object userObject, Color color, Color textColor, Icon icon) {
        super(userObject);
        this.color = color;
        this.textColor = textColor;
        this.icon = icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Whether the node shows a check box that the user can tick. */
    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /** A group node only groups other nodes (e.g. a user's folders); it is not a folder itself. */
    public void setGroupNode(boolean groupNode) {
        this.groupNode = groupNode;
    }

    /** Whether the node stands for a plain folder (node type 0, not a group node). */
    public boolean isFolderNode() {
        return nodeType == 0 && !groupNode;
    }

    /** Caller-defined kind of node (0: plain folder). */
    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public Color getColor() {
        return color;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public Icon getIcon() {
        return icon;
    }

    /** Puts the children of node in alphabetical order of their text (case ignored). */
    public static void sortChildren(CheckTreeNode node) {
        List<MutableTreeNode> kids = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            kids.add((MutableTreeNode) node.getChildAt(i));
        }
        Collections.sort(kids, (a, b) -> String.valueOf(a).compareToIgnoreCase(String.valueOf(b)));
        node.removeAllChildren();
        for (MutableTreeNode kid : kids) {
            node.add(kid);
        }
    }
}
