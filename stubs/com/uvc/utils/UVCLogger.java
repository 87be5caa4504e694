// Stand-in for the host framework (com.uvc): the host's log (java.util.logging, logger "uvc").
package com.uvc.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class UVCLogger {

    public static final Level WARNING = Level.WARNING;

    private static final Logger LOG = Logger.getLogger("uvc");

    private UVCLogger() {
    }

    public static void log(Level level, String message) {
        LOG.log(level, message);
    }

    /** Logs a failure; with trace, its stack trace too. */
    public static void log(Throwable t, String message, boolean trace) {
        String text = message != null ? message : String.valueOf(t);
        if (trace)
            LOG.log(Level.WARNING, text, t);
        else
            LOG.log(Level.WARNING, text + (message != null ? " (" + t + ')' : ""));
    }

    public static void logError(Throwable t, String message, boolean trace) {
        String text = message != null ? message : String.valueOf(t);
        if (trace)
            LOG.log(Level.SEVERE, text, t);
        else
            LOG.log(Level.SEVERE, text + (message != null ? " (" + t + ')' : ""));
    }

    public static void logException(Throwable t, String message, boolean trace) {
        log(t, message, trace);
    }
}
