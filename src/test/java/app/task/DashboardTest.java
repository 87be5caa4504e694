package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.tasks.Task;

import com.uvc.example.HostExample;
import com.uvc.server.LocalServer;
import com.uvc.services.UserPreferenceData;
import com.uvc.utils.LocaleUtils;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pool.client.JavaGlobalPool;

/**
 * The dashboard's task panel as the host shows it: the host example runs the task module, and the
 * test does the dashboard's part, putting the panel from getDashboardPanels(true) in a window and
 * telling it that it is shown. The signed-in user (1) has "Write the report" (open) and "Pay the
 * invoice" (completed) in the default folder Tasks (0), and "Water the plants" (open) in the folder
 * Home (7, src/test/resources/dashboard/dashboard-data.sql).
 */
public class DashboardTest {

    /**
     * Static, because JUnit makes a new instance for each test. The counter gives each test its
     * own in-memory database name.
     */
    private static int databases;

    private static final String REPORT = "Write the report", INVOICE = "Pay the invoice", PLANTS = "Water the plants";

    private LocalServer server;
    private HostExample host;
    private DashboardTaskView view;

    @Before
    public void startHost() throws Exception {
        String script = new File(getClass().getResource("/dashboard/dashboard-data.sql").toURI()).getPath();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the test's
        // pools and the host see the same data.
        server = LocalServer.open("jdbc:h2:mem:dashboard" + (++databases) + ";DB_CLOSE_DELAY=-1", "user", 1, script);
        JavaGlobalPool pool = new JavaGlobalPool(server);
        // The default view shows only REPORT. INVOICE is completed, and PLANTS is in folder 7,
        // which is not selected at start.
        store(pool, REPORT, 0, 0);
        store(pool, INVOICE, 0, 1);
        store(pool, PLANTS, 7, 0);
        host = HostExample.start(server);
        onEdt(() -> {
            // Relies on the dashboard's first component being the task panel.
            view = (DashboardTaskView) host.dashboard.getComponent(0);
            viewMenuItem("Dashboard").doClick();
            return null;
        });
    }

    @After
    public void stopHost() throws Exception {
        // Skipped when startup failed before the host existed, or when the server is already
        // closed.
        if (host != null && !server.isClosed()) {
            onEdt(() -> host.exit());
        }
    }

