package app.task;

import static app.task.SwingTesting.await;
import static app.task.SwingTesting.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.uvc.example.HostExample;
import com.uvc.server.LocalServer;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The one task module class runs the host's lifecycle and hands the host its panel. */
public class TaskModuleTest {

    @Test
    public void hostRunsLifecycleAndShowsThePanel() throws Exception {
        // Its own in-memory database name, apart from the other tests' names.
        LocalServer server = LocalServer.open("jdbc:h2:mem:taskmodule;DB_CLOSE_DELAY=-1", "user", 1, null);
        HostExample host = HostExample.start(server);
        try {
            SwingUtilities.invokeAndWait(() -> {
                JPanel panel = host.tasks.getPanel();
                assertNotNull(panel);
                // The task module's panel must be the host's first tab.
                assertSame(panel, host.tabs.getComponentAt(0));
                assertTrue(panel.isShowing());
            });
        } finally {
            // In finally, so a failed assertion still shuts the host down.
            SwingUtilities.invokeAndWait(() -> host.exit());
        }
    }

    /**
     * The tab in front shows its module's toolbar buttons and View items only: the task module's New
     * Task and one Print button and one Current View menu on the Tasks tab, the ticket module's one Print
     * button and one Current View menu on the Tickets tab.
     */
    @Test
    public void eachTabShowsOnlyItsModulesToolbarAndViewItems() throws Exception {
        LocalServer server = LocalServer.open("jdbc:h2:mem:taskmoduletabs;DB_CLOSE_DELAY=-1", "user", 1, null);
        HostExample host = HostExample.start(server);
        try {
            // Polled, because the toolbar and menus are changed after start. Counting exactly 1
            // catches items that another module left showing.
            await(() -> "task items only", () -> showing(host, "NewAction") == 1 && showing(host, "PrintAction") == 1
                    && currentViewMenus(host) == 1);
            onEdt(() -> { host.tabs.setSelectedComponent(host.tickets.getPanel()); return null; });
            await(() -> "ticket items only", () -> showing(host, "NewAction") == 0 && showing(host, "PrintAction") == 1
                    && currentViewMenus(host) == 1);
            // The Open button (EditTaskAction) is shown once on the tickets tab.
            assertEquals("Open", 1, onEdt(() -> showing(host, "EditTaskAction")).intValue());
        } finally {
            SwingUtilities.invokeAndWait(() -> host.exit());
        }
    }

    /** How many toolbar buttons with this action command the window shows. */
    private static int showing(HostExample host, String command) {
        // isShowing leaves out buttons of the tab that is not in front.
        return count(host.frame.getContentPane(), c -> c instanceof AbstractButton && c.isShowing()
                && command.equals(((AbstractButton) c).getActionCommand()));
    }

    private static int currentViewMenus(HostExample host) {
        // The View menu is taken to be the menu bar's last menu.
        JMenu view = host.frame.getJMenuBar().getMenu(host.frame.getJMenuBar().getMenuCount() - 1);
        // Only visible Current View menus count; hidden ones kept for other tabs do not.
        return count(view.getPopupMenu(), c -> c instanceof JMenu && c.isVisible() && "Current View".equals(((JMenu) c).getText()));
    }

    private static int count(Container root, java.util.function.Predicate<Component> test) {
        int n = 0;
        for (Component c : root.getComponents())
            n += (test.test(c) ? 1 : 0) + (c instanceof Container ? count((Container) c, test) : 0);
        return n;
    }
}
