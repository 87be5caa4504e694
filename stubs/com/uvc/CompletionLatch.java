// Stand-in for the host framework (com.uvc): a latch that lets callers wait until a background load has finished.
package com.uvc;

/** A Signal that starts open, under the latch's names. */
public class CompletionLatch extends Signal {

    public CompletionLatch() {
        set(true);
    }

    /** Opens (true) or closes (false) the latch. */
    public void setReleased(boolean value) {
        set(value);
    }

    /** Opens the latch: the load is done. */
    public void release() {
        done();
    }

    /** Waits until the latch is open, at most timeoutMillis; whether it is open. */
    public boolean await(long timeoutMillis) {
        return waitFor((int) timeoutMillis);
    }
}
