/*
 * Tests the export wizard end to end against a fresh in-memory H2 database per test, holding the
 * two tasks that startHost stores, by driving the host's Swing window as a user would. A test
 * opens the wizard from the menu, picks a format on page 0 and a file name on page 1, then reads
 * the written file back and compares it with the stored tasks. The Swing work goes through onEdt,
 * while await polls until a window or message appears. Buttons that raise a modal message are
 * pressed through pressLater, with dismissMessage answering the message afterwards.
 */
package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.tasks.Task;

import com.uvc.example.HostExample;
import com.uvc.server.LocalServer;
import com.uvc.services.UserPreferenceData;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import common.schedule.RecurrenceRule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import pool.client.JavaGlobalPool;

/**
 * J18-J20: the task module's Export wizard (Task menu, "Export") writes the signed-in user's tasks
 * to .ics, .csv or .xml through TaskExporter; the iCal text is read back with readIcsEvent and
 * ICalComponent.parse / parseRecurrence. Two tasks are stored through TaskQuery.saveTask: "Plan the
 * budget" (active, short term) and "Water the plants" (completed, long term, every 2 weeks on
 * Monday and Wednesday until a set day).
 */
public class ExportTest {

    /**
     * The bundle that gives the wizard's button texts and messages, so button lookups and message
     * checks follow the current locale.
     */
    private static final String MAIN = "Resources/MainPackage/LocaleInfo";
    /**
     * Bumped before each test and put into the H2 URL, so each test gets its own database;
     * DB_CLOSE_DELAY=-1 keeps it alive when connections close.
     */
    private static int databases;

    /**
     * A fresh directory per test for the exported files, removed afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private LocalServer server;
    private HostExample host;
    /**
     * Kept so assertSame can compare each stored task with the event read back from the file.
     */
    private Task plain, repeating;

    @Before
    public void startHost() throws Exception {
        server = LocalServer.open("jdbc:h2:mem:export" + (++databases) + ";DB_CLOSE_DELAY=-1", "user", 1, null);
        JavaGlobalPool pool = new JavaGlobalPool(server);
        // Two days ago at 09:00 to three days ahead at 17:00, status 0, type 0, no recurrence.
        plain = store(pool, "Plan the budget", 0, 0, day(-2, 9), day(3, 17), null);
        RecurrenceRule weekly = new RecurrenceRule();
        weekly.type = 1;
        weekly.interval = 2;
        // The mask is 2 | 8 = 10, the value the CSV and XML checks expect as DayOfWeekMask.
        weekly.dayOfWeek = 2 | 8;
        weekly.hasEndDate = true;
        weekly.endDate = day(60, 0);
        // Status 1 appears as "Completed" in the CSV; start and due are yesterday from 08:00 to
        // 10:00.
        repeating = store(pool, "Water the plants", 1, 1, day(-1, 8), day(-1, 10), weekly);
        // The host starts only after both tasks are in the store.
        host = HostExample.start(server);
    }

    @After
    public void stopHost() throws Exception {
        onEdt(() -> host.exit());
    }

