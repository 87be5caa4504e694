// Stand-in for the host framework (com.uvc): a node that lays out content rows under it (the parent of NodeContent rows).
package com.uvc.gui.node;

public interface NodeRenderer {
}
