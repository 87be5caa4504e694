// Stand-in for the host framework (com.uvc): file helpers.
package com.uvc.utils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /** The file of name, with extension appended unless the name already ends with it (case ignored). */
    public static File ensureExtension(String name, String extension) {
        return new File(name.toLowerCase().endsWith(extension.toLowerCase()) ? name : name + extension);
    }

    /** Whether the file can be written: an existing writable file, or a new one in a writable folder. */
    public static boolean isWritable(File file) {
        if (file.exists())
            return file.isFile() && file.canWrite();
        File dir = file.getAbsoluteFile().getParentFile();
        return dir != null && dir.isDirectory() && dir.canWrite();
    }
}
