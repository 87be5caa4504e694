// Stand-in for the host framework (com.uvc): a folder (group) node of a tree table, as the selection reports it.
package com.uvc.ui.tree;

public interface TreeNodeInfo {
}
