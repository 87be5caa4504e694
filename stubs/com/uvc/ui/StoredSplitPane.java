// Stand-in for the host framework (com.uvc): split pane that stores its divider location and keeps it above a minimum.
package com.uvc.ui;

public class StoredSplitPane extends PersistentSplitPane {

    private int minimumLocation;

    public StoredSplitPane() {
        super();
    }

    /** The divider is never placed left of (above) this location. */
    public void setMinimumDividerLocation(int location) {
        minimumLocation = location;
        if (getDividerLocation() >= 0 && getDividerLocation() < location)
            setDividerLocation(location);
    }

    @Override
    public void setDividerLocation(int location) {
        super.setDividerLocation(location >= 0 ? Math.max(location, minimumLocation) : location);
    }
}
