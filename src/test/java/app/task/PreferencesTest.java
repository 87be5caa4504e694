/*
 * Drives the host example's task module through its Swing menus and dialogs against a fresh
 * in-memory H2 database seeded from a script. Each test then checks both what the server stored
 * (properties or table rows) and what the UI shows (tree, table, editor). Clicks are queued on the
 * event thread with later, because they may open modal dialogs. The test thread then polls with
 * await and awaitDialog until the expected window or state appears. The fields server, host and me
 * are rebuilt by start before every test, and stop disposes every window before closing the host.
 */
package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.dashboard.pref.TaskFoldersPreferencePanel;
import app.dashboard.pref.TaskOptionsPanel;

import com.uvc.data.GroupFolderData;
import com.uvc.example.HostExample;
import com.uvc.module.PluggableModuleInterface.PreferencePanelType;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.server.LocalServer;

import folders.FolderEditDialog;
import folders.FolderPermissionsPanel;
import folders.FolderShareDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The task options and the folder management of the task module, as the host example runs it on a
 * database where the signed-in user has the folder "Old projects" with two tasks
 * (src/test/resources/prefs/folders.sql). Dialogs are answered by pressing their buttons.
 */
public class PreferencesTest {

    /**
     * Counts databases across tests so each test opens a differently named one. With
     * DB_CLOSE_DELAY=-1 an in-memory database outlives its connections, so reusing a name would
     * hand a test the previous test's rows.
     */
    private static int databases;

    private LocalServer server;
    private HostExample host;
    private int me;

    @Before
    public void start() throws Exception {
        // Going through toURI lets File decode percent-escaped characters in the resource URL,
        // giving a plain path the server can read.
        String script = new File(getClass().getResource("/prefs/folders.sql").toURI()).getPath();
        // The pre-increment makes the first test's database prefs1, the second prefs2, and so on.
        server = LocalServer.open("jdbc:h2:mem:prefs" + (++databases) + ";DB_CLOSE_DELAY=-1", "user", 1, script);
        // The signed-in user's code is the owner used in every query and property lookup below.
        me = server.getSignedInUserCode();
        host = HostExample.start(server);
        // Tests begin only once the tree shows its "Tasks" node, so later tree searches don't race
        // the initial load.
        await(() -> "folder tree loaded", () -> treeFolder("Tasks") != null);
    }

