package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.tasks.Task;

import com.uvc.example.HostExample;
import com.uvc.server.LocalServer;
import com.uvc.services.BrowserHandler;
import com.uvc.services.UserPreferenceData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pool.client.JavaGlobalPool;

import shared.CategoryButton;

/**
 * The item jobs of the task list (delete, move, copy, status, term, categories, forward) as the host
 * example runs them, on the server replacement. The signed-in user (1) has the open tasks "Water the
 * plants", "Buy stamps" and "Fix the bike" and the weekly repeating "Weekly report", all in the
 * default folder; src/test/resources/itemjobs/item-users.sql adds the folder Errands (5), Bob (2),
 * who shares his tasks with the user, and the categories Garden and Work.
 */
public class TaskItemJobsTest {

    private static int databases;

    private static final String PLANTS = "Water the plants", STAMPS = "Buy stamps", BIKE = "Fix the bike",
            REPORT = "Weekly report";

    private LocalServer server;
    private HostExample host;

    @Before
    public void startHost() throws Exception {
        String script = new File(getClass().getResource("/itemjobs/item-users.sql").toURI()).getPath();
        // DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its last connection closes,
        // so each test needs a new name from the counter; reusing one would carry over the
        // previous test's tasks.
        server = LocalServer.open("jdbc:h2:mem:itemjobs" + (++databases) + ";DB_CLOSE_DELAY=-1", "user", 1, script);
        JavaGlobalPool pool = new JavaGlobalPool(server);
        for (String subject : new String[] {PLANTS, STAMPS, BIKE, REPORT}) {
            Task task = new Task(null);
            task.data.userCode = 1;
            task.data.lastModifiedUserCode = 1;
            task.data.subject = subject;
            task.data.startDate = day(-1);
            task.data.dueDate = day(3);
            // An identity comparison works here because subject runs over the constants
            // themselves.
            if (subject == REPORT) {
                // The deletion test expects these back on the next instance: the same type and a
                // start 7 days later.
                task.recurrence.type = 5;
                task.recurrence.interval = 7;
            }
            // Stored before the host starts, so its first load lists them.
            assertTrue("stored " + subject, TaskQuery.saveTask(pool, task, true, 1, true));
        }
        host = HostExample.start(server);
        awaitRows(PLANTS, STAMPS, BIKE, REPORT);
    }

    @After
    public void stopHost() throws Exception {
        if (host != null && !server.isClosed()) {
            // Leftover dialogs are disposed first because awaitDialog takes any showing JDialog
            // and would otherwise find one left over from this test in the next.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog)
                    onEdt(() -> { w.dispose(); return null; });
                else if (w instanceof com.uvc.core.DetailWindow && w.isDisplayable()) // an editor left open: closed unsaved, so exit asks nothing
                    onEdt(() -> { ((com.uvc.core.DetailWindow) w).doClose(false); return null; });
            onEdt(() -> host.exit());
        }
    }

    /**
     * J14: Delete on two selected tasks, confirmed, removes both; the host's Edit > Undo brings both back,
     * Edit > Redo deletes them again, and Undo once more brings them back, with nothing left to undo.
     */
    @Test
    public void deleteTwoTasksThenUndoRestoresBoth() throws Exception {
        // Runs without waiting because Delete opens a modal confirmation, which would block a
        // waiting call.
        later(() -> selectAndClick("DeleteTaskAction", PLANTS, STAMPS));
        pressInDialog("Yes");
        poll(() -> "deleted", () -> live(PLANTS) == 0 && live(STAMPS) == 0);
        awaitRows(BIKE, REPORT);

        // Item 0 is Undo and item 1 is Redo: undo, redo, undo leaves both tasks live, and the
        // single delete is then all undone.
        for (int item : new int[] {0, 1, 0}) {
            onEdt(() -> {
                JMenu edit = (JMenu) findButton(host.frame.getJMenuBar(), b -> "Edit".equals(b.getText()));
                edit.setSelected(true);
                edit.getItem(item).doClick();
                edit.setSelected(false);
                return null;
            });
            // Tasks are live after an Undo (item 0) and deleted after a Redo.
            int live = item == 0 ? 1 : 0;
            poll(() -> live == 1 ? "restored" : "deleted again", () -> live(PLANTS) == live && live(STAMPS) == live);
            if (live == 1)
                awaitRows(PLANTS, STAMPS, BIKE, REPORT);
            else
                awaitRows(BIKE, REPORT);
        }
        // Only the delete went on the undo stack, so after the last Undo nothing is left.
        assertFalse(onEdt(() -> host.session.getUndoManager().canUndo()));
    }

