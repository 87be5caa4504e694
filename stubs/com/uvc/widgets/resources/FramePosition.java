// Stand-in for the host framework (com.uvc): the remembered place of a module's detail windows, and the list of those that are open.
package com.uvc.widgets.resources;

import com.uvc.utils.PreferenceProperties;
import java.awt.ComponentOrientation;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import javax.swing.SwingUtilities;

public class FramePosition {

    private static final int CASCADE_OFFSET = 20;

    private final String key;
    private final boolean cascade;
    private final List<Window> windows = new ArrayList<>();
    private PreferenceProperties preferences;

    /**
     * @param key     under which the bounds are stored in the preferences ("x,y,width,height")
     * @param cascade place each further open window a little below and right of the previous one
     */
    public FramePosition(String key, boolean cascade) {
        this.key = key;
        this.cascade = cascade;
    }

    /** Where the bounds are read from and stored. */
    public void setPreferences(PreferenceProperties preferences) {
        this.preferences = preferences;
    }

    /** Tracks window and gives it the stored bounds, if any. */
    public void addWindow(Window window) {
        Rectangle stored = storedBounds();
        if (stored != null) {
            if (cascade) {
                stored.translate(windows.size() * CASCADE_OFFSET, windows.size() * CASCADE_OFFSET);
            }
            window.setBounds(stored);
        }
        windows.add(window);
    }

    /** Stops tracking window and stores its bounds. */
    public void removeWindow(Window window) {
        windows.remove(window);
        if (preferences != null) {
            Rectangle r = window.getBounds();
            preferences.setString(null, key, r.x + "," + r.y + "," + r.width + "," + r.height);
        }
    }

    /** The open windows (live list). */
    public List<Window> getWindows() {
        return windows;
    }

    /** Updates the open windows to the current look and feel. */
    public void refreshUI() {
        for (Window w : windows) {
            SwingUtilities.updateComponentTreeUI(w);
        }
    }

    public void applyOrientation(ComponentOrientation orientation) {
        for (Window w : windows) {
            w.applyComponentOrientation(orientation);
        }
    }

    private Rectangle storedBounds() {
        if (preferences == null) {
            return null;
        }
        String s = preferences.getString(null, key, null);
        if (s == null) {
            return null;
        }
        String[] p = s.split(",");
        if (p.length != 4) {
            return null;
        }
        try {
            return new Rectangle(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
        } catch (NumberFormatException e) {
            // a stored value not in the "x,y,width,height" form counts as none
            return null;
        }
    }
}
