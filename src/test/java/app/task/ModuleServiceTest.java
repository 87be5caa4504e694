package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.tasks.Task;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.ContactInfoData;
import com.uvc.data.EmailInfoData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.MessageRecipientData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.example.HostExample;
import com.uvc.mail.MailMessage;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleActionComponentLinkInterface.ItemType;
import com.uvc.server.LocalServer;
import com.uvc.services.BrowserHandler;
import com.uvc.utils.StringUtils;

import common.items.ContactLinks;
import common.items.TaskItem;

import java.awt.Window;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pool.client.JavaGlobalPool;

/**
 * The task module as item handler and cache for the host and the other modules (J26), and in sync
 * with the other clients (J27), as the host example runs it on an empty database of the signed-in user.
 */
public class ModuleServiceTest {

    /**
     * Counts databases so each test gets its own in-memory H2 database.
     */
    private static int databases;

    private String url;
    private LocalServer server;
    private HostExample host;
    private int me;

    @Before
    public void start() throws Exception {
        // Kept in a field so a second client can open the same database; DB_CLOSE_DELAY=-1 keeps
        // it alive between connections.
        url = "jdbc:h2:mem:services" + (++databases) + ";DB_CLOSE_DELAY=-1";
        server = LocalServer.open(url, "user", 1, null);
        me = server.getSignedInUserCode();
    }

    @After
    public void stop() throws Exception {
        // Disposes all windows first, so no editor or dialog outlives the test.
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        // Without a host, the server is closed here directly.
        if (host != null)
            host.close();
        else
            server.close();
    }

    // ------------------------------------------------------------------ J26: item handler

    /** Another module opens a stored task: its editor opens on the task, and not read-only. */
    @Test
    public void openItemOpensTheTaskEditorForEditing() throws Exception {
        int code = store("Write the report", 0);
        startHost();
        onEdt(() -> host.tasks.openItem(new ModuleItemData(me, me, 0, code, 0), false, null));
        TaskEditorPanel editor = awaitEditor();
        // The editor loads asynchronously; wait until its subject shows the stored task.
        await(() -> "task loaded", () -> "Write the report".equals(editor.subjectField.getText()));
        assertFalse("read-only", editor.readOnly);
    }

    /** A contact's "New Task for Contact..." opens a new task linked to the contact; saving it stores the link. */
    @Test
    public void newTaskForContactStoresTheContactLink() throws Exception {
        // The contact row in the store, whose code the saved task must link to.
        int carl = server.insert("INSERT INTO Contact (UserCode, Name, Email) VALUES (?, ?, ?)", me, "Carl Client",
                "carl@example.com");
        ContactInfoData[] contacts = {new ContactInfoData(carl, me, "Carl Client", "carl@example.com")};
        startHost();
        // the contact module puts the task module's link item for contacts in its menu and hands its selection on
        Object contactWindow = new Object();
        onEdt(() -> {
            ModuleActionComponentLinkInterface link = host.session.getModuleUILink(ModuleType.TASK, ModuleType.CONTACT);
            // The first menu item the task module offers for contacts.
            AbstractButton item = (AbstractButton) link.getModuleUILinkItems(ItemType.MENU, contactWindow)[0].getComponent();
            // Clicking hands the selected contacts to the link's handler, as the contact module
            // would.
            item.addActionListener(e -> link.moduleUILinkActionPerformed(e, me, contacts, null));
            item.doClick();
            return null;
        });
        TaskEditorPanel editor = awaitEditor();
        onEdt(() -> {
            editor.subjectField.setText("Send Carl the offer");
            editor.startDateField.setDate(new Date());
            // Clicked only when ticked, so the due date below is used.
            if (editor.noDueDateBox.isSelected())
                editor.noDueDateBox.doClick();
            // Due 86400000 ms, one day, after now.
            editor.dueDateField.setDate(new Date(System.currentTimeMillis() + 86400000L));
            return null;
        });
        click(editor, "SaveCloseAction");
        // Save-and-close runs asynchronously; poll the store until the row appears.
        await(() -> "task stored", () -> !server.query("SELECT Code FROM Task WHERE Subject = ?", "Send Carl the offer").isEmpty());
        Object[] row = server.query("SELECT ContactLinks, ContactLinkCodes FROM Task WHERE Subject = ?", "Send Carl the offer").get(0);
        assertTrue("contact link " + row[0], String.valueOf(row[0]).contains("Carl Client"));
        // ContactLinkCodes holds the contact's code as text.
        assertEquals(String.valueOf(carl), row[1]);
    }

