package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.uvc.data.GroupFolderData;
import com.uvc.data.ModuleItemData;
import com.uvc.example.HostExample;
import com.uvc.gui.tree.CheckTreeNode;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.server.LocalServer;
import com.uvc.services.WindowInterface;
import com.uvc.ui.DatePicker;
import com.uvc.ui.tree.TreeCell;

import app.tasks.Task;
import pool.client.JavaGlobalPool;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The task editor (TaskEditorPanel in its host window), the list's quick-add row and the preview
 * pane, as the host example runs the task module on an empty database of the signed-in user.
 */
public class TaskEditorTest {

    /**
     * Counts the databases opened, so each test gets a fresh in-memory database under a name of
     * its own.
     */
    private static int databases;

    private LocalServer server;
    private HostExample host;
    private int me;
    private int plumberCode;

    private static final String PLUMBER = "Call the plumber";

    @Before
    public void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
        // host and the test's queries see the same data.
        server = LocalServer.open("jdbc:h2:mem:editor" + (++databases) + ";DB_CLOSE_DELAY=-1", "user", 1, null);
        me = server.getSignedInUserCode();
        // a stored task of the user, as the server has it before the program starts
        Task seed = new Task(null);
        seed.data.userCode = me;
        seed.data.lastModifiedUserCode = me;
        seed.data.subject = PLUMBER;
        seed.data.startDate = new GregorianCalendar(2030, Calendar.JUNE, 1, 8, 0).getTime();
        seed.data.priority = 1;
        // The seed is saved before the host starts, so the list's first load already has it; its
        // code is read from the task after the save.
        assertTrue(TaskQuery.saveTask(new JavaGlobalPool(server), seed, true, me, true));
        plumberCode = seed.data.code;
        host = HostExample.start(server);
        // the list is shown once its first load is done: the quick-add row comes first
        await(() -> "task list loaded", () -> table().getRowCount() > 0);
        // the own task folder under "My Tasks" is ticked in the folder tree, so the list shows its tasks
        onEdt(() -> {
            JTree tree = host.tasks.folderTree;
            for (int r = 0; r < tree.getRowCount(); r++) {
                CheckTreeNode node = (CheckTreeNode) tree.getPathForRow(r).getLastPathComponent();
                if (isOwnTaskFolder(node.getUserObject())) {
                    // A press on the check box toggles it, so it is sent only when the folder is
                    // not ticked yet.
                    if (!node.isChecked()) {
                        Rectangle box = tree.getRowBounds(r);
                        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                                box.x + 3, box.y + box.height / 2, 1, false, MouseEvent.BUTTON1));
                    }
                    return null;
                }
            }
            fail("no task folder of the user in the tree");
            // Not reached after fail; the lambda still needs a value to return.
            return null;
        });
        // The tick takes effect later, so the test waits until the folder is among the selected
        // ones.
        await(() -> "task folder shown", () -> {
            for (GroupFolderData folder : host.tasks.getSelectedFolders())
                if (isOwnTaskFolder(folder))
                    return true;
            return false;
        });
    }

    @After
    public void stop() throws Exception {
        // Windows are disposed on the Swing thread before the host is closed.
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        host.close();
    }

    private boolean isOwnTaskFolder(Object folder) {
        return folder instanceof GroupFolderData && ((GroupFolderData) folder).getRecordType() == GroupFolderData.RecordType.TASK
                && ((GroupFolderData) folder).getUserCode() == me;
    }

    // ------------------------------------------------------------------ jobs

    /** J10: New Task, subject, dates and priority, Save and Close. */
    @Test
    public void newTaskSavedInTheEditorIsStoredAndListed() throws Exception {
        TaskEditorPanel editor = openEditor(null);
        Calendar start = new GregorianCalendar(2031, Calendar.MARCH, 3, 9, 0);
        Calendar due = new GregorianCalendar(2031, Calendar.MARCH, 7, 17, 30);
        onEdt(() -> {
            editor.subjectField.setText("Write the report");
            editor.startDateField.setDate(start.getTime());
            // The due date is set only after the no-due-date box is cleared.
            if (editor.noDueDateBox.isSelected())
                editor.noDueDateBox.doClick();
            editor.dueDateField.setDate(due.getTime());
            editor.priorityCombo.setSelectedIndex(2);
            return null;
        });
        click(editor, "SaveCloseAction");

        // Exactly one row: Save and Close stores the task once.
        await(() -> "task stored", () -> rows("SELECT Code FROM Task WHERE Subject = 'Write the report'").size() == 1);
        Object[] row = rows("SELECT StartDate, DueDate, Priority, UserCode FROM Task WHERE Subject = 'Write the report'").get(0);
        // Timestamps come back as LocalDateTime, to the minute as entered.
        assertEquals(LocalDateTime.of(2031, 3, 3, 9, 0), row[0]);
        assertEquals(LocalDateTime.of(2031, 3, 7, 17, 30), row[1]);
        assertEquals(2, ((Number) row[2]).intValue());
        assertEquals(me, ((Number) row[3]).intValue());
        await(() -> "task listed", () -> listed("Write the report"));
        // Save and Close also disposes the editor window.
        await(() -> "editor closed", () -> !editorWindow(editor).isDisplayable());
    }

    /** J11: Enter on a listed task opens it in the editor; the subject is changed and saved. */
    @Test
    public void reopenedTaskSavedWithNewSubjectIsStoredAndListed() throws Exception {
        await(() -> "seed listed", () -> listed(PLUMBER));
        TaskEditorPanel editor = openFromList(PLUMBER);
        assertEquals(PLUMBER, onEdt(() -> editor.subjectField.getText()));
        onEdt(() -> {
            editor.subjectField.setText("Call the electrician");
            return null;
        });
        click(editor, "SaveAction");

        await(() -> "new subject stored", () -> "Call the electrician".equals(
                rows("SELECT Subject FROM Task WHERE Code = ?", plumberCode).get(0)[0]));
        // Still one task in all: the save updated the seed instead of adding a task.
        assertEquals(1L, ((Number) rows("SELECT COUNT(*) FROM Task").get(0)[0]).longValue());
        // listed matches contained text, and the new subject does not contain the old one, so both
        // checks can hold at once.
        await(() -> "new subject listed", () -> listed("Call the electrician") && !listed(PLUMBER));
        // Save keeps the editor open
        assertTrue(onEdt(() -> editorWindow(editor).isDisplayable()));
    }

    /** J11: another module opens the stored task through the task module's item handler; it opens editable and saves. */
    @Test
    public void taskOpenedByAnotherModuleIsEditableAndSaves() throws Exception {
        onEdt(() -> {
            ModuleItemHandlerInterface[] handlers = host.session.getModuleItemHandlers(2);
            assertTrue("task item handler", handlers.length > 0);
            assertTrue(handlers[0].openItem(new ModuleItemData(me, me, 0, plumberCode, 2), false, null));
            return null;
        });
        TaskEditorPanel[] editor = new TaskEditorPanel[1];
        await(() -> "editor of the linked task", () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof WindowInterface && ((WindowInterface) w).getDetailPanel() instanceof TaskEditorPanel)
                    editor[0] = (TaskEditorPanel) ((WindowInterface) w).getDetailPanel();
            // alertModel is set last by the loader, so a non-null value means the editor is
            // loaded; the last showing editor window found wins.
            return editor[0] != null && editor[0].alertModel != null;
        });
        assertEquals(PLUMBER, onEdt(() -> editor[0].subjectField.getText()));
        // Opened from another module, the subject field must be both enabled and editable.
        assertTrue(onEdt(() -> editor[0].subjectField.isEnabled() && editor[0].subjectField.isEditable()));
        onEdt(() -> {
            editor[0].subjectField.setText("Call the plumber on Monday");
            return null;
        });
        click(editor[0], "SaveCloseAction");
        await(() -> "subject stored", () -> "Call the plumber on Monday".equals(
                rows("SELECT Subject FROM Task WHERE Code = ?", plumberCode).get(0)[0]));
        assertEquals(1L, ((Number) rows("SELECT COUNT(*) FROM Task").get(0)[0]).longValue());
    }

    /** J10: the start date field's own check rejects the text; the save stores nothing and the editor stays. */
    @Test
    public void saveWithAStartDateTheFieldRejectsStoresNothing() throws Exception {
        TaskEditorPanel editor = openEditor(null);
        onEdt(() -> {
            editor.subjectField.setText("Dated nonsense");
            editor.startDateField.getTextField().setText("the 45th of Smarch");
            return null;
        });
        // the check shows its message in a modal dialog, so the click is not waited for
        SwingUtilities.invokeLater(() -> findButton(((RootPaneContainer) editorWindow(editor)).getRootPane(),
                "SaveCloseAction").doClick());
        // The message dialog is the showing dialog that holds a JOptionPane.
        JDialog[] message = new JDialog[1];
        await(() -> "the date field's message", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class) != null)
                    message[0] = (JDialog) w;
            return message[0] != null;
        });
        // Nothing is stored while the message is up.
        assertEquals(0, rows("SELECT Code FROM Task WHERE Subject = 'Dated nonsense'").size());
        onEdt(() -> {
            find(message[0], JButton.class).doClick();
            return null;
        });
        // Gives a save that could follow the dismissed message time to happen before the second
        // check.
        Thread.sleep(500);
        assertEquals(0, rows("SELECT Code FROM Task WHERE Subject = 'Dated nonsense'").size());
        // Only the seed remains.
        assertEquals(1L, ((Number) rows("SELECT COUNT(*) FROM Task").get(0)[0]).longValue());
        // The editor stays open after the rejected save.
        assertTrue(onEdt(() -> editorWindow(editor).isDisplayable()));
    }

    /** J11: a date typed in On Hold Until Date and saved at once with Save and Close (the field keeps the focus) is stored. */
    @Test
    public void onHoldDateTypedAndSavedAtOnceIsStored() throws Exception {
        await(() -> "seed listed", () -> listed(PLUMBER));
        TaskEditorPanel editor = openFromList(PLUMBER);
        // The field is found through its label once the Details tab is selected.
        JTextField field = onEdt(() -> {
            JTabbedPane tabs = find(editor, JTabbedPane.class);
            tabs.setSelectedIndex(tabs.indexOfTab("Details"));
            for (JLabel label : findAll(editor, JLabel.class))
                if ("On Hold Until Date:".equals(label.getText()))
                    return ((DatePicker) label.getLabelFor()).getTextField();
            return null;
        });
        // A Robot types and clicks for real, so the date field still has the focus, and its text
        // has not been committed by a focus loss, when Save and Close is pressed.
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        clickOn(robot, field);
        await(() -> "focus in the date field", () -> field.isFocusOwner());
        // The date is typed in the locale's short format; the stored value is midnight of that
        // day.
        for (char c : DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2030, Calendar.JULY, 15).getTime())
                .toCharArray()) {
            int key = KeyEvent.getExtendedKeyCodeForChar(c);
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        // All keystrokes are handled before the save is clicked.
        robot.waitForIdle();
        clickOn(robot, onEdt(() -> findButton(((RootPaneContainer) editorWindow(editor)).getRootPane(), "SaveCloseAction")));
        await(() -> "editor closed", () -> !editorWindow(editor).isDisplayable());
        assertEquals(LocalDateTime.of(2030, 7, 15, 0, 0), rows("SELECT OnHoldUntilDate FROM Task WHERE Code = ?", plumberCode).get(0)[0]);
    }

    /** Clicks the middle of the component with the mouse. */
    private static void clickOn(Robot robot, Component c) throws Exception {
        // The screen position is read on the Swing thread; the mouse goes to the component's
        // centre.
        java.awt.Point p = onEdt(() -> c.getLocationOnScreen());
        robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /** J12: the subject typed in the list's first row (quick add) is stored as a new task. */
    @Test
    public void quickAddRowStoresTheTask() throws Exception {
        onEdt(() -> {
            JTable t = table();
            int col = -1;
            // the subject is the tree column
            for (int c = 0; c < t.getColumnCount(); c++)
                if (TreeCell.class.isAssignableFrom(t.getColumnClass(c)))
                    col = c;
            assertTrue("subject column", col >= 0);
            // Row 0 is the quick-add row; its subject cell must open an editor.
            assertTrue("quick-add cell editable", t.editCellAt(0, col));
            Component field = t.getEditorComponent();
            ((JTextComponent) field).setText("Buy stamps");
            // Committing the edit is what stores the task.
            t.getCellEditor().stopCellEditing();
            return null;
        });
        await(() -> "quick-added task stored", () -> rows("SELECT UserCode FROM Task WHERE Subject = 'Buy stamps'").size() == 1);
        // The quick-added task belongs to the signed-in user.
        assertEquals(me, ((Number) rows("SELECT UserCode FROM Task WHERE Subject = 'Buy stamps'").get(0)[0]).intValue());
        await(() -> "quick-added task listed", () -> listed("Buy stamps"));
    }

    /** J13: the preview pane shows the selected task; Add Note stores the note on it. */
    @Test
    public void addNoteInThePreviewPaneStoresTheNote() throws Exception {
        await(() -> "seed listed", () -> listed(PLUMBER));
        onEdt(() -> {
            // The preview pane is opened only when it is hidden.
            if (!host.tasks.eventForwarder.getSplitPane().isDetailPaneVisible())
                findButton(host.frame.getRootPane(), "ShowDetailPaneAction").doClick();
            return null;
        });
        await(() -> "preview pane shown", () -> host.tasks.eventForwarder.getSplitPane().isDetailPaneVisible());
        selectRow(PLUMBER);
        TaskDetailPanel preview = host.tasks.eventForwarder.detailPanel;
        AbstractButton add = onEdt(() -> findButton(preview, "AddAction"));
        JTextComponent input = onEdt(() -> {
            // The note input is the first editable text component in the preview.
            for (JTextComponent t : findAll(preview, JTextComponent.class))
                if (t.isEditable())
                    return t;
            return null;
        });
        assertNotNull(input);
        onEdt(() -> {
            input.setText("Bring the long ladder");
            return null;
        });
        // Add Note turns enabled only once there is text, and later, so it is waited for.
        await(() -> "Add Note enabled", () -> add.isEnabled());
        onEdt(() -> {
            add.doClick();
            return null;
        });
        // The notes must contain the text, not equal it.
        await(() -> "note stored", () -> String.valueOf(rows("SELECT Notes FROM Task WHERE Code = ?", plumberCode).get(0)[0])
                .contains("Bring the long ladder"));
    }

    // ------------------------------------------------------------------ rules

    /** The work fields show what was typed in the standard form once left, and the save stores it in minutes. */
    @Test
    public void workFieldsAreNormalizedWhenLeftAndStoredInMinutes() throws Exception {
        await(() -> "seed listed", () -> listed(PLUMBER));
        TaskEditorPanel editor = openFromList(PLUMBER);
        JTextField[] work = onEdt(() -> new JTextField[] {fieldWith(editor, TotalWorkFocusListener.class),
            fieldWith(editor, ActualWorkFocusListener.class)});
        // typed, then the focus leaves each field (as the focus manager tells its listeners)
        onEdt(() -> {
            work[0].setText("2.5");
            // No real focus change happens, so focusLost is sent to each of the field's listeners
            // directly.
            for (java.awt.event.FocusListener l : work[0].getFocusListeners())
                l.focusLost(new FocusEvent(work[0], FocusEvent.FOCUS_LOST));
            work[1].setText("90m");
            for (java.awt.event.FocusListener l : work[1].getFocusListeners())
                l.focusLost(new FocusEvent(work[1], FocusEvent.FOCUS_LOST));
            return null;
        });
        // 2.5 hours reads back as 2h 30m, and 90m as 1h 30m.
        assertEquals("2h 30m", onEdt(() -> work[0].getText()));
        assertEquals("1h 30m", onEdt(() -> work[1].getText()));
        click(editor, "SaveAction");
        // 2h 30m is stored as 150 minutes and 1h 30m as 90.
        await(() -> "work stored", () -> ((Number) rows("SELECT TotalWork FROM Task WHERE Code = ?", plumberCode).get(0)[0])
                .intValue() == 150);
        assertEquals(90, ((Number) rows("SELECT ActualWork FROM Task WHERE Code = ?", plumberCode).get(0)[0]).intValue());
    }

    /** The text field of the editor that has a focus listener of the given class. */
    private static JTextField fieldWith(TaskEditorPanel editor, Class<?> listener) {
        // The first text field with a listener of that class; the test fails if none has one.
        for (JTextField f : findAll(editor, JTextField.class))
            for (java.awt.event.FocusListener l : f.getFocusListeners())
                if (listener.isInstance(l))
                    return f;
        fail("no field with a " + listener.getSimpleName());
        return null;
    }

    // ------------------------------------------------------------------ helpers

    /** Selects the listed row that shows text. */
    private int selectRow(String text) throws Exception {
        return onEdt(() -> {
            JTable t = table();
            for (int r = 0; r < t.getRowCount(); r++)
                for (int c = 0; c < t.getColumnCount(); c++)
                    if (String.valueOf(t.getValueAt(r, c)).equals(text)) {
                        t.setRowSelectionInterval(r, r);
                        return r;
                    }
            fail(text + " not listed");
            return -1;
        });
    }

    /** Selects the row and presses Enter in the list, and waits for the editor that opens. */
    private TaskEditorPanel openFromList(String subject) throws Exception {
        selectRow(subject);
        onEdt(() -> {
            JTable t = table();
            // Enter is sent to the table as a key press, which opens the selected task.
            t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER,
                    KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        TaskEditorPanel[] editor = new TaskEditorPanel[1];
        await(() -> "editor of " + subject, () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof WindowInterface
                        && ((WindowInterface) w).getDetailPanel() instanceof TaskEditorPanel)
                    editor[0] = (TaskEditorPanel) ((WindowInterface) w).getDetailPanel();
            return editor[0] != null && editor[0].alertModel != null;
        });
        return editor[0];
    }

    /** Opens the editor as the module does for New Task (item null) or Open, and waits for its load. */
    private TaskEditorPanel openEditor(common.items.TaskItem item) throws Exception {
        // A null item opens the editor for a new task.
        TaskEditorPanel editor = onEdt(() -> host.tasks.openTaskDetail(item, (short) 0, me, -1, null, null, false, false));
        assertNotNull(editor);
        // the loader's Swing part sets the models last; it runs on the Swing thread in one go
        await(() -> "editor loaded", () -> editor.alertModel != null);
        return editor;
    }

    private Window editorWindow(TaskEditorPanel editor) {
        // After the editor closes, this window is no longer displayable.
        return SwingUtilities.getWindowAncestor(editor);
    }

    /** Clicks the editor window's toolbar button that fires command. */
    private void click(TaskEditorPanel editor, String command) throws Exception {
        onEdt(() -> {
            AbstractButton b = findButton(((RootPaneContainer) editorWindow(editor)).getRootPane(), command);
            assertNotNull("button " + command, b);
            b.doClick();
            return null;
        });
    }

    private JTable table() {
        return host.tasks.eventForwarder.taskTable;
    }

    /** Whether a row of the task list shows text. */
    private boolean listed(String text) {
        // Called inside await's condition, so it runs on the Swing thread.
        JTable t = table();
        for (int r = 0; r < t.getRowCount(); r++)
            for (int c = 0; c < t.getColumnCount(); c++)
                if (String.valueOf(t.getValueAt(r, c)).contains(text))
                    return true;
        return false;
    }

    private List<Object[]> rows(String sql, Object... params) throws Exception {
        return server.query(sql, params);
    }

    /** J11: a task whose access type has bits besides Private, opened and closed untouched, closes without asking to save. */
    @Test
    public void untouchedTaskWithOtherAccessBitsClosesWithoutAsking() throws Exception {
        // The stored row is changed before the task is opened, so the editor loads access type 2.
        server.update("UPDATE Task SET AccessType = 2 WHERE Code = ?", plumberCode);
        await(() -> "seed listed", () -> listed(PLUMBER));
        TaskEditorPanel editor = openFromList(PLUMBER);
        // a question would be modal, so the click is not waited for
        SwingUtilities.invokeLater(() -> findButton(((RootPaneContainer) editorWindow(editor)).getRootPane(), "CloseAction").doClick());
        // A question would keep the window up, so the wait would time out.
        await(() -> "editor closed without a question", () -> !editorWindow(editor).isDisplayable());
    }

}
