// Stand-in for the host framework (com.uvc): a job whose run() works off the Swing thread and whose runSwingUpdate() then finishes on it.
package com.uvc.ui;

public interface BackgroundTask {

    /** The work; called on a worker thread. */
    void run();

    /** Shows the result; called on the Swing thread after run() has returned. */
    void runSwingUpdate();
}