    /**
     * The inbox's "New Task for Message..." opens a task made from the mail, its notes shown as text; saving it
     * stores the task, its notes as HTML, and its link to the mail.
     */
    @Test
    public void newTaskForMessageStoresTheMessageLink() throws Exception {
        // The 77 and the 5 come back below as the link row's ItemCode and FolderCode.
        MailMessage mail = new MailMessage(77, 0, 0, -1, me, false, false, 5, new MessageRecipientData[] {
            new MessageRecipientData("Eve Buyer", "eve@example.com")}, null, "Quote request", "Please send a quote.", null, null, null);
        startHost();
        // the inbox puts the task module's link item for messages in its menu and hands its selected message on
        Object inboxWindow = new Object();
        onEdt(() -> {
            ModuleActionComponentLinkInterface link = host.session.getModuleUILink(ModuleType.TASK, ModuleType.INBOX);
            AbstractButton item = (AbstractButton) link.getModuleUILinkItems(ItemType.MENU, inboxWindow)[0].getComponent();
            item.addActionListener(e -> link.moduleUILinkActionPerformed(e, me, new Object[] {mail}, null));
            item.doClick();
            return null;
        });
        TaskEditorPanel editor = awaitEditor();
        await(() -> "subject from the mail", () -> "Quote request".equals(editor.subjectField.getText()));
        String shown = onEdt(() -> editor.notesEditor.getDocument().getText(0, editor.notesEditor.getDocument().getLength()));
        // The notes show as text built from the mail, with no raw "<b>" tag.
        assertTrue("notes shown as text: " + shown, shown.contains("Subject: Quote request") && !shown.contains("<b>"));
        onEdt(() -> {
            editor.startDateField.setDate(new Date());
            // Ticked so the task is saved without a due date.
            if (!editor.noDueDateBox.isSelected())
                editor.noDueDateBox.doClick();
            return null;
        });
        click(editor, "SaveCloseAction");
        await(() -> "task stored", () -> !server.query("SELECT Code FROM Task WHERE Subject = ?", "Quote request").isEmpty());
        Object[] task = server.query("SELECT Code, Notes FROM Task WHERE Subject = ?", "Quote request").get(0);
        assertTrue("notes " + task[1], String.valueOf(task[1]).contains("Please send a quote."));
        // The notes are stored as HTML; escaped tags would mean the markup was encoded twice.
        assertFalse("notes stored as markup, not escaped: " + task[1], String.valueOf(task[1]).contains("&lt;b&gt;"));
        // The link row may be written after the task row, so it is waited for separately.
        await(() -> "link stored", () -> !server.query("SELECT RecordId FROM TaskLink WHERE TaskCode = ? AND Kind = 100 AND ItemCode = 77"
                + " AND FolderCode = 5", task[0]).isEmpty());
    }

    /** Another module deletes a stored task: the user confirms, and the task is gone from the store. */
    @Test
    public void deleteItemsFromAnotherModuleDeletesTheTask() throws Exception {
        int code = store("Old task", 0);
        startHost();
        // Called later because deleteItems asks a modal question.
        SwingUtilities.invokeLater(() -> host.tasks.deleteItems(new ModuleItemData[] {new ModuleItemData(me, me, 0, code, 0)}, null));
        answer(JOptionPane.YES_OPTION);
        // A task marked Deleted counts as gone, as does a removed row.
        await(() -> "task deleted", () -> server.query("SELECT Code FROM Task WHERE Code = ? AND NOT Deleted", code).isEmpty());
    }

    /** A calendar drag (applyDateChange) gives a task new start and due dates: the store keeps them. */
    @Test
    public void applyDateChangeStoresTheNewDates() throws Exception {
        int code = store("Plan the trip", 0);
        startHost();
        // Start five days and due eight days from now; checked below in whole days from
        // CURRENT_DATE.
        Calendar start = Calendar.getInstance(), due = Calendar.getInstance();
        start.add(Calendar.DATE, 5);
        due.add(Calendar.DATE, 8);
        TaskItem item = listedItem(code);
        onEdt(() -> host.tasks.applyDateChange(item, host.frame, Calendar.getInstance(), start, due, 0));
        await(() -> "dates stored", () -> {
            Object[] days = server.query("SELECT DATEDIFF('DAY', CURRENT_DATE, StartDate), DATEDIFF('DAY', CURRENT_DATE, DueDate)"
                    + " FROM Task WHERE Code = ?", code).get(0);
            return ((Number) days[0]).intValue() == 5 && ((Number) days[1]).intValue() == 8;
        });
    }

