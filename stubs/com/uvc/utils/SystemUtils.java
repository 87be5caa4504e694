// Stand-in for the host framework (com.uvc): facts about the operating system, and animations.
package com.uvc.utils;

import com.uvc.animation.AnimationListener;
import com.uvc.animation.Animator;
import com.uvc.animation.Interpolation;

public final class SystemUtils {

    private SystemUtils() {
    }

    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    /** Whether the operating system's version (os.version) is at least major.minor.micro. */
    public static boolean isOSVersionAtLeast(int major, int minor, int micro) {
        String[] parts = System.getProperty("os.version", "0").split("[^0-9]+");
        int[] want = { major, minor, micro };
        for (int i = 0; i < want.length; i++) {
            int have = i < parts.length ? NumberUtils.parseInt(parts[i], 0) : 0;
            if (have != want[i])
                return have > want[i];
        }
        return true;
    }

    /** Starts an animation of durationMillis that tells listener its progress; started at once with start. */
    public static Animator animate(int durationMillis, Interpolation interpolation, AnimationListener listener, boolean start) {
        Animator animator = new Animator(durationMillis, interpolation, listener);
        if (start)
            animator.start();
        return animator;
    }
}
