// Stand-in for the host framework (com.uvc): scroll pane layout with an "overlay" component centred over the viewport.
package com.uvc.ui.layout;

public class OverlayLayoutManager extends OverlayLayout {

    public OverlayLayoutManager() {
        super();
    }
}
