package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.task.print.TaskDetailPrintPanel;
import app.task.print.TaskPrintPanel;
import app.task.print.TaskTablePrintPanel;
import app.task.print.TicketPrintPanel;
import app.task.print.TicketTablePrintPanel;
import app.tasks.Task;

import com.klg.jclass.page.JCDocument;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.example.HostExample;
import com.uvc.gui.UserComboBox;
import com.uvc.printing.PrintDialog;
import com.uvc.printing.PrintPanelInterface;
import com.uvc.server.LocalServer;
import com.uvc.services.UserPreferenceData;
import com.uvc.utils.LocaleUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pool.client.JavaGlobalPool;

/**
 * The print jobs of the task and ticket modules, on the server replacement with the users, shares and
 * tickets of src/test/resources/printjobs/print-data.sql.
 */
public class PrintJobsTest {

    private static int databases;

    private LocalServer server;
    private HostExample host;
    private JavaGlobalPool pool;

    @Before
    public void startServer() throws Exception {
        String script = new File(getClass().getResource("/printjobs/print-data.sql").toURI()).getPath();
        // Each test gets a fresh in-memory database, kept alive by DB_CLOSE_DELAY=-1 while no
        // connection is open.
        server = LocalServer.open("jdbc:h2:mem:printjobs" + (++databases) + ";DB_CLOSE_DELAY=-1", "user", 1, script);
        // store saves tasks through this pool before the host starts.
        pool = new JavaGlobalPool(server);
    }

