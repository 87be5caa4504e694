/*
 * Drives the task editor's Ticket tab through the running host example against a fresh in-memory
 * H2 database for each test. start seeds two ticket-flagged tasks, three tickets and two
 * TicketMapping rows, then starts the host and ticks the user's own task folder so both tasks
 * appear in the task list. Each test opens an editor, either from the list or through the inbox's
 * module link, selects the Ticket tab and waits until its title carries a "#". It then reads or
 * edits the tab's fields and, after Save and Close, checks the Ticket, Task and TicketMapping rows
 * directly. Swing state is touched inside onEdt, and loads and saves are polled with await from
 * SwingTesting.
 */
package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.tasks.Task;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.example.HostExample;
import com.uvc.gui.tree.CheckTreeNode;
import com.uvc.mail.MailMessage;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.server.LocalServer;
import com.uvc.services.WindowInterface;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pool.client.JavaGlobalPool;

/**
 * The Ticket tab of the task editor (TicketPanel, loaded by TicketLoadTask), as the host example
 * runs the task module. The server holds the request types Hardware > Printer, and tickets #42 (open,
 * linked to the user's task "Toner for the 3rd floor") and #43 (closed, linked to "Reset the
 * router"), and #44 (open, made from the inbox message 777).
 */
public class TicketTabTest {

    /**
     * Incremented before each open, so every test gets its own database name (tickettab1,
     * tickettab2, ...); with DB_CLOSE_DELAY=-1 an H2 in-memory database outlives its connections,
     * so reusing a name would carry an earlier test's rows over.
     */
    private static int databases;

    private static final String TONER = "Toner for the 3rd floor", ROUTER = "Reset the router";

    private LocalServer server;
    private HostExample host;
    /**
     * Codes filled in by start; the tests use them to pick their rows out of the Ticket, Task and
     * TicketMapping tables.
     */
    private int me, printer, tonerTask, routerTask, openTicket, closedTicket, mailTicket;

