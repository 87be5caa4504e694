package client;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;

/**
 * The server's time, and a tick for the views that show dates relative to today: every minute
 * the listeners get refreshScreen(TEMPORARY, clock), and when the day changes
 * refreshScreen(NORMAL, clock). Listeners are called on the event thread.
 */
public class ServerClock {
    /**
     * One minute in milliseconds: both the first delay and the period of the tick.
     */
    private static final long TICK = 60000L;
    private final List<RefreshScreenInterface> listeners = new ArrayList<RefreshScreenInterface>();
    private long offset;
    private Timer timer;
    /**
     * -1 until the timer starts; after that, the day of year seen at the last tick.
     */
    private int lastDay = -1;

    /** Server time minus local time, in milliseconds. */
    public synchronized void setOffset(long offset) {
        this.offset = offset;
    }

    /** The current server time. */
    public synchronized Calendar getCalendar() {
        Calendar c = Calendar.getInstance();
        // Example: with an offset of 5000 the result is five seconds ahead of the local clock.
        c.setTimeInMillis(System.currentTimeMillis() + offset);
        return c;
    }

    public synchronized void addRefreshListener(RefreshScreenInterface listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (timer == null) {
            lastDay = getCalendar().get(Calendar.DAY_OF_YEAR);
            // A daemon thread, so the timer does not keep the JVM running.
            timer = new Timer("ServerClock", true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    tick();
                }
            }, TICK, TICK);
        }
    }

    public synchronized void removeRefreshListener(RefreshScreenInterface listener) {
        listeners.remove(listener);
        // The timer stops with the last listener; the next add starts a new one and resets
        // lastDay.
        if (listeners.isEmpty() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void tick() {
        final RefreshScreenInterface[] targets;
        final RefreshType type;
        synchronized (this) {
            // Any change of DAY_OF_YEAR counts as a new day, including the step from the year's
            // last day to day 1.
            int day = getCalendar().get(Calendar.DAY_OF_YEAR);
            type = day != lastDay ? RefreshType.NORMAL : RefreshType.TEMPORARY;
            lastDay = day;
            // Listeners are copied under the lock, so they are called on the event thread without
            // holding it.
            targets = listeners.toArray(new RefreshScreenInterface[listeners.size()]);
        }
        SwingUtilities.invokeLater(() -> {
            for (RefreshScreenInterface l : targets) {
                l.refreshScreen(type, ServerClock.this);
            }
        });
    }
}
