package app.task;

import com.uvc.ui.tree.FolderNode;
import com.uvc.ui.tree.FolderTreeNode;

/**
 * NamedFolderNode is a folder node (a group of rows in the task table) with a display label.
 */
class NamedFolderNode extends FolderNode {
  /**
   * Set true when the node is selected.
   */
  boolean selected;

  /**
   * Displayed label for NamedFolderNode.
   */
  String label;

  /**
   * The task table model this node was created for; it is fixed at construction and never
   * reassigned.
   */
  final TaskTableModel parent;

  /**
   * NamedFolderNode Constructor.
   * @param aParent TaskTableModel
   * @param aLabel String
   * @param aCode String
   * @param aMenuCode Comparable
   * @param aParentNode FolderTreeNode
   */
  NamedFolderNode(TaskTableModel aParent, String aLabel, String aCode, Comparable aMenuCode, FolderTreeNode aParentNode) {
    super(aCode, aParentNode, null, aMenuCode);
    parent=aParent;
    // A new node always starts unselected, whatever the state of other nodes in the tree.
    selected = false;
    label = aLabel;
  }
}