    /** J14: "this instance only" on a repeating task deletes that instance; the series goes on a week later. */
    @Test
    public void deletingOneInstanceOfRepeatingTaskKeepsSeries() throws Exception {
        int first = code(REPORT);
        later(() -> selectAndClick("DeleteTaskAction", REPORT));
        JDialog dialog = awaitDialog();
        onEdt(() -> {
            // The second radio button is the one for this instance only.
            findAll(dialog.getContentPane(), JRadioButton.class).get(1).doClick();
            return null;
        });
        pressInDialog("OK");
        pressInDialog("OK"); // the notice that the next instance was created
        // Deleting the instance creates the next one under a new code, so the code must differ
        // from the first.
        poll(() -> "next instance", () -> live(REPORT) == 1 && code(REPORT) != first);
        // One row pairs the old and new instance with the new one's recurrence.
        List<Object[]> next = server.query("SELECT DATEDIFF('DAY', o.StartDate, n.StartDate), r.RecurrenceType, o.Deleted"
                + " FROM Task o, Task n JOIN TaskRecurrence r ON r.TaskCode = n.Code WHERE o.Code = ? AND n.Code = ?",
                first, code(REPORT));
        assertEquals(1, next.size());
        assertEquals(7, ((Number) next.get(0)[0]).intValue());
        assertEquals(5, ((Number) next.get(0)[1]).intValue());
        assertEquals(Boolean.TRUE, next.get(0)[2]);
    }

    /** J15: Move to Errands (the item named so) stores the task there; Undo moves it back to the folder it came from, Redo moves it again. */
    @Test
    public void moveToOtherFolderThenUndoMovesBack() throws Exception {
        subscribe();
        clickInSubmenu(BIKE, "MoveAction", "MoveAction1_5", "Errands");
        poll(() -> "moved", () -> folder(BIKE) == 5);
        // the change broadcast names the folder the task went to and the one it left
        String moved = "\r" + code(BIKE) + "\t5\t0\t1\r";
        poll(() -> "move broadcast", () -> server.listMessages(309370).stream().anyMatch(m -> m.cmd == 150 && m.body.contains(moved)));
        onEdt(() -> { host.session.getUndoManager().undo(); return null; });
        // 0 is the default folder, where every task starts.
        poll(() -> "moved back", () -> folder(BIKE) == 0);
        onEdt(() -> { host.session.getUndoManager().redo(); return null; });
        poll(() -> "moved again", () -> folder(BIKE) == 5);
    }

    /** J16: Copy to Bob's task folder stores one copy for Bob and keeps the user's own task. */
    @Test
    public void copyToStoresOneCopyAndKeepsOriginal() throws Exception {
        subscribe();
        clickInSubmenu(BIKE, "CopyAction", "DuplicateAction2_0", "Tasks");
        poll(() -> "copied", () -> server.query("SELECT 1 FROM Task WHERE Subject = ? AND UserCode = 2 AND Deleted = FALSE",
                BIKE).size() >= 1);
        // The wait gives a second copy time to arrive before counting, since poll stops at the
        // first one it sees.
        Thread.sleep(500);
        // Ordered by owner: exactly the user's original and one copy for Bob.
        assertEquals(Arrays.asList(1, 2), owners(BIKE));
    }

    /** J17: ticking the Completed cell of a task stores status 1, 100 % and a completed date. */
    @Test
    public void completingStoresStatusPercentAndDate() throws Exception {
        TaskNode plants = node(PLANTS);
        // Column 0 is the Completed cell; the value goes in through the model.
        onEdt(() -> { host.tasks.eventForwarder.treeModel.setValueAt(Boolean.TRUE, plants, 0); return null; });
        poll(() -> "completed", () -> ((Number) row(PLANTS)[0]).intValue() == 1);
        assertEquals(100f, ((Number) row(PLANTS)[1]).floatValue(), 0f);
        assertNotNull(row(PLANTS)[2]);
    }