    @After
    public void stop() throws Exception {
        // Disposing on the event thread closes any dialog a failed test left open. Otherwise the
        // next test's awaitDialog, which scans all showing windows, could find it.
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        host.close();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void optionsStoredByThePanelAreWhatTheEditorAndTheListUse() throws Exception {
        // Queued rather than clicked directly, since the preference dialog it opens is modal.
        later(menuItem("FolderAction"));
        JDialog dialog = awaitDialog(TaskOptionsPanel.class);
        // Without the subscription the folder setup panel is not part of the dialog; compare the
        // subscribed case at the panels check in the next test.
        assertNull("folder setup without the subscription", onEdt(() -> find(dialog, TaskFoldersPreferencePanel.class)));
        String nineThirty = onEdt(() -> {
            TaskOptionsPanel panel = find(dialog, TaskOptionsPanel.class);
            ((JComboBox) field(panel, "gridStyleCombo")).setSelectedIndex(2);
            ((JComboBox) field(panel, "defaultStatusCombo")).setSelectedIndex(2);
            JComboBox startTime = (JComboBox) field(panel, "startTimeCombo");
            // Index 0 is "None" and index k stands for k-1 half hours after midnight, so index 20
            // is 19 half hours, 9:30, which the editor check below expects.
            startTime.setSelectedIndex(1 + 19); // after "None", every half hour from 0:00
            // The shown text is returned so the stored property can be compared without knowing
            // its format.
            return (String) startTime.getSelectedItem();
        });
        later(button(dialog, "OK"));
        // OK is handled later on the event thread, so properties are read only after the dialog is
        // disposed.
        await(() -> "preference dialog closed", () -> !dialog.isDisplayable());

        // stored for the next session, under the names the loader reads
        assertEquals("2", server.getProperties(me, "REMOTE").get("TaskOptions.GridStyle"));
        assertEquals("2", server.getProperties(me, "REMOTE").get("TaskOptions.DefaultStatus"));
        assertEquals(nineThirty, server.getProperties(me, "REMOTE").get("TaskDefStartTime"));
        // the list: grid style 2 lets the columns be resized but not sorted
        await(() -> "list uses grid style 2", () -> !table().isSortEnabled() && table().getTableHeader().getResizingAllowed());

        // The new task's defaults should come from the options just stored.
        TaskEditorPanel editor = onEdt(() -> host.tasks.openTaskDetail(null, (short) 0, me, -1, null, null, false, false));
        // A non-null alertModel is taken as the sign that the editor finished loading its data.
        await(() -> "editor loaded", () -> editor.alertModel != null);
        // Status 2 is the default status chosen at combo index 2 above.
        assertEquals(2, editor.taskData.status);
        Calendar start = Calendar.getInstance();
        start.setTime(editor.taskData.startDate);
        assertEquals(9, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
    }

    @Test
    public void newFolderIsStoredAndShownInTheTree() throws Exception {
        subscribe();
        PluggablePanelInterface[] panels = onEdt(() -> host.tasks.getPreferencePanels(PreferencePanelType.NORMAL));
        // Once subscribed, the second normal preference panel is the folder setup panel.
        assertTrue(panels[1] instanceof TaskFoldersPreferencePanel);

        later(host.tasks.newFolderItem);
        JDialog dialog = awaitDialog(FolderEditDialog.class);
        onEdt(() -> {
            find(dialog, JTextField.class).setText("Budget 2032");
            return null;
        });
        later(button(dialog, "OK"));

        // The dialog stores asynchronously, so the database is polled. Requiring exactly one row
        // also catches a folder stored twice.
        await(() -> "folder stored", () -> rows("SELECT Code FROM Folders WHERE OwnerUser = ? AND RecordType = 'TASK'"
                + " AND Description = 'Budget 2032'", me).size() == 1);
        await(() -> "folder in the tree", () -> treeFolder("Budget 2032") != null);
    }

    @Test
    public void deletingAFolderAfterItsConfirmationDeletesItsTasks() throws Exception {
        subscribe();
        selectInPopup("Old projects");
        assertTrue(onEdt(() -> host.tasks.deleteFolderItem.isEnabled()));
        later(host.tasks.deleteFolderItem);
        JDialog confirm = awaitDialog(JOptionPane.class);
        // The Yes button is matched by the look and feel's own text, so the lookup follows the
        // current locale.
        later(button(confirm, UIManager.getString("OptionPane.yesButtonText")));

        // Code 500 is the seeded "Old projects" folder selected above.
        await(() -> "folder deleted", () -> rows("SELECT Code FROM Folders WHERE OwnerUser = ? AND Code = 500", me).isEmpty());
        // Its two tasks remain as rows but are flagged Deleted.
        assertEquals(2, rows("SELECT Code FROM Task WHERE TaskGroupCode = 500 AND Deleted = TRUE").size());
        await(() -> "folder gone from the tree", () -> treeFolder("Old projects") == null);
    }

    @Test
    public void sharingAFolderStoresTheAccessOthersGet() throws Exception {
        subscribe();
        selectInPopup("Old projects");
        // The Share item is taken from a freshly built context menu and matched by action command,
        // not label.
        later(onEdt(() -> {
            for (Component c : host.tasks.folderTree.createContextMenu().getComponents())
                if (c instanceof JMenuItem && "ShareAction".equals(((JMenuItem) c).getActionCommand()))
                    return (JMenuItem) c;
            return null;
        }));
        JDialog share = awaitDialog(FolderShareDialog.class);
        onEdt(() -> {
            find(share, JList.class).setSelectedValue(treeFolder("Old projects"), true);
            return null;
        });
        later(button(share, "OK"));

        JDialog edit = awaitDialog(FolderEditDialog.class);
        onEdt(() -> {
            // Only enabled combos are set; the first entry is read-only access, which is stored as
            // AccessType 1 below.
            for (JComboBox combo : findAll(edit, JComboBox.class))
                if (combo.isEnabled())
                    combo.setSelectedIndex(0); // the access: read only
            return null;
        });
        later(button(edit, "OK"));

        await(() -> "read-only access stored", () -> ((Number) rows("SELECT AccessType FROM Folders WHERE OwnerUser = ?"
                + " AND Code = 500", me).get(0)[0]).intValue() == 1);
    }

    @Test
    public void folderColourChosenInChangeColorsIsStoredAndShownInTheTree() throws Exception {
        later(menuItem("ChangeColorsAction"));
        // Without the subscription, Change Colors only shows a message, dismissed here before
        // subscribing.
        later(button(awaitDialog(JOptionPane.class), UIManager.getString("OptionPane.okButtonText"))); // no subscription
        subscribe();
        later(menuItem("ChangeColorsAction"));
        JDialog dialog = awaitDialog(FolderPermissionsPanel.class);
        onEdt(() -> {
            JTable rows = find(dialog, JTable.class);
            // Cells are trimmed before comparing, so padded folder names still match.
            for (int r = 0; r < rows.getRowCount(); r++)
                if ("Old projects".equals(String.valueOf(rows.getValueAt(r, 0)).trim()))
                    rows.setRowSelectionInterval(r, r);
            return null;
        });
        later(button(dialog, "Background Color..."));
        JDialog chooser = awaitDialog(JColorChooser.class);
        onEdt(() -> {
            find(chooser, JColorChooser.class).setColor(Color.ORANGE);
            return null;
        });
        later(button(chooser, UIManager.getString("ColorChooser.okText")));
        // The chooser must be gone before OK on the owning dialog is clicked.
        await(() -> "colour chosen", () -> !chooser.isDisplayable());
        later(button(dialog, "OK"));
        await(() -> "preference dialog closed", () -> !dialog.isDisplayable());

        // The property holds user code, folder code, record type and the colour in hex.
        // Color.ORANGE is 255,200,0, written #ffc800.
        assertEquals(me + ",500,TASK,#ffc800,", server.getProperties(me, "REMOTE").get("UserColorsAndSettings2"));
        await(() -> "folder coloured in the tree", () -> Color.ORANGE.equals(treeFolder("Old projects").getColor()));
    }

    // ------------------------------------------------------------------ helpers

    /** The user becomes a subscriber (the test's own call) and refreshes the tree: the own folders show. */
    private void subscribe() throws Exception {
        onEdt(() -> {
            // The subscription flag is set directly rather than through any purchase flow.
            host.tasks.dataService.setSubscribed("GOLD1", true);
            return null;
        });
        // refreshItem is private, so it is reached by reflection and clicked so the tree reloads
        // with the user's own folders.
        later((AbstractButton) field(host.tasks, "refreshItem"));
        await(() -> "own folders in the tree", () -> treeFolder("Old projects") != null);
    }

    private TaskTable table() {
        return host.tasks.eventForwarder.taskTable;
    }

    /** The folder shown in the folder tree under that name, or null. */
    private GroupFolderData treeFolder(String name) {
        // JTree rows cover only visible nodes, so a folder under a collapsed parent is reported as
        // null.
        for (int r = 0; r < host.tasks.folderTree.getRowCount(); r++) {
            Object node = host.tasks.folderTree.getPathForRow(r).getLastPathComponent();
            // Nodes that are not DefaultMutableTreeNode carry no readable user object and are
            // skipped.
            Object o = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) node).getUserObject() : null;
            if (o instanceof GroupFolderData && name.equals(((GroupFolderData) o).getDescription()))
                return (GroupFolderData) o;
        }
        return null;
    }

