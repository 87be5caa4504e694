// Stand-in for the host framework (com.uvc): the application's worker threads that run BackgroundTasks and delayed jobs.
package com.uvc.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.SwingUtilities;

public class ThreadPool {

    private final ExecutorService workers = Executors.newCachedThreadPool(daemonThreads("uvc-worker-"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("uvc-timer-"));

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** Runs task.run() on a worker thread, then task.runSwingUpdate() on the Swing thread. */
    public void invokeInBackground(BackgroundTask task) {
        workers.execute(() -> {
            task.run();
            SwingUtilities.invokeLater(task::runSwingUpdate);
        });
    }

    /** Runs job on a worker thread. */
    public void invokeInBackground(Runnable job) {
        workers.execute(job);
    }

    /** Runs job on a worker thread after delayMillis. */
    public ScheduledFuture<?> schedule(Runnable job, long delayMillis) {
        return timer.schedule(job, delayMillis, TimeUnit.MILLISECONDS);
    }
}
