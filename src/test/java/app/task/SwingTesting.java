package app.task;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/** What the tests share to drive the Swing thread: run on it, wait on it, find components; and their dates. */
final class SwingTesting {

    private SwingTesting() {
    }

    static <T> T onEdt(Callable<T> job) throws Exception {
        // Already on the Swing thread the job runs in place, since invokeAndWait must not be
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread())
            return job.call();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(job.call());
            } catch (Throwable e) {
                error.set(e);
            }
        });
        // A failure inside the job is rethrown here on the calling thread, so the test fails with
        // the job's own exception or error.
        if (error.get() instanceof Exception)
            throw (Exception) error.get();
        if (error.get() != null)
            throw (Error) error.get();
        return result.get();
    }

    static void await(Supplier<String> what, Callable<Boolean> condition) throws Exception {
        // Checks the condition on the Swing thread every 50 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (onEdt(condition))
                return;
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // passes.
        if (!onEdt(condition))
            fail("timed out waiting for " + what.get());
    }

    /**
     * Depth first: the first component of the type, or null if there is none.
     */
    static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T t = find((Container) c, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** The components of the type, depth first. */
    static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(findAll((Container) c, type));
        }
        return found;
    }

    /** Noon of the day that many days from today. */
    static Date day(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The time is fixed at noon before the days are added, so every date made here has the
        // same time of day.
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /** Polls off the Swing thread (background loads land on it) for up to 20 s. */
    static void poll(Supplier<String> what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (check.holds())
                return;
            Thread.sleep(50);
        }
        // Unlike await, there is no last check after the deadline.
        fail("timed out waiting for " + what.get());
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** The button or menu item (menus are searched too) with that action command. */
    static AbstractButton findButton(Container root, String command) {
        // Menus themselves never match, only the buttons and items in them.
        return findButton(root, b -> !(b instanceof JMenu) && command.equals(b.getActionCommand()));
    }

    /** The first button, menu or menu item (menus are searched too) that passes the test. */
    static AbstractButton findButton(Container root, Predicate<AbstractButton> test) {
        // A menu's items sit in its popup, not among its own components, so they are read through
        // getMenuComponents.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (c instanceof AbstractButton && test.test((AbstractButton) c))
                return (AbstractButton) c;
            if (c instanceof Container) {
                AbstractButton b = findButton((Container) c, test);
                if (b != null)
                    return b;
            }
        }
        return null;
    }
}
