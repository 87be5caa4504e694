// Stand-in for the host framework (com.uvc): the host's icon set, loaded by name from /Icons/<name>.png on the classpath.
package com.uvc.ui.icons;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.ImageIcon;

public final class IconLoader {

    private static final Map<String, ImageIcon> CACHE = new ConcurrentHashMap<>();

    private IconLoader() {
    }

    /** The icon called name (a path below /Icons without extension, e.g. "Task/Open"), kept in the cache. */
    public static ImageIcon getIcon(String name) {
        return getIcon(name, true);
    }

    /**
     * The icon called name.
     * @param cached keep the icon in the cache and hand out the same object on the next call
     * @throws IllegalArgumentException when the icon set has no such icon
     */
    public static ImageIcon getIcon(String name, boolean cached) {
        if (!cached) {
            return read(name);
        }
        return CACHE.computeIfAbsent(name, IconLoader::read);
    }

    public static ImageIcon loadIcon(String name) {
        return getIcon(name, true);
    }

    public static ImageIcon loadIcon(String name, boolean cached) {
        return getIcon(name, cached);
    }

    public static ImageIcon load(String name) {
        return getIcon(name, true);
    }

    private static ImageIcon read(String name) {
        URL url = IconLoader.class.getResource("/Icons/" + name + ".png");
        if (url == null) {
            throw new IllegalArgumentException("no icon named " + name + " in /Icons");
        }
        return new ImageIcon(url);
    }
}