    // ------------------------------------------------------------------ J27: sync

    /** Another client changed a listed task in the store; its change broadcast makes the list show the change. */
    @Test
    public void refreshCacheShowsATaskChangedInTheStore() throws Exception {
        int code = store("Draft the plan", 0);
        startHost();
        // Waits until the task is listed, so the change below replaces a row the list already
        // shows.
        await(() -> "task listed", () -> listed(host, "Draft the plan"));
        // Changed in the store only; the list shows the new subject only after the broadcast.
        server.update("UPDATE Task SET Subject = ? WHERE Code = ?", "Final plan", code);
        // the edit broadcast as the messenger delivers it: V2, type, ids / from and to folder / call (2 edit), type id, members
        String[] broadcast = StringUtils.split("V2\r6\r" + code + "\t0\t0\t2\r0\r" + me + "\r", '\r');
        onEdt(() -> {
            // The 6 matches the type field in the broadcast.
            host.tasks.refreshCache(6, me, broadcast);
            return null;
        });
        await(() -> "change listed", () -> listed(host, "Final plan") && !listed(host, "Draft the plan"));
    }

    /**
     * The owner renames a task assigned to Bob in its list cell, then changes it in the editor without
     * touching the recipients: each change broadcast reaches Bob's list.
     */
    @Test
    public void changesOfTheOwnerShowInTheAssigneesList() throws Exception {
        // A second user's client on the same database, with its own host below.
        LocalServer bobsServer = LocalServer.open(url, "bob", 1, null);
        int bob = bobsServer.getSignedInUserCode();
        int code = store("Paint the door", 0);
        server.update("INSERT INTO TaskRecipient (TaskCode, UserCode) VALUES (?, ?)", code, bob);
        // The recipient names and codes are also kept on the task row.
        server.update("UPDATE Task SET TaskRecipients = ?, TaskRecipientCodes = ? WHERE Code = ?", "Bob Smith", "" + bob, code);
        // Selects the assigned-tasks folder in the second user's list, so the task shows there.
        server.setProperty(bob, "LOCAL", "SelectedTaskFoldersV2", bob + ",ASSIGNEDTASK,0");
        startHost();
        HostExample bobs = HostExample.start(bobsServer);
        // The second host is closed even when a wait fails.
        try {
            await(() -> "task listed for both", () -> listed(host, "Paint the door") && listed(bobs, "Paint the door"));
            onEdt(() -> {
                JTable t = host.tasks.eventForwarder.taskTable;
                for (int r = 0; r < t.getRowCount(); r++)
                    for (int c = 0; c < t.getColumnCount(); c++)
                        if ("Paint the door".equals(String.valueOf(t.getValueAt(r, c))) && t.editCellAt(r, c)) {
                            ((JTextComponent) t.getEditorComponent()).setText("Paint the gate");
                            // Commits the edit, which saves the rename.
                            t.getCellEditor().stopCellEditing();
                            return null;
                        }
                // Reached only when no cell showing the subject could be edited.
                fail("no subject cell to edit");
                return null;
            });
            await(() -> "rename listed for Bob", () -> listed(bobs, "Paint the gate") && !listed(bobs, "Paint the door"));
            onEdt(() -> host.tasks.openItem(new ModuleItemData(me, me, 0, code, 0), false, null));
            TaskEditorPanel editor = awaitEditor();
            onEdt(() -> {
                editor.subjectField.setText("Paint the fence");
                return null;
            });
            // The recipients are left as they are; the change must still reach the second user.
            click(editor, "SaveCloseAction");
            await(() -> "editor's change listed for Bob", () -> listed(bobs, "Paint the fence") && !listed(bobs, "Paint the gate"));
        }
        finally {
            bobs.close();
        }
    }

