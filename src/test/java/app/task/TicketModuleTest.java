package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.common.links.LinkHandler;

import com.uvc.ClientSession;
import com.uvc.example.HostExample;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.server.LocalServer;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.ui.ToolbarToggle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import common.items.ContactLinks;

/**
 * The ticket module as the host runs it (constructor, menus, toolbar, initialize, panel shown) on the
 * tickets of src/test/resources/tickets/ticket-data.sql: queues support and sales; tickets 1001
 * (open, today), 1002 (open, 10 days, no reply, escalated), 1003 (closed, 9 days, replied after
 * 2 days), 1004 (closed, today), 2001 (open, today, redirected, linked to task 500), 2003 (open,
 * 12 days, replied after 2 hours, pending).
 */
public class TicketModuleTest {

    /**
     * Counts databases opened in this JVM, so each test gets a fresh ticket database; H2 keeps a
     * memory database under DB_CLOSE_DELAY=-1 until the JVM ends.
     */
    private static int databases;

    private LocalServer server;
    private HostExample host;
    private ClientSession session;
    private JFrame frame;
    private TicketModulePanel module;
    private TicketPanel2 card;
    private ToolbarToggle searchToggle;
    private AbstractButton openButton;

    @Before
    public void startModule() throws Exception {
        String script = new File(getClass().getResource("/tickets/ticket-data.sql").toURI()).getPath();
        server = LocalServer.open("jdbc:h2:mem:tickets" + (++databases) + ";DB_CLOSE_DELAY=-1", "user", 1, script);
        openModule();
        // The mailbox tree is filled by the module's background load; the user then checks both.
        TicketTreeView tree = onEdt(() -> find(module, TicketTreeView.class));
        // Both mailboxes arrive from a background load, so the rows cannot be ticked before this.
        await(() -> "mailboxes listed", () -> tree.getRootNode().getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Copied because the lambdas below need an effectively final value.
            int row = i;
            onEdt(() -> {
                Rectangle box = tree.getRowBounds(row);
                // A press 3 pixels inside the row's left edge lands on its check box.
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        box.x + 3, box.y + box.height / 2, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            // Each tick must be counted before the next press, so that both presses do not land on
            // a tree that is still changing.
            await(() -> "mailbox checked", () -> module.getSelectedMailboxes().length == row + 1);
        }
    }

    /** Starts the host example on the server and shows the ticket module's tab. */
    private void openModule() throws Exception {
        host = HostExample.start(server);
        onEdt(() -> {
            frame = host.frame;
            session = host.session;
            module = host.tickets;
            // the ticket module's toolbar items are the host toolbar's last ones
            for (Component c : ((Container) frame.getContentPane().getComponent(0)).getComponents()) {
                if (c instanceof ToolbarToggle)
                    searchToggle = (ToolbarToggle) c;
                else if (c instanceof AbstractButton && "EditTaskAction".equals(((AbstractButton) c).getActionCommand()))
                    openButton = (AbstractButton) c;
            }
            host.tabs.setSelectedComponent(module.getPanel());
            // Looked up after the tab is shown.
            card = find(module, TicketPanel2.class);
            return null;
        });
    }

    /** Ends the session as the host does at exit: the module stores its state first. */
    private void closeModule() throws Exception {
        onEdt(() -> {
            // Local store first, then remote, as at host exit, so the next openModule can read the
            // state back.
            module.saveUserProperties(StoreType.LOCALSTORE);
            module.saveUserProperties(StoreType.REMOTESTORE);
            // Also closes windows the tests opened (task and message windows), so a later test
            // does not find them.
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        // The session is closed after the windows; the server closes later, in stopModule.
        session.close();
    }

    @After
    public void stopModule() throws Exception {
        closeModule();
        server.close();
    }

    /** J2: the open view lists only the open tickets of the checked mailboxes, per queue in the summary. */
    @Test
    public void openViewListsOnlyOpenTicketsPerQueue() throws Exception {
        click("ShowSLAAction");
        click("ShowAction");
        awaitTickets(1001, 2001);
        // The queue names are sorted before comparing, so they are given here in alphabetical
        // order.
        awaitSummaryQueues("sales", "support");
    }

    /** J2: an SLA filter keeps only the tickets whose reply time matches it. */
    @Test
    public void slaFilterKeepsOnlyMatchingTickets() throws Exception {
        // 13 days back reaches 2003, received 12 days ago.
        advancedSearch(13, "");
        click("ShowAction2");
        click("ShowSLAAction4");
        awaitTickets(2003);
        click("ShowSLAAction1");
        awaitTickets(1002, 1003);
        click("ShowSLAAction3");
        awaitTickets(1002);
    }

    /**
     * J2: the default range runs from the first day of the user's week: in Germany from Monday, so a
     * ticket received this Monday is listed with today's ones; a claimed ticket whose status has no
     * text shows the first text (Active), as its Status group does.
     */
    @Test
    public void defaultRangeStartsOnTheLocalesFirstDayOfWeek() throws Exception {
        // At the start of this Monday; on a Monday that is simply today. Status 9 is one that has
        // no status text.
        fileTicket(3001, 0, LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay());
        fileTicket(3002, 9, LocalDateTime.now());
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        // The format locale is set only while the range is applied and listed, and is restored in
        // finally so other tests keep the default.
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
        try {
            click("ShowSLAAction");
            click("ShowAction");
            awaitTickets(1001, 2001, 3001, 3002);
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, locale);
        }
        onEdt(() -> {
            card.ticketTable.getTree().setSelectionPath(pathOf(3002));
            // Column 7 is the status text. Status 9 has none, so it shows the first text,
            // "Active".
            assertEquals("Active", card.ticketTable.getModel().getValueAt(card.ticketTable.getSelectedRow(), 7));
            return null;
        });
    }

    /** J3: advanced search by ticket number finds that ticket. */
    @Test
    public void advancedSearchByTicketNumber() throws Exception {
        click("ShowAction2");
        click("ShowSLAAction");
        // The range reaches back 13 days, covering 1003, received 9 days ago.
        advancedSearch(13, "1003");
        awaitTickets(1003);
    }

    /** J4: quick find by a sender's name keeps only that sender's tickets; text of the message is searched on the server. */
    @Test
    public void quickFindBySenderName() throws Exception {
        click("ShowSLAAction");
        click("ShowAction");
        awaitTickets(1001, 2001);
        quickFind("dan");
        awaitTickets(2001);
        // Matches message text, not a sender, so this part searches on the server.
        quickFind("printer");
        awaitTickets(1001);
    }

    /** J10: showTickets lists the tickets of one mailbox received in the date range. */
    @Test
    public void showTicketsForOneMailboxAndRange() throws Exception {
        // 13 to 8 days back covers 1002 (10 days) and 1003 (9 days), and no ticket of today.
        Calendar from = daysAgo(13);
        Calendar to = daysAgo(8);
        // "Support" selects the mailbox named "support", as the assertions below show.
        module.showTickets(from, to, "Support", 0);
        awaitTickets(1002, 1003);
        awaitRecordCount(2);
        assertEquals(1, module.getSelectedMailboxes().length);
        assertEquals("support", module.getSelectedMailboxes()[0].name);
        // a name that matches no mailbox selects none, so nothing is listed
        module.showTickets(from, to, "Nowhere", 0);
        awaitTickets();
        assertEquals(0, module.getSelectedMailboxes().length);
    }

    /** J5: Avg Duration counts an open ticket from its start to now (1002: 10 days of 10 hours). */
    @Test
    public void averageDurationOfOpenTicketRunsFromStartToNow() throws Exception {
        // With 1 as last argument instead of 0, only the open 1002 of that range is listed.
        module.showTickets(daysAgo(13), daysAgo(8), "Support", 1);
        awaitTickets(1002);
        await(() -> "average duration 10d, 0h", () -> card.summaryModel.getRowCount() == 1
                && "10d, 0h".equals(card.summaryModel.getValueAt(0, 10)));
    }

    /** J2: the status line counts the tickets, not the group row (Today) above them. */
    @Test
    public void recordCountCountsTicketsNotGroupRows() throws Exception {
        click("ShowSLAAction");
        click("ShowAction");
        awaitTickets(1001, 2001);
        // The group row above the tickets is not counted, so 2 and not 3.
        awaitRecordCount(2);
    }

    /** J3: at start the search toggle is off and the search panel hidden; the toggle shows it instead of quick find. */
    @Test
    public void searchPanelFollowsItsToggleFromTheStart() throws Exception {
        onEdt(() -> {
            assertFalse(searchToggle.isSelected());
            // The from-date picker shows only while the search panel does, so it stands for that
            // panel.
            assertFalse("search panel hidden", module.fromDatePicker.isShowing());
            assertTrue(module.quickFindBar.isShowing());
            searchToggle.doClick();
            assertTrue("search panel shown", module.fromDatePicker.isShowing());
            assertFalse(module.quickFindBar.isShowing());
            return null;
        });
    }

    /**
     * J12: a ticket filed while the connection was down is read from the server after the reconnect
     * (the tab shown), after going online, and when the tab is shown again after a reconnect.
     */
    @Test
    public void ticketFiledMeanwhileListedAfterReconnect() throws Exception {
        click("ShowSLAAction");
        click("ShowAction");
        awaitTickets(1001, 2001);
        // Inserted straight into the database with no notice to the client, so it can show up only
        // through a reload.
        fileTicket(3001);
        onEdt(() -> {
            module.reconnectNotify();
            return null;
        });
        awaitTickets(1001, 2001, 3001);
        fileTicket(3002);
        onEdt(() -> {
            module.onWorkingOfflineOnline(true);
            return null;
        });
        awaitTickets(1001, 2001, 3001, 3002);
        fileTicket(3003);
        onEdt(() -> {
            // Reconnect while the tasks tab is in front; the ticket list must still be read when
            // its tab is shown again.
            host.tabs.setSelectedComponent(host.tasks.getPanel());
            module.reconnectNotify();
            host.tabs.setSelectedComponent(module.getPanel());
            return null;
        });
        awaitTickets(1001, 2001, 3001, 3002, 3003);
    }

    /** J5: the summary has one row per queue with its counts. */
    @Test
    public void summaryRowPerQueueCounts() throws Exception {
        click("ShowAction2");
        click("ShowSLAAction");
        advancedSearch(13, "");
        // Today back to 13 days ago lists all six tickets.
        awaitTickets(1001, 1002, 1003, 1004, 2001, 2003);
        // Email_Queue, New, Open, Redirected, Forwarded, Escalated, Closed/Resolved, SLA's Not Met, SLA's Met, O/S Tickets
        awaitSummary("support", 4, 2, 0, 0, 1, 2, "50%", "50%", 1);
        awaitSummary("sales", 2, 2, 1, 1, 0, 0, "0%", "100%", 2);
    }

    /**
     * J6: opening a ticket that became a task hands that task (code, holder, folder) to the task
     * handlers of the session, the first of which opens it; opening a ticket with no task shows
     * the e-mail it was filed from (sender, subject, body).
     */
    @Test
    public void openingTicketOpensItsTaskOrItsMessage() throws Exception {
        click("ShowSLAAction");
        click("ShowAction");
        awaitTickets(1001, 2001);
        // 2001 is linked to task 500.
        openTicket(2001);
        // the task module of the same host handles task items: it opens the linked task's window
        awaitWindowWith("the task's window", TaskEditorPanel.class, detail -> detail.getTaskItem().getItemCode() == 500
                && detail.subjectField != null && "Quote for Dan".equals(detail.subjectField.getText()));
        // the host's mail handler handles the mail item of a ticket without a task
        openTicket(1001);
        // 1001 has no task, so its mail is shown instead.
        awaitWindowWith("the message window", JTextArea.class, text -> text.getText().contains("Carol <carol@example.com>")
                && text.getText().contains("Printer") && text.getText().contains("My printer is broken"));
    }

    /** J11: the view and the checked mailboxes are stored and come back when the module starts again. */
    @Test
    public void viewAndMailboxesRestoredOnNextStart() throws Exception {
        click("ShowAction4");
        click("ShowSLAAction");
        awaitTickets(1004);
        closeModule();
        openModule();
        awaitTickets(1004);
        assertEquals(3, module.getViewType());
        assertEquals(2, module.getSelectedMailboxes().length);
    }

    /** J13: a ticket link handed to the module changes the ticket on the server, and undo puts it back. */
    @Test
    public void linkingSetsTheTicketsNextActionUndoably() throws Exception {
        // handleLinks answers true when the module took the links.
        boolean taken = ((LinkHandler) module).handleLinks(new ContactLinks[] {new TicketLink(1, 1, "Check the printer")},
                frame, new String[] {"Call Carol back"}, 0);
        assertTrue(taken);
        await(() -> "subject stored", () -> "Call Carol back".equals(subjectOfTicket(1)));
        // Polled: the edit may reach the undo history after the subject is stored.
        await(() -> "edit in the undo history", () -> session.getUndoManager().canUndo());
        onEdt(() -> {
            session.getUndoManager().undo();
            return null;
        });
        await(() -> "subject restored", () -> "Check the printer".equals(subjectOfTicket(1)));
    }

    // ---------------------------------------------------------------- helpers

    private String subjectOfTicket(int id) {
        RemoteProcedureInterface query = session.getGlobalPool().getSqlQuery("SELECT Subject FROM Ticket WHERE Id = ?");
        query.setParamValue(0, id);
        query.executeQuery(true);
        // null when no ticket has that id.
        String subject = query.moveNext() ? query.getString(0) : null;
        query.close();
        return subject;
    }

    /** Selects the ticket's row and presses the toolbar's Open button. */
    private void openTicket(int number) throws Exception {
        onEdt(() -> {
            card.ticketTable.getTree().setSelectionPath(pathOf(number));
            // Open is enabled only with a ticket selected.
            assertTrue("Open is enabled for a selected ticket", openButton.isEnabled());
            openButton.doClick();
            return null;
        });
    }

    /** Waits until a shown window holds a component of the type that is the one wanted. */
    private <T extends Component> void awaitWindowWith(String what, Class<T> type, Predicate<T> wanted) throws Exception {
        await(() -> what, () -> {
            for (Window w : Window.getWindows()) {
                // Only visible windows are searched; find gives null when a window has no such
                // component.
                T component = w.isVisible() ? find(w, type) : null;
                if (component != null && wanted.test(component))
                    return true;
            }
            return false;
        });
    }

    /** Waits until the status line says that many records were found. */
    private void awaitRecordCount(int count) throws Exception {
        await(() -> count + " records, seen " + card.statusLabel.getText(),
                () -> card.statusLabel.getText().startsWith(count + " "));
    }

    /** A ticket received now in the support queue, as the server's mail side files it. */
    private void fileTicket(int number) throws Exception {
        fileTicket(number, 0, LocalDateTime.now());
    }

    /** A claimed ticket of that status received at that time in the support queue. */
    private void fileTicket(int number, int status, LocalDateTime received) throws Exception {
        // Filed for company 1, queue support, owner user 1 and priority 1, with received and
        // opened both at the given time.
        server.update("INSERT INTO Ticket (CompanyCode, Number, Status, Sender, Queue, OwnerUser, Priority, ReceivedDate,"
                + " OpenedDate) VALUES (1, ?, ?, 'Gus <gus@example.com>', 'support', 1, 1, ?, ?)", number, status, received, received);
    }

    private void advancedSearch(int days, String number) throws Exception {
        onEdt(() -> {
            // Clicked only when off, so a second call does not close the panel.
            if (!searchToggle.isSelected())
                searchToggle.doClick();
            module.fromDatePicker.setDate(daysAgo(days));
            // Tomorrow as the end, so tickets received today fall inside the range.
            module.toDatePicker.setDate(daysAgo(-1));
            module.ticketNumberField.setText(number);
            return null;
        });
        click("FindAction");
    }

    private void quickFind(String text) throws Exception {
        onEdt(() -> {
            JTextField field = find(module.quickFindBar, JTextField.class);
            field.setText(text);
            field.postActionEvent();
            return null;
        });
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Moves back whole days and keeps the current time of day.
        c.add(Calendar.DATE, -days);
        return c;
    }

    /** Clicks the module's button (or the search button) that fires command. */
    private void click(String command) throws Exception {
        onEdt(() -> {
            AbstractButton button = findButton(module, command);
            assertNotNull("button " + command, button);
            button.doClick();
            return null;
        });
    }

    /** The ticket rows of the table (under their groups), as the path to each. */
    private List<TreePath> ticketPaths() {
        List<TreePath> paths = new ArrayList<>();
        collect(new TreePath(card.treeModel.getRoot()), paths);
        return paths;
    }

    private void collect(TreePath path, List<TreePath> out) {
        Object node = path.getLastPathComponent();
        // Booking nodes are the ticket rows; everything else is a group to descend into.
        if (node instanceof Booking) {
            out.add(path);
            return;
        }
        for (int i = 0; i < card.treeModel.getChildCount(node); i++)
            collect(path.pathByAddingChild(card.treeModel.getChild(node, i)), out);
    }

    private TreePath pathOf(int number) {
        for (TreePath p : ticketPaths()) {
            // groupCode carries the ticket number.
            if (((Booking) p.getLastPathComponent()).groupCode == number)
                return p;
        }
        throw new AssertionError("no row of ticket " + number);
    }

    private Set<Integer> shownNumbers() {
        // A TreeSet sorts the numbers and folds a ticket listed twice into one.
        Set<Integer> numbers = new TreeSet<>();
        for (TreePath p : ticketPaths())
            numbers.add(((Booking) p.getLastPathComponent()).groupCode);
        return numbers;
    }

    /** Waits until the table lists exactly the tickets with these numbers. */
    private void awaitTickets(Integer... numbers) throws Exception {
        Set<Integer> expected = new TreeSet<>(Arrays.asList(numbers));
        // Holds the last numbers seen, so a timeout names them.
        AtomicReference<Set<Integer>> seen = new AtomicReference<>();
        await(() -> "tickets " + expected + ", seen " + seen.get(), () -> {
            seen.set(shownNumbers());
            return expected.equals(seen.get());
        });
    }

    private void awaitSummaryQueues(String... queues) throws Exception {
        List<String> expected = Arrays.asList(queues);
        await(() -> "summary queues " + expected, () -> {
            List<String> names = new ArrayList<>();
            for (int r = 0; r < card.summaryModel.getRowCount(); r++)
                names.add((String) card.summaryModel.getValueAt(r, 0));
            names.sort(null);
            return expected.equals(names);
        });
    }

    private void awaitSummary(String queue, Object... values) throws Exception {
        AtomicReference<List<Object>> seen = new AtomicReference<>();
        await(() -> "summary of " + queue + " " + Arrays.asList(values) + ", seen " + seen.get(), () -> {
            for (int r = 0; r < card.summaryModel.getRowCount(); r++) {
                if (queue.equals(card.summaryModel.getValueAt(r, 0))) {
                    List<Object> row = new ArrayList<>();
                    // Columns 1 up to the number of values given are compared.
                    for (int c = 1; c <= values.length; c++)
                        row.add(card.summaryModel.getValueAt(r, c));
                    seen.set(row);
                    return Arrays.asList(values).equals(row);
                }
            }
            return false;
        });
        assertEquals(Arrays.asList(values), seen.get());
    }

}
