// Stand-in for the host framework (com.uvc): a content (data) row of a tree table: its label and the node it sits under.
package com.uvc.gui.node;

public interface NodeContent {

    /** The value shown in the tree column. */
    Object getLabel();

    /** The node this row sits under. */
    NodeRenderer getRenderer();
}