    /** A status change from another module (flag 1: status) sends the other clients one update message naming the task. */
    @Test
    public void statusChangeSendsOneUpdateNamingTheTask() throws Exception {
        int code = store("Call the plumber", 0);
        startHost();
        changeStatus(code, "2");
        await(() -> "status stored", () -> ((Number) server.query("SELECT Status FROM Task WHERE Code = ?", code).get(0)[0]).intValue() == 2);
        await(() -> "update sent", () -> updatesNaming(code) > 0);
        // Gives any second message time to arrive before checking that exactly one was sent.
        Thread.sleep(500);
        assertEquals(1, updatesNaming(code));
    }

    /** Completing the task of a ticket closes the ticket and sends its sender the closing mail with the ticket's subject. */
    @Test
    public void completingATicketTaskSendsTheClosingMail() throws Exception {
        // Bit flag 1 marks the task as a ticket's task.
        int code = store("Printer broken", 1);
        int ticket = server.insert("INSERT INTO Ticket (Subject, Sender, Body, Status) VALUES (?, ?, ?, 0)", "Printer on floor 2 jams",
                "Dora Doe <dora@example.com>", "Your ticket is closed.");
        // Maps the ticket to this task; ItemType 2 is passed as it stands.
        server.insert("INSERT INTO TicketMapping (TicketId, UserCode, ItemType, ItemCode) VALUES (?, ?, 2, ?)", ticket, me, code);
        startHost();
        changeStatus(code, "1");
        await(() -> "mail sent", () -> host.session.getBrowserHandler().getSentMails().size() == 1);
        BrowserHandler.SentMail mail = host.session.getBrowserHandler().getSentMails().get(0);
        assertEquals("Printer on floor 2 jams", mail.subject);
        // The mail goes out with no sender set.
        assertNull("sender", mail.from);
        assertEquals("Your ticket is closed.", mail.body);
        // Only the address is kept from the "Name <address>" sender.
        assertEquals("dora@example.com", ((EmailInfoData) mail.to.get(0)).getEmailAddress());
        assertEquals(1, ((Number) server.query("SELECT Status FROM Ticket WHERE Id = ?", ticket).get(0)[0]).intValue());
    }

    /**
     * The user, with "Send status update when task is completed" set, completes a task Bob assigned to them:
     * Bob gets the messenger notification naming the task.
     */
    @Test
    public void completingAnAssignedTaskNotifiesTheAssigner() throws Exception {
        int bob = server.insert("INSERT INTO Users (Login, Name, FirstName, LastName) VALUES (?, ?, ?, ?)", "bob", "Bob Smith", "Bob", "Smith");
        int code = store("Fix the fence", 0);
        // The task belongs to the second user and is assigned to the signed-in user.
        server.update("UPDATE Task SET UserCode = ? WHERE Code = ?", bob, code);
        server.update("INSERT INTO TaskRecipient (TaskCode, UserCode) VALUES (?, ?)", code, me);
        // Sets the option to send a status update when a task is completed.
        server.setProperty(me, "REMOTE", "TaskOptions.Flags", "1");
        // Both folders are selected, so the assigned task is listed.
        server.setProperty(me, "LOCAL", "SelectedTaskFoldersV2", me + ",TASK,0;" + me + ",ASSIGNEDTASK,0");
        startHost();
        changeStatus(code, "1");
        // Waits for a message from the signed-in user that names the task.
        await(() -> "Bob notified", () -> server.listMessages(bob).stream().anyMatch(m -> m.cmd == 120 && m.fromUser == me
                && m.body.contains("The task you assigned has been modified by") && m.body.contains("Fix the fence")));
    }

    /** Another module's own text search (its users, folders and text) also finds a task by a field the list does not check: its category. */
    @Test
    public void textSearchOfAnotherModuleFindsByCategory() throws Exception {
        int code = store("Book the flights", 0);
        server.update("UPDATE Task SET CategoryLinks = ? WHERE Code = ?", "Holiday", code);
        startHost();
        TaskItem item = listedItem(code);
        assertTrue("found", onEdt(() -> {
            // The calendar module's users and folders: only the signed-in user's own task folder.
            host.tasks.setModuleSelectedUsers(ModuleType.CALENDAR, new UserInfoData[] {host.tasks.getMyTasksUser()},
                    new GroupFolderData[] {host.tasks.findFolder(me, GroupFolderData.RecordType.TASK)});
            // Lower case against the stored "Holiday", so the match ignores case.
            host.tasks.setModuleSearchCriteria(ModuleType.CALENDAR, "holiday");
            return host.tasks.isDataFound(ModuleType.CALENDAR, item);
        }));
    }

