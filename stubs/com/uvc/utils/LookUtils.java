// Stand-in for the host framework (com.uvc): the look settings of the host (the uvc.look setting: "compact", "largefont" or normal).
package com.uvc.utils;

public final class LookUtils {

    private LookUtils() {
    }

    public static boolean isCompactLook() {
        return "compact".equalsIgnoreCase(System.getProperty("uvc.look"));
    }

    public static boolean isLargeFontLook() {
        return "largefont".equalsIgnoreCase(System.getProperty("uvc.look"));
    }
}
