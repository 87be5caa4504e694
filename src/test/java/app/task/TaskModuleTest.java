package app.task;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.uvc.example.HostExample;
import com.uvc.server.LocalServer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The one task module class runs the host's lifecycle and hands the host its panel. */
public class TaskModuleTest {

    @Test
    public void hostRunsLifecycleAndShowsThePanel() throws Exception {
        LocalServer server = LocalServer.open("jdbc:h2:mem:taskmodule;DB_CLOSE_DELAY=-1", "user", 1, null);
        HostExample host = HostExample.start(server);
        try {
            SwingUtilities.invokeAndWait(() -> {
                JPanel panel = host.tasks.getPanel();
                assertNotNull(panel);
                assertSame(panel, host.tabs.getComponentAt(0));
                assertTrue(panel.isShowing());
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> host.exit());
        }
    }
}
