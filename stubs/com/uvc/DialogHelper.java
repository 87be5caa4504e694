// Stand-in for the host framework (com.uvc): the helper that tracks a running operation's progress and lets callers wait for its end.
package com.uvc;

public class DialogHelper {

    private final Signal finished = new Signal();

    /** The operation has ended: its progress is no longer shown and waiting callers continue. */
    public void hideProgress() {
        finished.set(true);
    }

    /** Waits until the operation has ended, at most timeoutMillis; whether it has. */
    public boolean waitFor(int timeoutMillis) {
        return finished.waitFor(timeoutMillis);
    }
}