    /**
     * ICS: the tasks come back from the file with subject, dates, status and recurrence rule; a
     * third task without a due date, listed after one with a due date, gets none; notes of two
     * lines come back whole.
     */
    @Test
    public void icsExportReadsBack() throws Exception {
        // Stored after the host has started; the export still lists it third, after the two tasks
        // from startHost.
        Task undated = store(new JavaGlobalPool(server), "Read the mail", 0, 0, day(0, 9), null, null);
        server.update("UPDATE Task SET Notes = ? WHERE Code = ?", "Rent\nFood", plain.data.code);
        JDialog wizard = openWizard();
        // Format index 0 (ICS) is already selected, so only Next is pressed before the file page.
        press(wizard, "Next");
        File file = finish(wizard, "tasks", ".ics");

        String text = new String(Files.readAllBytes(file.toPath()));
        // iCal lines end in CRLF; the calendar header must come first, with VERSION:2.0 on its own
        // line.
        assertTrue(text, text.startsWith("BEGIN:VCALENDAR\r\n") && text.contains("\r\nVERSION:2.0\r\n"));
        // The file ends with one extra blank CRLF line after END:VCALENDAR.
        assertTrue(text, text.endsWith("END:VEVENT\r\nEND:VCALENDAR\r\n\r\n"));
        List<ICalComponent> events = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            // readIcsEvent gives one event's text per call and null once the reader is exhausted.
            for (String event; (event = TaskExporter.readIcsEvent(in)) != null; ) {
                ICalComponent e = new ICalComponent();
                e.parse(event);
                events.add(e);
            }
        }
        assertEquals(3, events.size());
        assertSame(plain, events.get(0));
        assertSame(repeating, events.get(1));
        assertSame(undated, events.get(2));
        assertEquals("Rent\nFood", events.get(0).description);
    }

    /** J19: the iCal text of the stored repeating task, one full calendar with the given method and organizer. */
    @Test
    public void icsEventTextReadsBack() throws Exception {
        // Built on the Swing thread from the session and the task's code; the method and organizer
        // strings must come back in icalMethod and organizer.
        String text = onEdt(() -> TaskExporter.buildIcsEvents(host.session, repeating.data.code, 1, 1, "REQUEST",
                "MAILTO:user@example.com"));
        assertTrue(text, text.startsWith("BEGIN:VCALENDAR\r\n") && text.endsWith("END:VEVENT\r\nEND:VCALENDAR\r\n\r\n"));
        ICalComponent e = new ICalComponent();
        e.parse(text);
        assertEquals(Arrays.asList("REQUEST", "MAILTO:user@example.com"), Arrays.asList(e.icalMethod, e.organizer));
        assertSame(repeating, e);
    }

    /** CSV: a quoted header of the ticked fields, then one row per task in field order; XML: one task element per task. */
    @Test
    public void csvAndXmlExport() throws Exception {
        ((UserPreferenceData) host.session.getUserPreferenceData()).setSubscribed("GOLD1", true);
        // CSV needs the subscription set just above; refusals shows CSV refused without it.
        JDialog wizard = openWizard();
        chooseFormat(wizard, 1);
        JList fields = onEdt(() -> find(wizard, JList.class));
        List<String> chosen = Arrays.asList("Subject", "Status", "Type", "IsRecurring", "RecurrenceType", "DayOfWeekMask");
        // The selection is rebuilt by field name, so the test does not depend on where each field
        // sits in the list.
        onEdt(() -> {
            fields.clearSelection();
            for (int i = 0; i < fields.getModel().getSize(); i++) {
                if (chosen.contains(fields.getModel().getElementAt(i).toString()))
                    fields.getSelectionModel().addSelectionInterval(i, i);
            }
            return null;
        });
        String csv = new String(Files.readAllBytes(finish(wizard, "tasks", ".csv").toPath()));
        // The plain task is not recurring, so its last two fields are empty and unquoted; the
        // repeating one gives RecurrenceType 1 and mask 10. String.split drops the trailing empty
        // piece after the last CRLF.
        assertEquals(Arrays.asList("\"Subject\",\"Status\",\"Type\",\"IsRecurring\",\"RecurrenceType\",\"DayOfWeekMask\"",
                "\"Plan the budget\",\"Active\",\"0\",\"False\",,",
                "\"Water the plants\",\"Completed\",\"1\",\"True\",\"1\",\"10\""), Arrays.asList(csv.split("\r\n")));

        // A second wizard; finish already waited for the first one to close.
        JDialog xmlWizard = openWizard();
        chooseFormat(xmlWizard, 2);
        // Decoded as UTF-8 to match the encoding the declaration names.
        String xml = new String(Files.readAllBytes(finish(xmlWizard, "tasks", ".xml").toPath()), "UTF-8");
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <UVCTasks><task><Subject>Plan the budget</Subject>"));
        // With limit -1 no piece is dropped, so the pieces minus one count the "<task>" tags: two
        // tasks.
        assertEquals(xml, 2, xml.split("<task>", -1).length - 1);
        assertTrue(xml, xml.contains("<Subject>Water the plants</Subject>"));
        // RecurrenceType 1, Interval 2 and mask 10 from the rule; NoEndDate is False because
        // hasEndDate is true.
        assertTrue(xml, xml.contains("<IsRecurring>True</IsRecurring><RecurrenceType>1</RecurrenceType><Interval>2</Interval>"
                + "<DayOfWeekMask>10</DayOfWeekMask><NoEndDate>False</NoEndDate>"));
        assertTrue(xml, xml.endsWith("</task>\r\n</UVCTasks>"));
    }

    /**
     * XML: a task without a due date is written too, and a custom field named "2nd Cost" becomes
     * the element _2nd_Cost, so the document parses.
     */
    @Test
    public void xmlExportOfUndatedTaskAndCustomField() throws Exception {
        // An XML element name may not start with a digit or hold a space, so this field name must
        // be rewritten on export.
        server.update("INSERT INTO CustomFieldTemplate (Module, UserCode, Idx, Template) VALUES (1, 1, 0, '2nd Cost=')");
        Task undated = store(new JavaGlobalPool(server), "Read the mail", 0, 0, day(0, 9), null, null);
        server.update("UPDATE Task SET CustomFieldValues = ? WHERE Code = ?",
                "<UVCFields1.0><Field name=\"2nd Cost\">12</Field></UVCFields1.0>", undated.data.code);
        ((UserPreferenceData) host.session.getUserPreferenceData()).setSubscribed("GOLD1", true);
        JDialog wizard = openWizard();
        chooseFormat(wizard, 2);
        File file = finish(wizard, "tasks", ".xml");
        // Parsing with DOM proves the document is well-formed; item(2) is the third task, the
        // undated one stored last.
        Element task = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("task").item(2);
        assertEquals("Read the mail", task.getElementsByTagName("Subject").item(0).getTextContent());
        // A null due date writes no Due element at all, not an empty one.
        assertEquals(0, task.getElementsByTagName("Due").getLength());
        assertEquals("12", task.getElementsByTagName("_2nd_Cost").item(0).getTextContent());
    }

    /** One ICalComponent parses a file's events in turn: the second keeps no DURATION or ATTENDEE of the first. */
    @Test
    public void icsEventsParsedByOneComponent() throws Exception {
        // The first event carries DURATION and ATTENDEE, the second neither.
        BufferedReader in = new BufferedReader(new StringReader("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Call Anna\r\n"
                + "DTSTART:20261214T090000Z\r\nDURATION:PT1H\r\nATTENDEE:MAILTO:anna@example.com\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nSUMMARY:Read the mail\r\nDTSTART:20261214T090000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
        ICalComponent e = new ICalComponent();
        e.parse(TaskExporter.readIcsEvent(in));
        e.parse(TaskExporter.readIcsEvent(in));
        Calendar start = Calendar.getInstance();
        start.setTime(StringUtils.parseDateTime(e.dtStart, null));
        // With no DURATION left from the first event, start stays unchanged; a leftover PT1H would
        // move it one hour.
        e.addDurationTo(start);
        assertEquals(StringUtils.parseDateTime(e.dtStart, null), start.getTime());
        String text = e.toICalString(false, false);
        assertTrue(text, text.startsWith("BEGIN:VEVENT\r\nSUMMARY:Read the mail\r\n"));
    }

    /** An empty file name is refused with the wizard's message; CSV without the subscription writes nothing. */
    @Test
    public void refusals() throws Exception {
        JDialog wizard = openWizard();
        // CSV without the subscription, and the file name field still empty.
        chooseFormat(wizard, 1);
        // Finish raises a modal message, so the click is queued rather than awaited.
        pressLater(wizard, "Finish");
        assertEquals(LocaleUtils.getString(MAIN, "You_must_select_a_target_filename..."), dismissMessage());
        assertTrue(onEdt(wizard::isShowing));

        // The wizard appends ".csv" to the typed name "tasks", so this is where a refused export
        // would have written.
        File file = new File(dir.getRoot(), "tasks.csv");
        onEdt(() -> {
            find(wizard, JTextField.class).setText(new File(dir.getRoot(), "tasks").getPath());
            return null;
        });
        pressLater(wizard, "Finish");
        // This message comes from a different bundle than MAIN.
        assertEquals(LocaleUtils.getString("Resources/LocaleInfo", "This_feature_is_only_available_in_the_UVC_Gold_Edition."),
                dismissMessage());
        assertTrue(onEdt(wizard::isShowing));
        assertFalse(file.exists());
        // Nothing was finished, so Cancel is what closes the wizard.
        press(wizard, "Cancel");
    }

    // ---------------------------------------------------------------- helpers

    private static Task store(JavaGlobalPool pool, String subject, int status, int type, Date start, Date due,
            RecurrenceRule recurrence) {
        Task task = new Task(null);
        // User code 1 for both owner and last editor.
        task.data.userCode = task.data.lastModifiedUserCode = 1;
        task.data.subject = subject;
        task.data.status = status;
        task.data.taskType = type;
        task.data.startDate = start;
        task.data.dueDate = due;
        if (recurrence != null)
            task.recurrence = recurrence;
        // A false result from saveTask fails the test, naming the subject.
        assertTrue("stored " + subject, TaskQuery.saveTask(pool, task, true, 1, true));
        return task;
    }

    /**
     * Today's date moved by days, at hour:00:00.000; day(-2, 9) is two days ago at 09:00.
     */
    private static Date day(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // iCal times carry no milliseconds, so zeroing them lets the parsed dates equal the stored
        // ones in assertEquals.
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /**
     * Compares a stored task with a parsed event: subject, start, due, status, and the recurrence
     * fields that parseRecurrence writes into a new rule.
     */
    private static void assertSame(Task task, ICalComponent e) {
        assertEquals(task.data.subject, e.summary);
        assertEquals(task.data.startDate, StringUtils.parseDateTime(e.dtStart, null));
        assertEquals(task.data.dueDate, StringUtils.parseDateTime(e.due, null));
        assertEquals(task.data.status, e.getStatusIndex());
        RecurrenceRule r = new RecurrenceRule();
        e.parseRecurrence(r);
        RecurrenceRule want = task.recurrence;
        assertEquals(Arrays.asList(want.type, want.interval, want.dayOfWeek, want.hasEndDate, want.endDate),
                Arrays.asList(r.type, r.interval, r.dayOfWeek, r.hasEndDate, r.endDate));
    }

    /** Fires Task > Export as the user would and waits for the wizard. */
    private JDialog openWizard() throws Exception {
        // Found by action command rather than by text; the text is checked separately against the
        // localized "Export".
        JMenuItem item = onEdt(() -> menuItem(host.frame.getJMenuBar(), "ExportAction"));
        assertNotNull("Task menu item Export", item);
        assertEquals(LocaleUtils.getString(MAIN, "Export"), item.getText());
        // Queued because the wizard is a dialog that may be modal, which would keep a click
        // awaited through onEdt from returning.
        SwingUtilities.invokeLater(item::doClick);
        return await("the export wizard", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ExportWizard && w.isShowing())
                    return (JDialog) w;
            }
            return null;
        });
    }

    /**
     * Looks only at each top-level menu's direct items and skips submenus (a JMenu is itself a
     * JMenuItem); returns null when no item matches.
     */
    private static JMenuItem menuItem(JMenuBar bar, String command) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (Component c : bar.getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && !(c instanceof JMenu) && command.equals(((JMenuItem) c).getActionCommand()))
                    return (JMenuItem) c;
            }
        }
        return null;
    }

    /** Picks the format on page 0 (0 ICS, 1 CSV, 2 XML) and goes on to page 1. */
    private static void chooseFormat(JDialog wizard, int format) throws Exception {
        onEdt(() -> {
            // The combo box on page 0 selects the format by index.
            find(wizard, JComboBox.class).setSelectedIndex(format);
            return null;
        });
        press(wizard, "Next");
    }

    /** Types the file name on page 1, presses Finish and closes the completion message; the written file. */
    private File finish(JDialog wizard, String name, String extension) throws Exception {
        onEdt(() -> {
            // The path has no extension; the File returned below adds it.
            find(wizard, JTextField.class).setText(new File(dir.getRoot(), name).getPath());
            return null;
        });
        pressLater(wizard, "Finish");
        // Any message other than the completion one fails here, before the wait for the wizard to
        // close.
        assertEquals(LocaleUtils.getString(MAIN, "Export_completed..."), dismissMessage());
        // The wizard itself is the non-null value that ends the wait.
        await("the wizard closed", () -> wizard.isShowing() ? null : wizard);
        return new File(dir.getRoot(), name + extension);
    }

    private static void press(JDialog wizard, String key) throws Exception {
        onEdt(() -> {
            // Runs the click and its handler on the Swing thread; only for buttons whose handler
            // opens no modal message.
            button(wizard, key).doClick();
            return null;
        });
    }

    /** Presses a button whose handler may open a modal message. */
    private static void pressLater(JDialog wizard, String key) throws Exception {
        AbstractButton b = onEdt(() -> button(wizard, key));
        // The caller regains control at once, so it can go on to dismissMessage while the modal
        // message is open.
        SwingUtilities.invokeLater(b::doClick);
    }

    private static AbstractButton button(Container root, String key) {
        // Matches the localized text exactly and returns the first button in findAll's order.
        String text = LocaleUtils.getString(MAIN, key);
        for (AbstractButton b : findAll(root, AbstractButton.class)) {
            if (text.equals(b.getText()))
                return b;
        }
        throw new AssertionError("no button " + text);
    }

    /** Waits for a message dialog, presses its OK button and returns its text. */
    private static String dismissMessage() throws Exception {
        JOptionPane pane = await("a message", () -> {
            for (Window w : Window.getWindows()) {
                // Takes the first showing dialog that contains a JOptionPane.
                if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class) != null)
                    return find((JDialog) w, JOptionPane.class);
            }
            return null;
        });
        return onEdt(() -> {
            // Clicks the pane's first button, which is OK for a plain message.
            find(pane, AbstractButton.class).doClick();
            // String.valueOf also copes with a message that is not a String.
            return String.valueOf(pane.getMessage());
        });
    }

    /** Polls on the Swing thread until value gives non-null, at most 20 s. */
    private static <T> T await(String what, Callable<T> value) throws Exception {
        // A 20000 ms deadline, polled every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T t = onEdt(value);
            if (t != null)
                return t;
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached; it is there only because the method
        // must return a value.
        fail("timed out waiting for " + what);
        return null;
    }

}
