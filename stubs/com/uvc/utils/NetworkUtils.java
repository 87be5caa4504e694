// Stand-in for the host framework (com.uvc): loading of resources and bounded reading of lines.
package com.uvc.utils;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import javax.swing.ImageIcon;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The image at path (a file, or else a resource of owner's class path); null when not enabled,
     * path is empty or nothing is found there.
     */
    public static Image loadImage(boolean enabled, String path, Class owner) {
        if (!enabled || path == null || path.trim().length() == 0)
            return null;
        File file = new File(path);
        if (file.isFile())
            return new ImageIcon(file.getPath()).getImage();
        URL url = owner.getResource(path.startsWith("/") ? path : "/" + path);
        return url == null ? null : new ImageIcon(url).getImage();
    }

    public static Image loadResource(boolean enabled, String path, Class owner) {
        return loadImage(enabled, path, owner);
    }

    /** The next line, at most maxLength characters of it; null at the end of input. */
    public static String readLine(BufferedReader reader, int maxLength) {
        try {
            StringBuilder b = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n')
                    return b.toString();
                if (c == '\r') {
                    reader.mark(1);
                    if (reader.read() != '\n')
                        reader.reset();
                    return b.toString();
                }
                if (b.length() < maxLength)
                    b.append((char) c);
            }
            return b.length() > 0 ? b.toString() : null;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
