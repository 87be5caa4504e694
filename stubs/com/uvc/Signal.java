// Stand-in for the host framework (com.uvc): a signal that waiting threads block on until it is set.
package com.uvc;

public class Signal implements Callback {

    private boolean set;

    /** Sets (true: wakes the waiting threads) or clears the signal. */
    public synchronized void set(boolean value) {
        set = value;
        if (value)
            notifyAll();
    }

    /** The job is done: the signal is set. */
    public void done() {
        set(true);
    }

    /** Waits until the signal is set, at most timeoutMillis; whether it is set. */
    public synchronized boolean waitFor(int timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!set) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                wait(left);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return set;
    }
}