    @After
    public void stopHost() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof PrintDialog)
                    w.dispose();
            return null;
        });
        // host stays null when a test fails before starting it. exit is skipped once the server is
        // closed.
        if (host != null && !server.isClosed())
            onEdt(() -> host.exit());
    }

    /** J21, J15: Print in the task module lays out one table per owner with the tasks' subject, dates, priority and status. */
    @Test
    public void taskListPrintHasATablePerOwner() throws Exception {
        store(1, "Write the report", 0, 3, 2, null);
        // Status 1 marks this task completed, and the Active range leaves it out below.
        store(1, "Pay the invoice", 1, -1, 1, null);
        store(2, "Order new chairs", 0, 5, 1, null);
        startTasks();
        TaskPrintPanel panel = openPrintDialog(TaskPrintPanel.class);
        // The date format comes from LocaleUtils, so the expected text follows the locale the
        // panel prints in.
        DateFormat f = LocaleUtils.getDateFormat(DateFormat.MEDIUM);
        // The untitled first column holds each task's icon, which prints as "[image]". Priority 2
        // prints as High and 1 as Normal.
        String head = " | Subject | Start Date | Due Date | Priority | Status\n";
        // the Active range leaves the completed task out
        assertEquals("\nAnn User\n" + head + "[image] | Write the report | " + f.format(day(-7)) + " | " + f.format(day(3)) + " | High | Active\n"
                + "\nBob Smith\n" + head + "[image] | Order new chairs | " + f.format(day(-7)) + " | " + f.format(day(5)) + " | Normal | Active\n",
                "\n" + preview(panel).trim() + "\n");
    }

    /** J21, J16: the details print lays out a page per task with its subject, dates and notes, and a second preview the same pages. */
    @Test
    public void taskDetailPrintHasAPagePerTaskWithItsNotes() throws Exception {
        store(1, "Write the report", 0, 3, 2, "Use the figures of May");
        store(2, "Order new chairs", 0, 5, 1, "Six of them, in blue");
        startTasks();
        TaskDetailPrintPanel panel = openPrintDialog(TaskDetailPrintPanel.class);
        // The details print due dates with the full date and medium time.
        DateFormat f = LocaleUtils.getDateTimeFormat(DateFormat.FULL, DateFormat.MEDIUM);
        // The second pass checks that preparing the pages again gives the same two pages, not
        // four.
        for (int preview = 1; preview <= 2; preview++) {
            Pageable pages = onEdt(() -> {
                assertTrue(panel.doOk(false));
                // A null job is what Preview passes.
                return panel.preparePages(null, new PageFormat(), 1);
            });
            assertEquals("pages of preview " + preview, 2, (int) onEdt(pages::getNumberOfPages));
            // each page starts with its task's subject (so the sorted pages are chairs, then report)
            List<String> texts = onEdt(() -> new ArrayList<>(new TreeSet<>(Arrays.asList(panel.getPagePrintable(0).toString().trim(),
                    panel.getPagePrintable(2).toString().trim()))));
            assertTrue(texts.get(0), texts.get(0).startsWith("Order new chairs\n") && texts.get(0).contains(f.format(day(5)))
                    && texts.get(0).endsWith("Six of them, in blue"));
            assertTrue(texts.get(1), texts.get(1).startsWith("Write the report\n") && texts.get(1).contains(f.format(day(3)))
                    && texts.get(1).endsWith("Use the figures of May"));
            // The task pages are read at 0 and 2, and nothing follows at 4.
            assertEquals(null, onEdt(() -> panel.getPagePrintable(4)));
        }
    }

    /** J21, J17: the table print (a GOLD1 job) lays out the task table as it is on screen, in the preview too. */
    @Test
    public void taskTablePrintLaysOutTheTableAsShown() throws Exception {
        store(1, "Write the report", 0, 3, 2, null);
        startTasks();
        // The table print lays out the table as shown, so it must wait for the row to appear.
        poll(() -> "task row", () -> onEdt(() -> host.tasks.eventForwarder.getTaskTable().getRowCount() > 0));
        TaskTablePrintPanel panel = openPrintDialog(TaskTablePrintPanel.class);
        String text = preview(panel);
        assertTrue(text, text.contains(" | Write the report | "));
    }

    /** J21: printing one item (editor, dashboard) lays out that task only, in the list and in the details. */
    @Test
    public void itemPrintLaysOutTheOneTask() throws Exception {
        store(1, "Write the report", 0, 3, 2, "Use the figures of May");
        store(1, "Call the plumber", 0, -3, 0, "About the sink");
        startTasks();
        // Task codes are assigned on save, so the code is read back from the database.
        int code = ((Number) server.query("SELECT Code FROM Task WHERE Subject = ?", "Call the plumber").get(0)[0]).intValue();
        PrintDialog dialog = onEdt(() -> new PrintDialog(host.frame,
                host.tasks.getItemPrintingPreferencePanels(new ModuleItemData[] {new ModuleItemData(1, 1, 0, code, 2)})));
        String list = preview(find(dialog.getContentPane(), TaskPrintPanel.class));
        assertTrue(list, list.contains(" | Call the plumber | ") && !list.contains("Write the report"));
        TaskDetailPrintPanel details = onEdt(() -> find(dialog.getContentPane(), TaskDetailPrintPanel.class));
        // The one item gives one detail page.
        assertEquals(1, (int) onEdt(() -> details.preparePages(null, new PageFormat(), 1).getNumberOfPages()));
        String page = onEdt(() -> details.getPagePrintable(0).toString().trim());
        assertTrue(page, page.startsWith("Call the plumber\n") && page.endsWith("About the sink"));
    }

    /** J9: the SLA report of all tickets has per queue the new, open, escalated, redirected, closed and outstanding counts. */
    @Test
    public void ticketReportCountsTicketsPerQueue() throws Exception {
        host = HostExample.start(server);
        onEdt(() -> {
            host.tabs.setSelectedComponent(host.tickets.getPanel());
            return null;
        });
        // Two print panels show that the ticket users are loaded.
        poll(() -> "ticket users", () -> onEdt(() -> host.tickets.getPrintingPreferencePanels().length == 2));
        TicketPrintPanel panel = onEdt(() -> {
            PrintDialog dialog = new PrintDialog(host.frame, host.tickets.getPrintingPreferencePanels());
            TicketPrintPanel p = find(dialog.getContentPane(), TicketPrintPanel.class);
            // the second range button: All Tickets
            List<JRadioButton> radios = new ArrayList<>();
            collect(p, JRadioButton.class, radios);
            radios.get(1).doClick();
            return p;
        });
        String text = preview(panel);
        assertTrue(text, text.contains("\nsales | 2 | 2 | 0 | 1 | 0 | 0% | 100% | 2\n"));
        assertTrue(text, text.contains("\nsupport | 3 | 2 | 1 | 0 | 1 | 0% | 100% | 1\n"));
        // an owner without tickets: the summary table once, with no rows
        onEdt(() -> {
            List<JComboBox> combos = new ArrayList<>();
            collect(panel, JComboBox.class, combos);
            // The first user in the owner combo has no tickets.
            for (JComboBox c : combos)
                if (c.getItemCount() > 1 && c.getItemAt(1) instanceof UserInfoData)
                    c.setSelectedIndex(1);
            return null;
        });
        text = preview(panel);
        // With limit -1, split keeps trailing parts, so one header gives 2 parts and a count of 1.
        assertEquals(text, 1, text.split("Email Queue \\| New Tickets", -1).length - 1);
        // The report ends with the header's last column and no rows after it.
        assertTrue(text, text.trim().endsWith("Outstanding Tickets"));
    }

    /** J9: the ticket table print (a GOLD1 job) lays out the tickets as the module lists them, in the table's column order. */
    @Test
    public void ticketTablePrintLaysOutTheListedTickets() throws Exception {
        host = HostExample.start(server);
        onEdt(() -> {
            host.tabs.setSelectedComponent(host.tickets.getPanel());
            return null;
        });
        // the user checks both mailboxes and shows the (open) tickets of any SLA
        TicketTreeView tree = onEdt(() -> find(host.tickets, TicketTreeView.class));
        poll(() -> "mailboxes", () -> onEdt(() -> tree.getRootNode().getChildCount() == 2));
        for (int i = 0; i < 2; i++) {
            // The number of mailboxes already checked is the row clicked next: row 0, then row 1.
            Rectangle box = onEdt(() -> tree.getRowBounds(host.tickets.getSelectedMailboxes().length));
            onEdt(() -> {
                // The press lands 3 px into the row, on its check box, at half its height.
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        box.x + 3, box.y + box.height / 2, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            int checked = i + 1;
            poll(() -> "mailbox checked", () -> onEdt(() -> host.tickets.getSelectedMailboxes().length == checked));
        }
        JTable table = onEdt(() -> {
            findButton(host.tickets, "ShowSLAAction").doClick();
            ((UserPreferenceData) host.session.getUserPreferenceData()).setSubscribed("GOLD1", true);
            return find(host.tickets, TicketPanel2.class).ticketTable;
        });
        poll(() -> "ticket rows", () -> onEdt(() -> table.getRowCount() == 5));
        // the ticket module's Print is the toolbar's last
        AbstractButton print = onEdt(() -> {
            AbstractButton last = null;
            // The first component of the content pane holds the toolbar. The last PrintAction
            // button is kept, which is the ticket module's.
            for (Component c : ((Container) host.frame.getContentPane().getComponent(0)).getComponents())
                if (c instanceof AbstractButton && "PrintAction".equals(((AbstractButton) c).getActionCommand()))
                    last = (AbstractButton) c;
            return last;
        });
        // Duration and SLA Status (the last two columns) follow the clock and are left out
        String text = preview(openPrintDialog(print, TicketTablePrintPanel.class)).replaceAll("(?m) \\| [^|\n]* \\| [^|\n]*$", "");
        String day = LocaleUtils.getDateFormat(DateFormat.MEDIUM).format(day(0));
        assertEquals("From | Rating | Owner Name | Request Type | Request Sub Type | Ticket # | Status | Received\n"
                + "Today |  |  |  |  |  |  | \n"
                + "Carol <carol@example.com> | 1 | Ann User |  |  | 1001 | Active | " + day + "\n"
                + "Carol <carol@example.com> | 1 | Ann User |  |  | 1002 | Active | " + day + "\n"
                + "Dan <dan@example.com> | 2 | Ann User |  |  | 2001 | Active | " + day + "\n"
                + "Erin <erin@example.com> | 2 | Ann User |  |  | 2002 | Active | " + day + "\n", text);
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the host; with the subscription, both owners' task folders are shown (the user's earlier choice). */
    private void startTasks() throws Exception {
        host = HostExample.start(server);
        // the module's first load of its users ends with filling the user list
        JComboBox users = onEdt(() -> find(find(host.frame.getRootPane(), UserComboBox.class), JComboBox.class));
        // Waiting for the user list lets the first load finish before subscribe rebuilds the
        // users.
        poll(() -> "task users", () -> onEdt(() -> users.getItemCount() > 0));
        subscribe();
    }

    /** Shared tasks of others need the subscription: the test grants it and the module reads its users and folders again, as at start. */
    private void subscribe() throws Exception {
        onEdt(() -> {
            ((UserPreferenceData) host.session.getUserPreferenceData()).setSubscribed("GOLD1", true);
            // This selects the task folders of users 1 and 2, so both owners' tasks are listed.
            host.tasks.preferences.setProperty("SelectedTaskFoldersV2", "1,TASK,0;2,TASK,0");
            host.tasks.buildUserList();
            host.tasks.rebuildTree();
            return null;
        });
    }

    /** Fires Print in the task module and finds the layout panel of that type in the print dialog it opens. */
    private <T extends Component> T openPrintDialog(Class<T> type) throws Exception {
        return openPrintDialog(findButton(host.frame.getRootPane(), "PrintAction"), type);
    }

    /** Fires that Print button and finds the layout panel of that type in the print dialog it opens. */
    private <T extends Component> T openPrintDialog(AbstractButton print, Class<T> type) throws Exception {
        // The print dialog is modal, so the click runs later, and this thread polls for the
        // dialog.
        SwingUtilities.invokeLater(print::doClick);
        AtomicReference<T> found = new AtomicReference<>();
        poll(() -> "print dialog", () -> onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof PrintDialog && w.isShowing())
                    found.set(find((Container) w, type));
            return found.get() != null;
        }));
        return found.get();
    }

    /** What the dialog's Preview does: doOk(false), then the pages for no job; the laid-out text. */
    private static String preview(Object panel) throws Exception {
        return onEdt(() -> {
            PrintPanelInterface p = (PrintPanelInterface) panel;
            assertTrue("preview accepted", p.doOk(false));
            Pageable pages = p.preparePages(null, new PageFormat(), 1);
            // At least one page is required, even when the report has no rows.
            assertTrue("at least one page", pages.getNumberOfPages() > 0);
            // The pages are a JCDocument, and its toString gives the laid-out text.
            return ((JCDocument) pages).toString();
        });
    }

    /** Stores a task of the user through TaskQuery.saveTask: status 0 open, 1 completed; due in days; priority 0-2. */
    private void store(int user, String subject, int status, int dueInDays, int priority, String notes) {
        Task task = new Task(null);
        task.data.userCode = user;
        task.data.lastModifiedUserCode = user;
        task.data.subject = subject;
        task.data.status = status;
        task.data.priority = priority;
        task.data.notes = notes;
        // The start date is always 7 days back, which the expected dates rely on.
        task.data.startDate = day(-7);
        task.data.dueDate = day(dueInDays);
        // saveTask must report success, or later counts would be wrong.
        assertTrue("stored " + subject, TaskQuery.saveTask(pool, task, true, user, true));
    }


    /**
     * Depth-first in component order, so list indexes follow the layout: radios.get(1) is the
     * second range button.
     */
    private static <T> void collect(Container root, Class<T> type, List<T> found) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                collect((Container) c, type, found);
        }
    }


}