    /** Right-clicks the folder in the tree: its popup opens and selects it for the folder actions. */
    private void selectInPopup(String name) throws Exception {
        onEdt(() -> {
            GroupFolderData folder = treeFolder(name);
            assertNotNull(name, folder);
            host.tasks.folderTree.showPopupMenu(host.tasks.folderTree, new Point(5, 5), folder);
            // Opening the popup is what makes the folder the module's selected folder; the test
            // checks that before hiding the menu.
            assertEquals(folder, host.tasks.selectedFolder);
            host.tasks.folderTree.createContextMenu().setVisible(false);
            return null;
        });
    }

    /** The item of the host's menu bar that fires command. */
    private JMenuItem menuItem(String command) throws Exception {
        return onEdt(() -> {
            // Top-level menus are searched in order and the first match wins.
            for (int i = 0; i < host.frame.getJMenuBar().getMenuCount(); i++) {
                JMenuItem item = menuItem(host.frame.getJMenuBar().getMenu(i), command);
                if (item != null)
                    return item;
            }
            // fail throws, so the return after it only satisfies the compiler.
            fail("no menu item " + command);
            return null;
        });
    }

    /**
     * Depth-first through submenus; items are matched by action command, so label changes don't
     * affect the lookup.
     */
    private static JMenuItem menuItem(JMenu menu, String command) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu) {
                JMenuItem item = menuItem((JMenu) c, command);
                if (item != null)
                    return item;
            } else if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand())) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    /** Clicks the button later on the Swing thread: what it opens may be modal. */
    private static void later(AbstractButton b) {
        assertNotNull(b);
        // invokeLater returns at once, leaving the test thread free to wait for whatever modal
        // dialog the click opens.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for a showing dialog that is or holds a component of the type. */
    private static JDialog awaitDialog(Class<?> content) throws Exception {
        // A one-element array holds the result because the lambda can't assign a local. If several
        // dialogs match, the last one scanned is returned.
        JDialog[] found = new JDialog[1];
        await(() -> "dialog with " + content.getSimpleName(), () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && (content.isInstance(w) || find((JDialog) w, content) != null))
                    found[0] = (JDialog) w;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Button text must match exactly; the first match is returned and a missing button fails the
     * test.
     */
    private static AbstractButton button(Container root, String text) throws Exception {
        return onEdt(() -> {
            for (AbstractButton b : findAll(root, AbstractButton.class))
                if (text.equals(b.getText()))
                    return b;
            fail("no button " + text);
            return null;
        });
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Runs the query on the test's server and returns each result row as an array of column
     * values.
     */
    private List<Object[]> rows(String sql, Object... params) throws Exception {
        return server.query(sql, params);
    }

}