    /** J17: Move to long term stores the term and leaves the task open; the item then offered, Move to short term, stores it back. */
    @Test
    public void moveToLongTermChangesTermNotStatus() throws Exception {
        onEdt(() -> selectAndClick("MoveToLongTermAction", STAMPS));
        // TaskType becomes 1; status stays open and no completed date is set.
        poll(() -> "long term", () -> ((Number) row(STAMPS)[3]).intValue() == 1);
        assertEquals(0, ((Number) row(STAMPS)[0]).intValue());
        assertNull(row(STAMPS)[2]);
        onEdt(() -> selectAndClick("MoveToShortTermAction", STAMPS));
        poll(() -> "short term", () -> ((Number) row(STAMPS)[3]).intValue() == 0);
    }

    /**
     * J17: a due date typed into the table's Due date cell (a double click opens it) is stored when Tab
     * or Enter ends the edit, and the start date stays; the task, still open, lists no completed date.
     */
    @Test
    public void dueDateTypedIntoTheTableIsStored() throws Exception {
        TaskNode bike = node(BIKE);
        clickCell(BIKE, 4, 2);
        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_A); // selects the date shown, which the typed one replaces
        type(DateFormat.getDateInstance(DateFormat.SHORT).format(day(10)) + "\t");
        // Start is day(-1), so a due date of day(10) is 11 days on; for PLANTS below, day(12)
        // gives 13.
        poll(() -> "due date on Tab", () -> daysFromStartToDue(BIKE) == 11);
        // A reload replaces the nodes, so the completed date check below reads the reloaded item,
        // not the one shown before the edit.
        poll(() -> "list reloaded", () -> onEdt(() -> node(BIKE) != bike));
        assertNull("no completed date on the open task", node(BIKE).item.getCompletedDate());
        clickCell(PLANTS, 4, 2);
        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_A);
        type(DateFormat.getDateInstance(DateFormat.SHORT).format(day(12)) + "\n");
        poll(() -> "due date on Enter", () -> daysFromStartToDue(PLANTS) == 13);
    }

    /** J12: a subject typed into the list's quick-add row is stored as a task of just that subject, on Enter and on Tab. */
    @Test
    public void typingIntoTheQuickAddRowStoresTheTask() throws Exception {
        clickCell(null, 1, 1);
        type("Post letter\n");
        poll(() -> "stored on Enter", () -> live("Post letter") == 1);
        // Waits for the new row so the next click finds the quick-add row of the reloaded list.
        awaitRows(PLANTS, STAMPS, BIKE, REPORT, "Post letter");
        clickCell(null, 1, 1);
        type("Mow lawn\t");
        poll(() -> "stored on Tab", () -> live("Mow lawn") == 1);
    }

    /** J18: Categories... with Garden ticked stores Garden on the task; Undo takes it off, Redo puts it back. */
    @Test
    public void assigningCategoryStoresIt() throws Exception {
        later(() -> selectAndClick("CategoryAction", PLANTS));
        JDialog dialog = awaitDialog();
        onEdt(() -> {
            findButton(dialog.getContentPane(), b -> "Garden".equals(b.getText())).doClick();
            return null;
        });
        pressInDialog("OK");
        poll(() -> "category", () -> "Garden".equals(server.query("SELECT CategoryLinks FROM Task WHERE Code = ?",
                code(PLANTS)).get(0)[0]));
        for (boolean undo : new boolean[] {true, false}) {
            onEdt(() -> { if (undo) host.session.getUndoManager().undo(); else host.session.getUndoManager().redo(); return null; });
            // After Undo, Garden must be gone; after Redo, back.
            poll(() -> undo ? "category undone" : "category again", () -> undo != "Garden".equals(server.query(
                    "SELECT CategoryLinks FROM Task WHERE Code = ?", code(PLANTS)).get(0)[0]));
        }
    }

    /** J18: Work chosen from the toolbar's category menu is added to the task's categories; its subject stays. */
    @Test
    public void categoryFromToolbarMenuIsAddedToTheCategories() throws Exception {
        select(PLANTS);
        onEdt(() -> {
            CategoryButton button = find(host.frame.getRootPane(), CategoryButton.class);
            // Pressed near the right edge, on the arrow, which opens the menu; Work is looked for
            // in every window because the menu may open in its own window.
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    button.getWidth() - 3, button.getHeight() / 2, 1, false, MouseEvent.BUTTON1)); // on its arrow
            for (Window w : Window.getWindows()) {
                AbstractButton work = findButton(w, b -> "Work".equals(b.getText()));
                if (work != null) {
                    work.doClick();
                    break;
                }
            }
            return null;
        });
        poll(() -> "category", () -> "Work".equals(server.query("SELECT CategoryLinks FROM Task WHERE Code = ?",
                code(PLANTS)).get(0)[0]));
        // Still one live task of this subject: choosing a category did not change it.
        assertEquals(1, live(PLANTS));
    }

    /** J19: Forward via e-mail hands the mail program a mail whose subject holds the task's subject. */
    @Test
    public void forwardBuildsMailWithTaskSubject() throws Exception {
        onEdt(() -> selectAndClick("ForwardAction", STAMPS));
        poll(() -> "mail", () -> !host.session.getBrowserHandler().getSentMails().isEmpty());
        BrowserHandler.SentMail mail = host.session.getBrowserHandler().getSentMails().get(0);
        assertTrue(mail.subject, mail.subject.contains(STAMPS));
    }

    /**
     * J19: Assign Task... opens the selected task in the editor; with Bob ticked, Save assigns it to Bob alone,
     * and a new subject saved after it is listed.
     */
    @Test
    public void assignTaskStoresTheTickedUserAlone() throws Exception {
        subscribe();
        // A further user; the checks below still expect Bob as the only recipient.
        server.insert("INSERT INTO Users (Login, Name, FirstName, LastName) VALUES (?, ?, ?, ?)", "carol", "Carol Jones", "Carol", "Jones");
        onEdt(() -> {
            rightClick(BIKE);
            AbstractButton assign = null;
            // Searches every showing window because the popup may sit in its own window; the
            // isShowing filter skips the same command in menus that are not open.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof javax.swing.RootPaneContainer && assign == null)
                    assign = findButton(((javax.swing.RootPaneContainer) w).getRootPane(),
                            b -> "AssignTaskAction".equals(b.getActionCommand()) && b.isShowing());
            assertNotNull("Assign Task... in the popup", assign);
            assign.doClick();
            return null;
        });
        AtomicReference<TaskEditorPanel> editor = new AtomicReference<>();
        poll(() -> "editor of " + BIKE, () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof Container && find((Container) w, TaskEditorPanel.class) != null)
                    editor.set(find((Container) w, TaskEditorPanel.class));
            // Waits until the editor is filled with this task, so the checks below do not read a
            // half-built editor.
            return editor.get() != null && editor.get().alertModel != null && BIKE.equals(editor.get().getTaskItem().subject);
        }));
        // untouched, the editor has no changes to save
        assertFalse(onEdt(() -> editor.get().isModified(0)));
        onEdt(() -> {
            javax.swing.JList list = editor.get().recipientList;
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (String.valueOf(list.getModel().getElementAt(i)).startsWith("Bob")) {
                    java.awt.Rectangle cell = list.getCellBounds(i, i);
                    // Press with button 1 down, then release, as a real click sends them.
                    for (int id : new int[] {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED})
                        list.dispatchEvent(new java.awt.event.MouseEvent(list, id, System.currentTimeMillis(),
                                id == java.awt.event.MouseEvent.MOUSE_PRESSED ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK : 0,
                                cell.x + 5, cell.y + cell.height / 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
                }
            findButton(SwingUtilities.getWindowAncestor(editor.get()), b -> "SaveAction".equals(b.getActionCommand())).doClick();
            return null;
        });
        poll(() -> "assigned", () -> !server.query("SELECT 1 FROM TaskRecipient WHERE TaskCode = ?", code(BIKE)).isEmpty());
        // The code is read now because code() looks the task up by subject, and the subject
        // changes below.
        int bike = code(BIKE);
        // saved again from the editor, which stayed open: the list shows the task's new subject
        onEdt(() -> {
            editor.get().subjectField.setText(BIKE + " today");
            findButton(SwingUtilities.getWindowAncestor(editor.get()), b -> "SaveCloseAction".equals(b.getActionCommand())).doClick();
            return null;
        });
        awaitRows(PLANTS, STAMPS, BIKE + " today", REPORT);
        // The wait lets late saves land before the recipients are counted.
        Thread.sleep(500);
        List<Object[]> assignees = server.query("SELECT UserCode FROM TaskRecipient WHERE TaskCode = ?", bike);
        assertEquals(1, assignees.size());
        assertEquals(2, ((Number) assignees.get(0)[0]).intValue());
        // The recipient codes are also kept on the task as a string.
        assertEquals("2", server.query("SELECT TaskRecipientCodes FROM Task WHERE Code = ?", bike).get(0)[0]);
    }

    /** J19: Export to Excel writes the rows of the list to the file the user picks. */
    @Test
    public void exportToExcelWritesTheRows() throws Exception {
        File file = File.createTempFile("tasks", ".csv");
        // A temporary file, removed when the JVM exits.
        file.deleteOnExit();
        later(() -> selectAndClick("ExportToExcelAction"));
        JDialog dialog = awaitDialog();
        onEdt(() -> {
            javax.swing.JFileChooser chooser = find(dialog.getContentPane(), javax.swing.JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
        poll(() -> "export", () -> {
            // Read again on each poll, since the file may be written after the dialog closes.
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            return text.contains(PLANTS) && text.contains(STAMPS) && text.contains(BIKE) && text.contains(REPORT);
        });
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Other folders and other users' tasks need the subscription: the test grants it, then the user
     * refreshes the folder tree, which reads the users and folders again.
     */
    private void subscribe() throws Exception {
        ((UserPreferenceData) host.session.getUserPreferenceData()).setSubscribed("GOLD1", true);
        onEdt(() -> {
            TaskFolderTree tree = find(host.tasks.getPanel(), TaskFolderTree.class);
            findButton(tree.createContextMenu(), b -> "RefreshAction".equals(b.getActionCommand())).doClick();
            return null;
        });
        // The refresh reads the data again; polled until the folder and the second user are there.
        poll(() -> "folder Errands and Bob", () -> onEdt(() -> host.tasks.folderData.length == 1
                && host.tasks.taskList.size() == 2 && (((com.uvc.data.UserInfoData) host.tasks.taskList.get(1)).getAccessType() & 15) > 0));
        // The refresh reloads the list; later row lookups need the current nodes.
        awaitRows(PLANTS, STAMPS, BIKE, REPORT);
    }

    /** How many live (not deleted) tasks have this subject. */
    private int live(String subject) throws Exception {
        return server.query("SELECT 1 FROM Task WHERE Subject = ? AND Deleted = FALSE", subject).size();
    }

    /** The code of the live task of the user with this subject. */
    private int code(String subject) throws Exception {
        // Only the user's own live task counts, so Bob's copy is never picked; with no such task,
        // get(0) throws.
        return ((Number) server.query("SELECT Code FROM Task WHERE Subject = ? AND UserCode = 1 AND Deleted = FALSE",
                subject).get(0)[0]).intValue();
    }

    private int folder(String subject) throws Exception {
        return ((Number) server.query("SELECT TaskGroupCode FROM Task WHERE Code = ?", code(subject)).get(0)[0]).intValue();
    }

    private int daysFromStartToDue(String subject) throws Exception {
        return ((Number) server.query("SELECT DATEDIFF('DAY', StartDate, DueDate) FROM Task WHERE Code = ?", code(subject))
                .get(0)[0]).intValue();
    }

    /** Status, CompletedPercentage, CompletedDate and TaskType of the user's task. */
    private Object[] row(String subject) throws Exception {
        return server.query("SELECT Status, CompletedPercentage, CompletedDate, TaskType FROM Task WHERE Code = ?",
                code(subject)).get(0);
    }

    /** The owners of the live tasks with this subject, in order. */
    private List<Integer> owners(String subject) throws Exception {
        List<Integer> owners = new ArrayList<>();
        // Ordered by owner so the list compares as [1, 2].
        for (Object[] r : server.query("SELECT UserCode FROM Task WHERE Subject = ? AND Deleted = FALSE ORDER BY UserCode",
                subject))
            owners.add(((Number) r[0]).intValue());
        return owners;
    }

    private JTree tree() {
        return host.tasks.eventForwarder.getTaskTable().getTree();
    }

    private TaskNode node(String subject) throws Exception {
        return onEdt(() -> (TaskNode) tree().getPathForRow(rowOf(subject)).getLastPathComponent());
    }

    /** The table row of the task (null: the quick-add row). */
    private int rowOf(String subject) {
        for (int row = 0; row < tree().getRowCount(); row++) {
            Object last = tree().getPathForRow(row).getLastPathComponent();
            // The quick-add row is a TaskNode whose item has id 0.
            if (last instanceof TaskNode && (subject == null ? ((TaskNode) last).item.getId() == 0
                    : subject.equals(((TaskNode) last).item.subject)))
                return row;
        }
        // fail throws, so the return is never reached.
        fail("no row " + subject);
        return -1;
    }

    /** Right-clicks the row of the task, which selects it and opens the popup menu. */
    private Object rightClick(String subject) throws Exception {
        return onEdt(() -> {
            TaskTable table = host.tasks.eventForwarder.getTaskTable();
            java.awt.Rectangle cell = table.getCellRect(rowOf(subject), 1, true);
            // mousePressed is called directly with the popup flag set, as a right click sends it.
            table.mousePressed(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON3_DOWN_MASK, cell.x + 5,
                    cell.y + cell.height / 2, 1, true, java.awt.event.MouseEvent.BUTTON3));
            return null;
        });
    }

    /** Clicks the cell of the task's row (null: the quick-add row) in the model column with the mouse, clicks times. */
    private void clickCell(String subject, int column, int clicks) throws Exception {
        Point at = onEdt(() -> {
            TaskTable table = host.tasks.eventForwarder.getTaskTable();
            // The column is a model index and is converted, since the view may order columns
            // differently; the mouse goes to the cell's centre on screen.
            Rectangle cell = table.getCellRect(rowOf(subject), table.convertColumnIndexToView(column), false);
            Point p = new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
            SwingUtilities.convertPointToScreen(p, table);
            return p;
        });
        // Real input through Robot, so the table starts and ends its editor as on a user's click;
        // 30 ms between events keeps two clicks within one double click.
        Robot robot = new Robot();
        robot.setAutoDelay(30);
        robot.mouseMove(at.x, at.y);
        for (int i = 0; i < clicks; i++) {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }
        robot.waitForIdle();
    }

    /** Types the text on the keyboard, as the user does (\n is Enter, \t is Tab). */
    private static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            // Only upper-case letters get Shift; Enter and Tab have their own keys.
            int key = c == '\n' ? KeyEvent.VK_ENTER : c == '\t' ? KeyEvent.VK_TAB : KeyEvent.getExtendedKeyCodeForChar(c);
            if (Character.isUpperCase(c))
                keys(KeyEvent.VK_SHIFT, key);
            else
                keys(key);
        }
    }

    /** Presses the keys together on the keyboard (modifiers first) and lets them go. */
    private static void keys(int... codes) throws Exception {
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        for (int code : codes)
            robot.keyPress(code);
        // Released in reverse order, so modifiers go last.
        for (int i = codes.length - 1; i >= 0; i--)
            robot.keyRelease(codes[i]);
        robot.waitForIdle();
    }

    /** Selects the rows of these tasks, as clicking them does. */
    private void select(String... subjects) throws Exception {
        onEdt(() -> {
            List<TreePath> paths = new ArrayList<>();
            for (int row = 0; row < tree().getRowCount(); row++) {
                TreePath path = tree().getPathForRow(row);
                if (path.getLastPathComponent() instanceof TaskNode
                        && Arrays.asList(subjects).contains(((TaskNode) path.getLastPathComponent()).item.subject))
                    paths.add(path);
            }
            // Each subject must match exactly one row; a missing or duplicate subject fails here.
            assertEquals(subjects.length, paths.size());
            tree().setSelectionPaths(paths.toArray(new TreePath[0]));
            return null;
        });
    }

    /** The subjects of the task rows (not the quick-add row). */
    private List<String> rows() throws Exception {
        return onEdt(() -> {
            List<String> subjects = new ArrayList<>();
            for (int row = 0; row < tree().getRowCount(); row++) {
                Object last = tree().getPathForRow(row).getLastPathComponent();
                if (last instanceof TaskNode && ((TaskNode) last).item.getId() != 0)
                    subjects.add(((TaskNode) last).item.subject);
            }
            // Sorted so awaitRows compares regardless of the list's order.
            java.util.Collections.sort(subjects);
            return subjects;
        });
    }

    private void awaitRows(String... subjects) throws Exception {
        List<String> want = new ArrayList<>(Arrays.asList(subjects));
        java.util.Collections.sort(want);
        List<String> have = new ArrayList<>();
        // The message reads the last rows seen, so a timeout shows what was listed.
        poll(() -> "rows " + want + ", shown " + have, () -> {
            have.clear();
            have.addAll(rows());
            return have.equals(want);
        });
    }

    /**
     * Selects the rows of the tasks, opens the Task menu (which enables its items for the selection) and
     * clicks the item, in one go on the Swing thread, so that no reload of the list comes in between.
     */
    private Object selectAndClick(String command, String... subjects) throws Exception {
        select(subjects);
        openTaskMenu();
        click(command);
        return null;
    }

    /** Opens the module's Task menu in the menu bar, which enables its items for the selection. */
    private void openTaskMenu() throws Exception {
        onEdt(() -> {
            JMenu menu = (JMenu) findButton(host.frame.getJMenuBar(), b -> "TaskMenuAction".equals(b.getActionCommand()));
            menu.setSelected(true);
            menu.setSelected(false);
            return null;
        });
    }

    /**
     * Selects the task, opens the Task menu, then its submenu, which fills it for the selection, and
     * clicks the item of that command that shows the label (again while a reload of the list replaces the selected row).
     */
    private void clickInSubmenu(String subject, String submenu, String command, String label) throws Exception {
        // Polled as a whole because a reload of the list can replace the selected row between
        // selecting and clicking; the item is then missing or disabled, and the whole sequence is
        // tried again.
        poll(() -> "menu item " + command, () -> onEdt(() -> {
            select(subject);
            openTaskMenu();
            JMenu menu = (JMenu) findButton(host.frame.getJMenuBar(), b -> submenu.equals(b.getActionCommand()));
            menu.setSelected(true);
            // Nested submenus are opened too, so that their items are filled before the search.
            for (Component c : menu.getMenuComponents())
                if (c instanceof JMenu)
                    ((JMenu) c).setSelected(true);
            AbstractButton item = findButton(menu, b -> command.equals(b.getActionCommand()) && label.equals(b.getText()));
            if (item != null)
                item.doClick();
            return item != null;
        }));
    }

    /** Clicks the button or menu item of the window that fires command. */
    private void click(String command) throws Exception {
        onEdt(() -> {
            AbstractButton button = findButton(host.frame.getRootPane(), b -> command.equals(b.getActionCommand())
                    && !(b instanceof JMenu));
            assertNotNull("button " + command, button);
            // doClick on a disabled button fires nothing, so this check makes an item the
            // selection failed to enable fail here, not as a timeout in a later poll.
            assertTrue("enabled " + command, button.isEnabled());
            button.doClick();
            return null;
        });
    }

    /** Waits for a showing dialog of the program. */
    private JDialog awaitDialog() throws Exception {
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        poll(() -> "a dialog", () -> onEdt(() -> {
            // The last showing dialog found is taken.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    dialog.set((JDialog) w);
            return dialog.get() != null;
        }));
        return dialog.get();
    }

    /** Waits for a showing dialog and presses its button with this text. */
    private void pressInDialog(String text) throws Exception {
        JDialog dialog = awaitDialog();
        // Clicked without waiting because the button can open the next modal dialog, such as the
        // notice after deleting one instance, and a blocking call would wait until that dialog
        // closed.
        later(() -> {
            AbstractButton button = findButton(dialog.getContentPane(), b -> text.equals(b.getText()));
            assertNotNull("button " + text, button);
            button.doClick();
            return null;
        });
        // Waits until the dialog is gone so that the next awaitDialog cannot return this same
        // dialog again.
        poll(() -> "dialog closed", () -> onEdt(() -> !dialog.isShowing()));
    }

    /** Runs on the Swing thread without waiting (for actions that open a modal dialog). */
    private static void later(Callable<?> action) {
        SwingUtilities.invokeLater(() -> {
            try {
                action.call();
            }
            catch (Exception e) {
                // The exception is thrown on the Swing thread, so the test sees it only as a
                // timeout of the next poll.
                throw new IllegalStateException(e);
            }
        });
    }

}