    // ------------------------------------------------------------------ helpers

    private void startHost() throws Exception {
        host = HostExample.start(server);
    }

    /** Stores an open task of the signed-in user through the module's own save path (bit flag 1: a ticket's task); returns its code. */
    private int store(String subject, int bitFlags) throws Exception {
        Task task = new Task(null);
        task.data.userCode = me;
        task.data.lastModifiedUserCode = me;
        task.data.subject = subject;
        task.data.bitFlags = bitFlags;
        task.data.startDate = new Date();
        // Due three days, 3 * 86400000 ms, from now.
        task.data.dueDate = new Date(System.currentTimeMillis() + 3 * 86400000L);
        assertTrue("stored " + subject, TaskQuery.saveTask(new JavaGlobalPool(server), task, true, me, true));
        // Looked up by subject, so subjects must be unique within a test.
        return ((Number) server.query("SELECT Code FROM Task WHERE Subject = ?", subject).get(0)[0]).intValue();
    }

    /** The editor window the module opened, once its load is done. */
    private TaskEditorPanel awaitEditor() throws Exception {
        // An array so the lambda can hand out the editor it found.
        TaskEditorPanel[] editor = new TaskEditorPanel[1];
        await(() -> "editor open", () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof RootPaneContainer
                        && (editor[0] = find(((RootPaneContainer) w).getContentPane(), TaskEditorPanel.class)) != null)
                    return true;
            return false;
        });
        // alertModel is set once the editor has loaded.
        await(() -> "editor loaded", () -> editor[0].alertModel != null);
        return editor[0];
    }

    /** Sets the task's status as the calendar or dashboard does: with the items the module lists for it. */
    private void changeStatus(int code, String status) throws Exception {
        TaskItem item = listedItem(code);
        // The last argument, 1, is the status flag.
        onEdt(() -> host.tasks.handleItemsWithStrings(new ContactLinks[] {item}, host.frame, new String[] {status}, 1));
    }

    /** The module's item for the task, once the module lists it for the calendar and dashboard. */
    private TaskItem listedItem(int code) throws Exception {
        TaskItem[] found = new TaskItem[1];
        await(() -> "task " + code + " listed", () -> {
            for (Object item : host.tasks.getModuleDataVector(ModuleType.TASK, Boolean.TRUE, null))
                if (((TaskItem) item).getItemCode() == code)
                    found[0] = (TaskItem) item;
            return found[0] != null;
        });
        return found[0];
    }

    /** The change broadcasts (messenger command 150) sent so far whose id list names the task. */
    private int updatesNaming(int code) {
        int count = 0;
        for (LocalServer.MessageRow m : server.listMessages(309370)) {
            String[] lines = StringUtils.split(m.body, '\r');
            // The third line holds the ids; its first tab field is a comma list of task codes.
            if (m.cmd == 150 && lines.length > 2 && Arrays.asList(StringUtils.split(lines[2].split("\t")[0], ',')).contains(String.valueOf(code)))
                count++;
        }
        return count;
    }

    /** Whether a row of the host's task list shows text. */
    private static boolean listed(HostExample host, String text) {
        JTable t = host.tasks.eventForwarder.taskTable;
        for (int r = 0; r < t.getRowCount(); r++)
            for (int c = 0; c < t.getColumnCount(); c++)
                if (String.valueOf(t.getValueAt(r, c)).contains(text))
                    return true;
        return false;
    }

    /** Presses the button of the showing question dialog that gives answer. */
    private static void answer(int answer) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        await(() -> "question asked", () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog
                        && (pane[0] = find(((JDialog) w).getContentPane(), JOptionPane.class)) != null)
                    return true;
            return false;
        });
        onEdt(() -> {
            // Setting the value closes the dialog with that answer.
            pane[0].setValue(answer);
            return null;
        });
    }

    /** Clicks the editor window's menu or toolbar button that fires command. */
    private static void click(TaskEditorPanel editor, String command) throws Exception {
        onEdt(() -> {
            // Searches the window's root pane, which holds both the menu bar and the toolbar.
            AbstractButton b = findButton(((RootPaneContainer) SwingUtilities.getWindowAncestor(editor)).getRootPane(), command);
            assertNotNull("button " + command, b);
            b.doClick();
            return null;
        });
    }

}