    @Before
    public void start() throws Exception {
        server = LocalServer.open("jdbc:h2:mem:tickettab" + (++databases) + ";DB_CLOSE_DELAY=-1", "user", 1, null);
        me = server.getSignedInUserCode();
        int hardware = server.addFolder(0, LocalServer.TICKET, 0, "Hardware", 0);
        // Printer is added with the Hardware folder's code as its third argument, and the load
        // test expects the tab's tree to select this Printer code.
        printer = server.addFolder(0, LocalServer.TICKET, hardware, "Printer", 0);
        JavaGlobalPool pool = new JavaGlobalPool(server);
        tonerTask = storeTicketTask(pool, TONER);
        routerTask = storeTicketTask(pool, ROUTER);
        // Arguments run number, status, root folder, folder, next action, record type, record
        // code; status 0 is open and 1 closed, as the closed test shows.
        openTicket = storeTicket(42, 0, hardware, printer, "Order toner", 0, 0);
        closedTicket = storeTicket(43, 1, hardware, printer, "Power cycle it", 0, 0);
        // Record code 777 is the code of the MailMessage the save test builds, and this ticket has
        // no folders and no mapping row yet, so the mapping the save test finds can only come from
        // saving the new task.
        mailTicket = storeTicket(44, 0, 0, 0, "Answer the customer", 100, 777);
        // Item type 2 is the value the save test expects in the mapping row the editor writes for
        // a task.
        server.insert("INSERT INTO TicketMapping (TicketId, UserCode, ItemType, ItemCode) VALUES (?, ?, 2, ?)", openTicket, me,
                tonerTask);
        server.insert("INSERT INTO TicketMapping (TicketId, UserCode, ItemType, ItemCode) VALUES (?, ?, 2, ?)", closedTicket,
                me, routerTask);
        // Started only after all rows are stored, so the module's first load already sees the
        // tasks and tickets.
        host = HostExample.start(server);
        // The folder tree is searched only after the list has rows, so the tree is assumed to be
        // filled by then.
        await(() -> "task list loaded", () -> table().getRowCount() > 0);
        // the own task folder is ticked in the folder tree, so the list shows its tasks
        onEdt(() -> {
            JTree tree = host.tasks.folderTree;
            for (int r = 0; r < tree.getRowCount(); r++) {
                CheckTreeNode node = (CheckTreeNode) tree.getPathForRow(r).getLastPathComponent();
                Object folder = node.getUserObject();
                if (folder instanceof GroupFolderData && ((GroupFolderData) folder).getRecordType() == GroupFolderData.RecordType.TASK
                        && ((GroupFolderData) folder).getUserCode() == me) {
                    // The press goes only to an unticked node, at three pixels in from the row's
                    // left edge and at half its height.
                    if (!node.isChecked()) {
                        Rectangle box = tree.getRowBounds(r);
                        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                                box.x + 3, box.y + box.height / 2, 1, false, MouseEvent.BUTTON1));
                    }
                    // Returning here stops at the first matching folder, so fail below is reached
                    // only when no folder of the user's task type exists.
                    return null;
                }
            }
            fail("no task folder of the user in the tree");
            return null;
        });
        // Both subjects must show in some cell before a test starts, because openFromList fails at
        // once when its subject is missing.
        await(() -> "ticket tasks listed", () -> listed(TONER) && listed(ROUTER));
    }

    @After
    public void stop() throws Exception {
        // Every window is disposed on the event thread before the host closes, so no editor left
        // from one test is still showing when awaitEditor searches in the next.
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        host.close();
    }

    /** A task flagged as a ticket task (bit 1), stored as the server has it. */
    private int storeTicketTask(JavaGlobalPool pool, String subject) {
        // The ticket flag is bit value 1 in bitFlags, and the test assumes saveTask returns true
        // on success and leaves the stored code in task.data.code.
        Task task = new Task(null);
        task.data.userCode = me;
        task.data.lastModifiedUserCode = me;
        task.data.subject = subject;
        task.data.bitFlags = 1;
        task.data.startDate = new GregorianCalendar(2030, Calendar.JUNE, 1, 8, 0).getTime();
        task.data.priority = 1;
        assertTrue(TaskQuery.saveTask(pool, task, true, me, true));
        return task.data.code;
    }

    private int storeTicket(int number, int status, int root, int folder, String nextAction, int recordType, int recordCode)
            throws Exception {
        // The next action goes into the Subject column and Notes is always 'Second floor', which
        // the load test reads back from notesArea; the value insert returns is used as the
        // ticket's Id in every later query.
        return server.insert("INSERT INTO Ticket (Number, Status, RootFolderCode, FolderCode, Subject, Notes, RecordType,"
                + " RecordCode, Forward, RedirectPath) VALUES (?, ?, ?, ?, ?, 'Second floor', ?, ?, FALSE, '')", number,
                status, root, folder, nextAction, recordType, recordCode);
    }

    // ------------------------------------------------------------------ jobs

    /** J14 load: the tab of a ticket task shows the ticket's number, next action and problem type. */
    @Test
    public void linkedTicketLoadsIntoTheTab() throws Exception {
        TaskEditorPanel editor = openFromList(TONER);
        TicketPanel tab = showTicketTab(editor);

        // The title is built from the ticket's Number column, 42 here.
        assertEquals("Ticket #42", onEdt(() -> tab.titleLabel.getText()));
        assertEquals("Order toner", onEdt(() -> tab.nextActionField.getText()));
        assertEquals("Second floor", onEdt(() -> tab.notesArea.getText()));
        // The problem type is read from the tree's selected node, so this fails with a null path
        // if the tab selected nothing.
        GroupFolderData problemType = onEdt(() -> (GroupFolderData) ((DefaultMutableTreeNode) tab.folderTree.getSelectionPath()
                .getLastPathComponent()).getUserObject());
        assertEquals(printer, problemType.getFolderCode());
        assertEquals("Printer", problemType.getDescription());
        // Compared with the closed test, where the same field must be read-only.
        assertTrue(onEdt(() -> tab.nextActionField.isEditable()));
    }

    /**
     * J14 save and map: a task made from a ticket's inbox message (New Task for Message) shows the
     * ticket; its next action is changed and the task saved: the ticket stores it and the mapping
     * row links the ticket and the new task.
     */
    @Test
    public void savingTheTaskStoresTheNextActionAndMapsTheTicket() throws Exception {
        // The task module's link into the inbox module supplies the inbox's menu items for a
        // message.
        ModuleActionComponentLinkInterface link = onEdt(() -> host.session.getModuleUILink(ModuleType.TASK, ModuleType.INBOX));
        // Code 777 ties the message to ticket #44, and its subject "Printer jammed" becomes the
        // new task's subject, which awaitEditor then matches.
        MailMessage message = new MailMessage(777, 0, 1, -1, me, false, false, 0, null, null, "Printer jammed",
                "It jams on every page.", null, "", null);
        // the inbox's "New Task for Message..." item, fired for the selected message
        onEdt(() -> {
            ModuleActionComponentData[] items = link.getModuleUILinkItems(ModuleActionComponentLinkInterface.ItemType.MENU, message);
            // The first MENU item is taken as New Task for Message and fired with the message as
            // the selection.
            AbstractButton item = (AbstractButton) items[0].getComponent();
            link.moduleUILinkActionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()), me,
                    new Object[] {message}, null);
            return null;
        });
        TaskEditorPanel editor = awaitEditor("Printer jammed");
        TicketPanel tab = showTicketTab(editor);
        assertEquals("Ticket #44", onEdt(() -> tab.titleLabel.getText()));
        assertEquals("Answer the customer", onEdt(() -> tab.nextActionField.getText()));
        onEdt(() -> {
            // Changed on the event thread before Save so the editor writes the new next action
            // into the ticket's Subject column.
            tab.nextActionField.setText("Send a new drum");
            // the task itself has no due date
            if (!editor.noDueDateBox.isSelected())
                editor.noDueDateBox.doClick();
            return null;
        });
        click(editor, "SaveCloseAction");

        // Ticket, task and mapping rows are each polled, since the save completes asynchronously
        // and the order in which they land is not fixed here.
        await(() -> "next action stored", () -> "Send a new drum".equals(
                server.query("SELECT Subject FROM Ticket WHERE Id = ?", mailTicket).get(0)[0]));
        await(() -> "task stored", () -> server.query("SELECT Code FROM Task WHERE Subject = 'Printer jammed'").size() == 1);
        int taskCode = ((Number) server.query("SELECT Code FROM Task WHERE Subject = 'Printer jammed'").get(0)[0]).intValue();
        await(() -> "mapping stored", () -> server.query("SELECT Id FROM TicketMapping WHERE TicketId = ?", mailTicket).size() == 1);
        Object[] mapping = server.query("SELECT UserCode, ItemType, ItemCode FROM TicketMapping WHERE TicketId = ?", mailTicket)
                .get(0);
        // The mapping must name the signed-in user, item type 2 and the code of the task just
        // saved.
        assertEquals(me, ((Number) mapping[0]).intValue());
        assertEquals(2, ((Number) mapping[1]).intValue());
        assertEquals(taskCode, ((Number) mapping[2]).intValue());
        // ModifiedBy starts empty because storeTicket never sets it, so the user's code here
        // proves the save touched the ticket row.
        assertEquals(me, ((Number) server.query("SELECT ModifiedBy FROM Ticket WHERE Id = ?", mailTicket).get(0)[0]).intValue());
    }

    /** J14 closed: a closed ticket (status 1) shows read-only, and saving its task leaves the ticket as it was. */
    @Test
    public void closedTicketTabDoesNotSave() throws Exception {
        TaskEditorPanel editor = openFromList(ROUTER);
        TicketPanel tab = showTicketTab(editor);
        assertEquals("Ticket #43", onEdt(() -> tab.titleLabel.getText()));
        assertFalse(onEdt(() -> tab.nextActionField.isEditable()));
        assertFalse(onEdt(() -> tab.notesArea.isEditable()));
        onEdt(() -> {
            // setText still works on a non-editable field, so this change would reach the database
            // if the save wrote a closed ticket.
            tab.nextActionField.setText("Replace the router");
            editor.subjectField.setText("Reset the router again");
            return null;
        });
        click(editor, "SaveCloseAction");

        // The task's own change is awaited first, so the ticket checks below run after the save
        // has finished.
        await(() -> "task saved", () -> "Reset the router again".equals(
                server.query("SELECT Subject FROM Task WHERE Code = ?", routerTask).get(0)[0]));
        Object[] ticket = server.query("SELECT Subject, ModifiedBy, Status FROM Ticket WHERE Id = ?", closedTicket).get(0);
        assertEquals("Power cycle it", ticket[0]);
        // ModifiedBy staying 0 and Status staying 1 show the save did not write the closed ticket
        // at all.
        assertEquals(0, ((Number) ticket[1]).intValue());
        assertEquals(1, ((Number) ticket[2]).intValue());
    }

    // ------------------------------------------------------------------ helpers

    /** Selects the Ticket tab (the user's click) and waits for the ticket's load. */
    private TicketPanel showTicketTab(TaskEditorPanel editor) throws Exception {
        TicketPanel tab = onEdt(() -> {
            // Fails if the editor has no Ticket tab, which the test would otherwise only notice as
            // an await timeout.
            assertTrue("ticket tab", editor.tabbedPane.indexOfComponent(editor.ticketPanel) >= 0);
            editor.tabbedPane.setSelectedComponent(editor.ticketPanel);
            return editor.ticketPanel;
        });
        // The null check covers a tab whose label is not built yet; a "#" appears only once a
        // ticket has been loaded into the title.
        await(() -> "ticket loaded", () -> tab.titleLabel != null && tab.titleLabel.getText().contains("#"));
        return tab;
    }

    private TaskEditorPanel openFromList(String subject) throws Exception {
        onEdt(() -> {
            JTable t = table();
            for (int r = 0; r < t.getRowCount(); r++)
                for (int c = 0; c < t.getColumnCount(); c++)
                    if (String.valueOf(t.getValueAt(r, c)).equals(subject)) {
                        // Selecting the row and sending Enter to the table opens the editor for
                        // that task, the way a user's keystroke would.
                        t.setRowSelectionInterval(r, r);
                        t.dispatchEvent(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
                        return null;
                    }
            fail(subject + " not listed");
            return null;
        });
        return awaitEditor(subject);
    }

    /** The editor window that shows the subject, once loaded. */
    private TaskEditorPanel awaitEditor(String subject) throws Exception {
        // A one-element array lets the polling lambda hand back the panel it found.
        TaskEditorPanel[] editor = new TaskEditorPanel[1];
        await(() -> "editor of " + subject, () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof WindowInterface && ((WindowInterface) w).getDetailPanel() instanceof TaskEditorPanel) {
                    TaskEditorPanel p = (TaskEditorPanel) ((WindowInterface) w).getDetailPanel();
                    // A set alertModel together with the matching subject is what counts as loaded
                    // here.
                    if (p.alertModel != null && subject.equals(p.subjectField.getText()))
                        editor[0] = p;
                }
            return editor[0] != null;
        });
        return editor[0];
    }

    private void click(TaskEditorPanel editor, String command) throws Exception {
        onEdt(() -> {
            // The button is searched by its action command in the root pane of the editor's
            // window, so the editor must already be in a showing window.
            AbstractButton b = findButton(((RootPaneContainer) SwingUtilities.getWindowAncestor(editor)).getRootPane(), command);
            assertNotNull("button " + command, b);
            b.doClick();
            return null;
        });
    }

    private JTable table() {
        // The task list's table, reached through the tasks module's event forwarder.
        return host.tasks.eventForwarder.taskTable;
    }

    /**
     * Matches a whole cell's text, so a subject that only contains the given text does not count.
     */
    private boolean listed(String text) {
        JTable t = table();
        for (int r = 0; r < t.getRowCount(); r++)
            for (int c = 0; c < t.getColumnCount(); c++)
                if (String.valueOf(t.getValueAt(r, c)).equals(text))
                    return true;
        return false;
    }

}
