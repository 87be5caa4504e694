// Stand-in for the host framework (com.uvc): split pane that stores its divider location in the user's properties.
package com.uvc.ui;

import com.uvc.utils.PreferenceProperties;

public class PersistentSplitPane extends BaseSplitPane {

    private int defaultLocation = -1;
    private PreferenceProperties properties;
    private String key;
    private boolean fromEnd;

    public PersistentSplitPane() {
        super();
    }

    /** The divider location used when the properties hold none. */
    public void setDefaultDividerLocation(int location) {
        defaultLocation = location;
    }

    /**
     * Places the divider where the properties say (else at the default location) and remembers where to save it.
     * fromEnd: the stored location counts from the right (bottom) edge instead of the left (top).
     */
    public void restoreDividerLocation(PreferenceProperties properties, String key, boolean fromEnd) {
        this.properties = properties;
        this.key = key;
        this.fromEnd = fromEnd;
        int location = properties == null ? defaultLocation : properties.getInt(null, key, defaultLocation);
        if (location < 0)
            return;
        if (fromEnd) {
            int size = getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
            location = Math.max(0, size - location);
        }
        setDividerLocation(location);
    }

    /** Stores the divider location under the key given to restoreDividerLocation. */
    public void saveDividerLocation() {
        if (properties == null || key == null)
            return;
        int location = getDividerLocation();
        if (fromEnd)
            location = (getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight()) - location;
        properties.setInt(null, key, location);
    }
}
