// Stand-in for the host framework (com.uvc): a latch that lets callers wait until a background load has finished.
package com.uvc;

public class CompletionLatch {

    private boolean released = true;

    /** Opens (true) or closes (false) the latch. */
    public synchronized void setReleased(boolean value) {
        released = value;
        if (value)
            notifyAll();
    }

    /** Opens the latch: the load is done. */
    public void release() {
        setReleased(true);
    }

    /** Waits until the latch is open, at most timeoutMillis; whether it is open. */
    public synchronized boolean await(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!released) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                wait(left);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return released;
    }
}