    /**
     * J20, J21: the panel starts with the user's own task folder in the active view; the preference
     * panel's OK stores the ticked folders, the view and the unticked "Assigned Owner", and the
     * panel reloads with them: completed tasks show, the one the user assigned to Bob does not.
     */
    @Test
    public void preferencePanelChoosesFoldersAndView() throws Exception {
        awaitRows(REPORT);
        // Stays hidden at the end: only the three seeded tasks are listed, even though Home is
        // ticked.
        Task assigned = new Task(null);
        assigned.data.userCode = assigned.data.lastModifiedUserCode = 1;
        assigned.data.subject = "Call the plumber";
        assigned.data.taskGroupCode = 7;
        assigned.data.taskRecipients = "Bob";
        assertTrue(TaskQuery.saveTask(new JavaGlobalPool(server), assigned, true, 1, true));
        // Without the subscription, the dialog's tree offers no Home folder to tick.
        subscribe();
        onEdt(() -> {
            // The click is queued instead of run inside this task, so onEdt returns while the
            // dialog is open and awaitDialog can find it.
            SwingUtilities.invokeLater(viewMenuItem("Dashboard Preferences...")::doClick);
            return null;
        });
        JDialog dialog = awaitDialog();
        onEdt(() -> {
            pressFolderBox(dialog, "Home");
            findButton(dialog, LocaleUtils.getString("Resources/Task/LocaleInfo", "All_tasks")).doClick();
            // Takes the dialog's first check box, which must be "Assigned Owner".
            find(dialog, JCheckBox.class).doClick();
            findButton(dialog, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK")).doClick();
            return null;
        });
        Map<String, String> stored = server.getProperties(1, "REMOTE");
        // Exact stored strings are checked, so a change in their format breaks this test.
        assertEquals("1,0", stored.get("DashboardTaskViewType"));
        List<String> folders = Arrays.asList(stored.get("SelectedDashboardTaskFolders").split(";"));
        // The order of stored folders is not fixed, so membership is tested, not equality.
        assertTrue(folders.toString(), folders.contains("1,TASK,0") && folders.contains("1,TASK,7"));
        awaitRows(REPORT, INVOICE, PLANTS);
    }

    /**
     * J12, J20: text typed in the quick-add field becomes a task of the first shown folder; blank text adds none.
     * With no folder ticked in the preferences, it becomes a task of the default folder Tasks.
     */
    @Test
    public void quickAddStoresTask() throws Exception {
        awaitRows(REPORT);
        JTextField field = onEdt(() -> find(view, com.uvc.ui.QuickAddTextField.class));
        onEdt(() -> {
            // Blank text is posted first. The count of 4 below proves it added nothing.
            field.setText("   ");
            field.postActionEvent();
            field.setText("Buy milk");
            field.postActionEvent();
            return null;
        });
        // The save can finish after postActionEvent returns, so the test polls.
        poll(() -> "stored task", () -> !server.query("SELECT TaskGroupCode FROM Task WHERE Subject = ?", "Buy milk").isEmpty());
        assertEquals(0, ((Number) server.query("SELECT TaskGroupCode FROM Task WHERE Subject = ?", "Buy milk").get(0)[0]).intValue());
        // 3 tasks seeded in startHost plus "Buy milk". A task for the blank text would make 5.
        assertEquals(4, server.query("SELECT Code FROM Task").size());
        awaitRows(REPORT, "Buy milk");
        onEdt(() -> {
            SwingUtilities.invokeLater(viewMenuItem("Dashboard Preferences...")::doClick);
            return null;
        });
        JDialog dialog = awaitDialog();
        onEdt(() -> {
            // Unticks the only ticked folder, so no folder is ticked. The list then empties, yet
            // quick add must still use folder 0.
            pressFolderBox(dialog, "Tasks");
            findButton(dialog, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK")).doClick();
            return null;
        });
        awaitRows();
        onEdt(() -> {
            field.setText("Call the plumber");
            field.postActionEvent();
            return null;
        });
        poll(() -> "stored task", () -> !server.query("SELECT TaskGroupCode FROM Task WHERE Subject = ?", "Call the plumber").isEmpty());
        assertEquals(0, ((Number) server.query("SELECT TaskGroupCode FROM Task WHERE Subject = ?", "Call the plumber").get(0)[0]).intValue());
    }

    /** J17, J20: a press on a task's check box completes it on the server; it then leaves the active view. */
    @Test
    public void tickingTheBoxCompletesTask() throws Exception {
        awaitRows(REPORT);
        onEdt(() -> {
            Rectangle r = view.taskList.getCellBounds(0, 0);
            // A bare press 5 pixels in from the left of the first row, where its check box lies.
            // No release is sent.
            view.taskList.dispatchEvent(new MouseEvent(view.taskList, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        poll(() -> "completed", () -> ((Number) server.query("SELECT Status FROM Task WHERE Subject = ?", REPORT).get(0)[0]).intValue() == 1);
        // The completed task leaves the active view, which is then empty.
        awaitRows();
    }

    /** J20: F2 renames the selected task in place; Enter stores the new subject. */
    @Test
    public void renameStoresSubject() throws Exception {
        awaitRows(REPORT);
        onEdt(() -> {
            view.taskList.setSelectedIndex(0);
            view.taskList.dispatchEvent(new KeyEvent(view.taskList, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
            // Found in the same event-thread task, so F2 must start editing synchronously.
            JTextField editor = find(view.taskList, JTextField.class);
            assertNotNull("editor", editor);
            editor.setText("Write the final report");
            editor.postActionEvent();
            return null;
        });
        poll(() -> "renamed", () -> !server.query("SELECT Code FROM Task WHERE Subject = ?", "Write the final report").isEmpty());
        awaitRows("Write the final report");
    }

    /** J25: a task dragged from the panel onto another folder of the task tree moves there. */
    @Test
    public void dropOnFolderMovesTask() throws Exception {
        awaitRows(REPORT);
        subscribe();
        Point from = onEdt(() -> {
            view.taskList.setSelectedIndex(0);
            Rectangle r = view.taskList.getCellBounds(0, 0);
            Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
            SwingUtilities.convertPointToScreen(p, view.taskList);
            return p;
        });
        Point to = onEdt(() -> {
            JTree tree = host.tasks.folderTree;
            for (int row = 0; row < tree.getRowCount(); row++) {
                // Only visible rows are searched; a collapsed Home gives null and fails the
                // assertion below.
                if ("Home".equals(tree.getPathForRow(row).getLastPathComponent().toString())) {
                    Rectangle r = tree.getRowBounds(row);
                    Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
                    SwingUtilities.convertPointToScreen(p, tree);
                    return p;
                }
            }
            return null;
        });
        assertNotNull("Home in the task tree", to);
        drag(from, to);
        poll(() -> "moved", () -> ((Number) server.query("SELECT TaskGroupCode FROM Task WHERE Subject = ?", REPORT).get(0)[0]).intValue() == 7);
    }

    /** Presses the mouse at one point of the screen, moves it in steps to another and lets go. */
    private static void drag(Point from, Point to) throws Exception {
        // Drag and drop needs real input events, so this needs a display. Robot throws when
        // headless.
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        robot.mouseMove(from.x, from.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // 40 small steps carry the pointer past the drag threshold and give the target a stream of
        // drag-over events.
        for (int i = 1; i <= 40; i++)
            robot.mouseMove(from.x + (to.x - from.x) * i / 40, from.y + (to.y - from.y) * i / 40);
        robot.delay(300);
        // The pauses and the final 2-pixel move let the target see the pointer hover before the
        // release.
        robot.mouseMove(to.x + 2, to.y);
        robot.delay(300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    /**
     * J20: the first task dragged below the last one gets a sort key past the last one's and is
     * listed last; it stays in its folder.
     */
    @Test
    public void dragReordersTasks() throws Exception {
        awaitRows(REPORT);
        JTextField field = onEdt(() -> find(view, com.uvc.ui.QuickAddTextField.class));
        onEdt(() -> {
            field.setText("Buy milk");
            field.postActionEvent();
            return null;
        });
        awaitRows(REPORT, "Buy milk");
        // Recorded before the drag, because which task comes first depends on the current order.
        String first = rows().get(0);
        Point[] ends = onEdt(() -> {
            view.taskList.setSelectedIndex(0);
            Rectangle a = view.taskList.getCellBounds(0, 0), b = view.taskList.getCellBounds(1, 1);
            // Aimed at three quarters of the second row's height, so the drop falls below it
            // rather than onto it.
            Point from = new Point(a.x + a.width / 2, a.y + a.height / 2), to = new Point(b.x + b.width / 2, b.y + b.height * 3 / 4);
            SwingUtilities.convertPointToScreen(from, view.taskList);
            SwingUtilities.convertPointToScreen(to, view.taskList);
            return new Point[] { from, to };
        });
        drag(ends[0], ends[1]);
        poll(() -> "sort key", () -> ((Number) server.query("SELECT SortKey FROM Task WHERE Subject = ?", first).get(0)[0]).intValue() >= 5000);
        // The folder is unchanged, so the drag reordered the task and did not move it.
        assertEquals(0, ((Number) server.query("SELECT TaskGroupCode FROM Task WHERE Subject = ?", first).get(0)[0]).intValue());
        // Index 1 is the last of the two rows.
        poll(() -> first + " listed last", () -> rows().indexOf(first) == 1);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Folders of one's own beyond the default ones need the subscription: the test grants it and the
     * module reads its users and folders again and rebuilds its tree, as at start.
     */
    private void subscribe() throws Exception {
        onEdt(() -> {
            ((UserPreferenceData) host.session.getUserPreferenceData()).setSubscribed("GOLD1", true);
            // The users and folders are read again after the grant, so the tree gains the extra
            // folder.
            host.tasks.buildUserList();
            host.tasks.rebuildTree();
            return null;
        });
    }

    /** Presses the check box of the folder of that name in the dialog's folder tree. */
    private static void pressFolderBox(JDialog dialog, String folder) {
        JTree tree = find(dialog, JTree.class);
        for (int row = 0; row < tree.getRowCount(); row++) {
            // Every row with that name is pressed, not only the first, at 3 pixels in, on its
            // check box.
            if (folder.equals(tree.getPathForRow(row).getLastPathComponent().toString())) {
                Rectangle box = tree.getRowBounds(row);
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        box.x + 3, box.y + box.height / 2, 1, false, MouseEvent.BUTTON1));
            }
        }
    }

    /** The host's View menu item with this text. */
    private JMenuItem viewMenuItem(String text) {
        JMenuBar bar = host.frame.getJMenuBar();
        // Assumes the View menu is the last menu of the bar.
        JMenu menu = bar.getMenu(bar.getMenuCount() - 1);
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
                return menu.getItem(i);
        throw new AssertionError("no View item " + text);
    }

    /** Stores an open (status 0) or completed (1) task of the user, due in 3 days, in the folder. */
    private static void store(JavaGlobalPool pool, String subject, int folder, int status) {
        Task task = new Task(null);
        task.data.userCode = 1;
        task.data.lastModifiedUserCode = 1;
        task.data.subject = subject;
        task.data.status = status;
        task.data.taskGroupCode = folder;
        // Dates are relative to now, so the seeded tasks stay current whenever the test runs.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 3);
        task.data.startDate = new Date();
        task.data.dueDate = due.getTime();
        if (status == 1) {
            task.data.completedDate = new Date();
            task.data.completedPercentage = 100;
        }
        assertTrue("stored " + subject, TaskQuery.saveTask(pool, task, true, 1, true));
    }

    /** The subjects the panel lists, in their order. */
    private List<String> rows() throws Exception {
        return onEdt(() -> {
            List<String> subjects = new ArrayList<>();
            ListModel model = view.taskList.getModel();
            for (int i = 0; i < model.getSize(); i++)
                subjects.add(((common.items.TaskItem) ((com.uvc.ui.cells.TaskListCell) model.getElementAt(i)).getItem()).subject);
            return subjects;
        });
    }

    /** Waits until the panel lists exactly these tasks (in any order). */
    private void awaitRows(String... subjects) throws Exception {
        List<String> want = new ArrayList<>(Arrays.asList(subjects));
        // Both sides are sorted, so the listing order does not matter.
        java.util.Collections.sort(want);
        poll(() -> {
            try {
                return "rows " + want + ", listed " + rows();
            }
            catch (Exception e) {
                return "rows " + want;
            }
        }, () -> {
            List<String> have = rows();
            java.util.Collections.sort(have);
            return have.equals(want);
        });
    }

    private static JDialog awaitDialog() throws Exception {
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        poll(() -> "dialog", () -> {
            // If several dialogs are showing, the last one found wins.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    dialog.set((JDialog) w);
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /** The button with that text (check boxes left out). */
    private static AbstractButton findButton(Container root, String text) {
        // Check boxes are buttons too. Leaving them out keeps a check box with the same text from
        // being clicked instead.
        return SwingTesting.findButton(root, b -> !(b instanceof JCheckBox) && text.equals(b.getText()));
    }


}
