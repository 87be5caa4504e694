package app.task;

import static app.task.SwingTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.tasks.Task;

import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.example.HostExample;
import com.uvc.gui.UserComboBox;
import com.uvc.gui.tree.CheckTreeNode;
import com.uvc.server.LocalServer;
import com.uvc.services.UserPreferenceData;
import com.uvc.ui.tree.FolderNode;
import com.uvc.widgets.SizedComboBox;

import common.SaveSearchDialog;
import common.SearchViewPanel;
import controls.buttons.DismissButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pool.client.JavaGlobalPool;

/**
 * The task list of the task module as the host example runs it, on the server replacement. The
 * signed-in user (1) has three tasks, stored through TaskQuery.saveTask: "Write the report"
 * (active, due in 3 days, high priority, notes "Check the quarterly numbers first"), "Pay the
 * invoice" (completed, normal) and "Call the plumber" (open, 3 days overdue, low). Bob (2), who shares his tasks with the user
 * (src/test/resources/tasks/task-users.sql), has "Order new chairs".
 */
public class TaskListTest {

    /**
     * Counts databases opened in this JVM, so each test gets its own in-memory database name. With
     * DB_CLOSE_DELAY=-1 an H2 memory database lives until the JVM ends, so a reused name would
     * still hold the tasks an earlier test stored.
     */
    private static int databases;

    private static final String ACTIVE = "Write the report", DONE = "Pay the invoice", OVERDUE = "Call the plumber",
            BOBS = "Order new chairs";

    private String url;
    private LocalServer server;
    private HostExample host;

    @Before
    public void startHost() throws Exception {
        String script = new File(getClass().getResource("/tasks/task-users.sql").toURI()).getPath();
        // Kept in a field because viewStateIsRestoredAtNextStart reopens this same database after
        // the host exits.
        url = "jdbc:h2:mem:tasklist" + (++databases) + ";DB_CLOSE_DELAY=-1";
        server = LocalServer.open(url, "user", 1, script);
        JavaGlobalPool pool = new JavaGlobalPool(server);
        // Stored before the host starts, so the module's first load already sees all four tasks.
        // Due days 3, -1, -3 and 5 are counted from today, and priorities run 0 low to 2 high.
        store(pool, 1, ACTIVE, "Check the quarterly numbers first", 0, 3, 2);
        store(pool, 1, DONE, null, 1, -1, 1);
        store(pool, 1, OVERDUE, null, 0, -3, 0);
        store(pool, 2, BOBS, null, 0, 5, 1);
        // Started last; a host started before the tasks were stored would list nothing until a
        // refresh.
        host = HostExample.start(server);
    }

    @After
    public void stopHost() throws Exception {
        // A test that exits the host itself leaves a new host running. The exit here runs only
        // while the server is still open.
        if (host != null && !server.isClosed()) {
            onEdt(() -> host.exit());
        }
    }

    /** J1-J5: the module starts with the user's own task folder ticked; each view filter shows its tasks. */
    @Test
    public void eachViewFilterShowsItsTasks() throws Exception {
        // The first view lists only the two tasks that are not completed, and none of user 2's,
        // since only the user's own folder is ticked.
        awaitRows(ACTIVE, OVERDUE);
        click("ShowAction2");
        awaitRows(ACTIVE, DONE, OVERDUE);
        click("ShowAction6");
        awaitRows(DONE);
        click("ShowAction5");
        awaitRows(OVERDUE);
        click("ShowAction4");
        awaitRows(ACTIVE);
        click("ShowAction3");
        awaitRows(ACTIVE, OVERDUE);
        click("ShowAction");
        awaitRows(ACTIVE, OVERDUE);
    }

    /**
     * J7: grouping by priority gives one group per priority, in ascending order, and the sort order
     * turns them round; the View menu's Headers submenu lists the shown columns.
     */
    @Test
    public void groupByPriorityGivesOrderedGroups() throws Exception {
        click("ShowAction2");
        awaitRows(ACTIVE, DONE, OVERDUE);
        click("GroupByAction7");
        // Groups follow the stored priority 0, 1, 2, i.e. Low, Normal, High; each group holds the
        // one task of that priority.
        awaitGroups("Low: " + OVERDUE, "Normal: " + DONE, "High: " + ACTIVE);
        click("GroupBySortDescendingAction");
        awaitGroups("High: " + ACTIVE, "Normal: " + DONE, "Low: " + OVERDUE);

        // View > Headers offers the table's columns, the shown ones ticked.
        List<String> headers = onEdt(() -> {
            // JMenu items sit in its popup rather than among its children, which is why
            // findComponent is used here.
            javax.swing.JMenu menu = (javax.swing.JMenu) findComponent(host.frame.getJMenuBar(), "HeadersAction");
            // Selecting the menu fires its MenuListeners as opening it would. The items are read
            // only after that, and the menu is deselected again so the frame is left as found.
            menu.setSelected(true);
            List<String> ticked = new ArrayList<>();
            for (Component item : menu.getMenuComponents()) {
                // Every item of Headers is taken to be a JCheckBoxMenuItem; any other item would
                // throw ClassCastException here.
                if (((javax.swing.JCheckBoxMenuItem) item).isSelected())
                    ticked.add(((javax.swing.JCheckBoxMenuItem) item).getText());
            }
            menu.setSelected(false);
            return ticked;
        });
        // One ticked item per shown column. For example, 5 table columns need exactly 5 ticked
        // items.
        assertEquals(onEdt(() -> host.tasks.eventForwarder.getTaskTable().getColumnCount()), (Integer) headers.size());
        assertTrue("Subject ticked: " + headers, headers.contains("Subject"));
    }

    /**
     * J8, J9: a quick search finds only the task whose notes hold the word; an advanced search
     * (Enter in its criteria) finds only the task whose subject holds its word, and once saved,
     * choosing the saved search brings that result back after another search; closing the search
     * bar shows the whole view again.
     */
    @Test
    public void searchFindsOnlyTheTaskAndSavedSearchBringsItBack() throws Exception {
        awaitRows(ACTIVE, OVERDUE);
        quickFind("quarterly");
        awaitRows(ACTIVE);
        // An empty quick search clears the filter, giving the whole view back.
        quickFind("");
        awaitRows(ACTIVE, OVERDUE);

        // "plumber" occurs only in a subject, not in notes, so this checks the advanced search
        // reads the subject.
        advancedSearch("plumber");
        awaitRows(OVERDUE);
        click("SaveAction");
        // Polled: the dialog may appear after the click returns, and openDialog gives null until
        // it is showing.
        SaveSearchDialog dialog = awaitValue(() -> "save dialog", () -> onEdt(() -> openDialog(SaveSearchDialog.class)));
        onEdt(() -> {
            find(dialog.getContentPane(), JTextField.class).setText("Plumbing");
            // The default button confirms the dialog, as Enter would.
            dialog.getRootPane().getDefaultButton().doClick();
            return null;
        });
        // Must be greater than 0, not just found: the saved name has to come after the combo's
        // first entry.
        await(() -> "saved search listed", () -> onEdt(() -> indexOf(savedSearchCombo(), "Plumbing") > 0));

        // A different result is listed first, so that OVERDUE coming back can only be the saved
        // search's doing.
        typeCriterion("report");
        awaitRows(ACTIVE);
        onEdt(() -> {
            savedSearchCombo().setSelectedIndex(indexOf(savedSearchCombo(), "Plumbing"));
            return null;
        });
        awaitRows(OVERDUE);
        // Toggling the bar off drops the advanced criteria and lists the whole view.
        click("FindToggleButtonAction");
        awaitRows(ACTIVE, OVERDUE);
    }

    /**
     * J2, J3: with a subscription, another user who shares his tasks is in the tree; ticking him
     * (his folders with him) adds his tasks to the list, unticking his task folder takes them out.
     */
    @Test
    public void tickingAnotherUsersFoldersShowsHisTasks() throws Exception {
        awaitRows(ACTIVE, OVERDUE);
        ((UserPreferenceData) host.session.getUserPreferenceData()).setSubscribed("GOLD1", true);
        TaskFolderTree tree = onEdt(() -> find(host.tasks.getPanel(), TaskFolderTree.class));
        onEdt(() -> {
            // The context menu is built on each call; its Refresh reloads the tree.
            AbstractButton refresh = findButton(tree.createContextMenu(), "RefreshAction");
            assertNotNull("Refresh in the folder menu", refresh);
            refresh.doClick();
            return null;
        });
        // rowOf gives null until the user's row is shown, so this polls until the tree is
        // reloaded.
        int bobsRow = awaitValue(() -> "Bob in the tree", () -> onEdt(() -> rowOf(tree, UserInfoData.class, 2)));
        // Ticking the user ticks his folders with him, which adds his task.
        tick(tree, bobsRow);
        awaitRows(ACTIVE, OVERDUE, BOBS);

        onEdt(() -> {
            // His folders are children of his row; rowOf sees only rows that are shown, so the row
            // is expanded first.
            tree.expandRow(bobsRow);
            return null;
        });
        tick(tree, awaitValue(() -> "Bob's task folder in the tree", () -> onEdt(() -> rowOf(tree, GroupFolderData.class, 2))));
        awaitRows(ACTIVE, OVERDUE);
    }

    /**
     * J2: unpaid, Bob in the user combo has no folders: choosing him takes the ticks away and the
     * list shows what the tree then holds (nothing); choosing My Tasks ticks its folders and lists
     * its tasks again.
     */
    @Test
    public void choosingAUserInTheComboListsWhatTheTreeHolds() throws Exception {
        awaitRows(ACTIVE, OVERDUE);
        // User 2 has no folders without the subscription, so the tree holds no ticked folder and
        // the list is empty.
        chooseUser(2);
        awaitRows();
        chooseUser(1);
        awaitRows(ACTIVE, OVERDUE);
        TaskFolderTree tree = onEdt(() -> find(host.tasks.getPanel(), TaskFolderTree.class));
        // Not polled: the own task folder row must already be shown, because a null row fails when
        // it is unboxed for getPathForRow.
        assertTrue("own task folder ticked", onEdt(() -> ((CheckTreeNode) tree.getPathForRow(rowOf(tree, GroupFolderData.class, 1))
                .getLastPathComponent()).isChecked()));
    }

    /** J4: the folder tree's Refresh lists a task as the server now holds it (changed by another client, no broadcast). */
    @Test
    public void folderRefreshListsTheTasksTheServerHolds() throws Exception {
        awaitRows(ACTIVE, OVERDUE);
        // Changed straight in the database, as another client would, so the list can learn of it
        // only through Refresh.
        server.update("UPDATE Task SET Subject = ?, LastModifiedDate = CURRENT_TIMESTAMP WHERE Subject = ?", "Write the summary", ACTIVE);
        onEdt(() -> {
            findButton(find(host.tasks.getPanel(), TaskFolderTree.class).createContextMenu(), "RefreshAction").doClick();
            return null;
        });
        awaitRows("Write the summary", OVERDUE);
    }

    /** J8: with the search bar closed, the x beside the quick search clears it and lists the whole view; the bar stays closed. */
    @Test
    public void dismissBesideTheQuickSearchOnlyDismisses() throws Exception {
        awaitRows(ACTIVE, OVERDUE);
        quickFind("quarterly");
        awaitRows(ACTIVE);
        onEdt(() -> {
            // The search bar stays closed here, so the button only clears the quick search.
            find(host.tasks.getPanel(), DismissButton.class).doClick();
            return null;
        });
        awaitRows(ACTIVE, OVERDUE);
        assertFalse("search bar closed", onEdt(() -> find(host.tasks.getPanel(), SearchViewPanel.class).isShowing()));
        assertEquals("", onEdt(() -> find(find(host.tasks.getPanel(), com.uvc.gui.DetailPanel.class), JTextField.class).getText()));
    }

    /** J28: the view and grouping chosen are written when the host exits and read back at the next initialize. */
    @Test
    public void viewStateIsRestoredAtNextStart() throws Exception {
        awaitRows(ACTIVE, OVERDUE);
        click("ShowAction5");
        // Grouping by priority leaves a single group, because the overdue view holds one task.
        click("GroupByAction7");
        awaitGroups("Low: " + OVERDUE);
        // Exiting writes the view and grouping; exit answers true when the host did exit.
        assertTrue("host exits", onEdt(() -> host.exit()));

        // No script this time: the database kept alive under the same url still holds the users,
        // the tasks and the state written at exit.
        server = LocalServer.open(url, "user", 1, null);
        host = HostExample.start(server);
        awaitGroups("Low: " + OVERDUE);
        assertTrue("Overdue view chosen", onEdt(() -> findButton(host.tasks.getPanel(), "ShowAction5").isSelected()));
        // GroupByAction7 is read back as group-by index 6, so the action number is one above the
        // stored index.
        assertEquals(6, (int) onEdt(() -> host.tasks.getGroupByIndex()));
    }

    // ---------------------------------------------------------------- helpers

    /** Stores a task of the user through the module's own save path: status 0 open, 1 completed; due in days; priority 0 low to 2 high. */
    private static void store(JavaGlobalPool pool, int user, String subject, String notes, int status, int dueInDays, int priority) {
        // Only data is filled; saveTask is the same path the module saves with, so the rows match
        // what the module writes.
        Task task = new Task(null);
        task.data.userCode = user;
        task.data.lastModifiedUserCode = user;
        task.data.subject = subject;
        task.data.notes = notes;
        task.data.status = status;
        task.data.priority = priority;
        // Every task starts a week before today, which is before each due date used here (the
        // earliest is 3 days ago).
        task.data.startDate = day(-7);
        task.data.dueDate = day(dueInDays);
        // A completed task also gets yesterday as completion day and 100 percent.
        if (status == 1) {
            task.data.completedDate = day(-1);
            task.data.completedPercentage = 100;
        }
        // saveTask answers false when the task is not stored; the test stops at once then, rather
        // than timing out later on missing rows.
        assertTrue("stored " + subject, TaskQuery.saveTask(pool, task, true, user, true));
    }

    /** Types text in the quick-find field of the module's toolbar and presses Enter. */
    private void quickFind(String text) throws Exception {
        onEdt(() -> {
            JTextField field = find(find(host.tasks.getPanel(), com.uvc.gui.DetailPanel.class), JTextField.class);
            field.setText(text);
            // Fires the field's action listeners, as Enter would.
            field.postActionEvent();
            return null;
        });
    }

    /** Opens the search bar (View > Search Bar), types word as the first criterion (Subject contains) and presses Enter in it. */
    private void advancedSearch(String word) throws Exception {
        onEdt(() -> {
            findButton(host.frame.getJMenuBar(), "FindToggleButtonAction").doClick();
            return null;
        });
        typeCriterion(word);
    }

    private void typeCriterion(String word) throws Exception {
        onEdt(() -> {
            SearchViewPanel criteria = find(host.tasks.getPanel(), SearchViewPanel.class);
            JTextField field = find((Container) criteria.getSearchComponent(), JTextField.class);
            field.setText(word);
            // dispatchEvent runs the key listeners at once on this Swing thread, so the search has
            // been started before onEdt returns.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER,
                    '\n'));
            return null;
        });
    }

    private SizedComboBox savedSearchCombo() {
        return find(find(host.tasks.getPanel(), SearchViewPanel.class), SizedComboBox.class);
    }

    /**
     * Compares the items' text; -1 when no item has that text.
     */
    private static int indexOf(JComboBox combo, String name) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (name.equals(String.valueOf(combo.getItemAt(i))))
                return i;
        }
        return -1;
    }

    /** The shown dialog of this type, or null. */
    private static <T extends Window> T openDialog(Class<T> type) {
        // Window.getWindows also returns hidden and disposed windows, so only a showing one
        // counts.
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        }
        return null;
    }

    /** Chooses the user in the module's user combo, as a pick from its list does. */
    private void chooseUser(int userCode) throws Exception {
        onEdt(() -> {
            JComboBox combo = find(find(host.tasks.getPanel(), UserComboBox.class), JComboBox.class);
            // Every item is taken to be a UserInfoData. setSelectedIndex fires the combo's
            // listeners as a pick from the list does; with no match nothing is changed.
            for (int i = 0; i < combo.getItemCount(); i++) {
                if (((UserInfoData) combo.getItemAt(i)).getUserCode() == userCode)
                    combo.setSelectedIndex(i);
            }
            return null;
        });
    }

    /** The row of the user (UserInfoData) or of the user's TASK folder (GroupFolderData) in the folder tree, or null while it is not shown. */
    private static Integer rowOf(TaskFolderTree tree, Class<?> type, int userCode) {
        // Only rows shown at the moment are seen; children of a collapsed node are not, and give
        // null.
        for (int row = 0; row < tree.getRowCount(); row++) {
            Object node = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
            if (node instanceof UserInfoData && type == UserInfoData.class && ((UserInfoData) node).getUserCode() == userCode)
                return row;
            // Only the TASK folder of that user matches, not his other folders.
            if (node instanceof GroupFolderData && type == GroupFolderData.class && ((GroupFolderData) node).getUserCode() == userCode
                    && ((GroupFolderData) node).getRecordType() == GroupFolderData.RecordType.TASK)
                return row;
        }
        return null;
    }

    /** Clicks the check box of the tree's row. */
    private static void tick(TaskFolderTree tree, int row) throws Exception {
        onEdt(() -> {
            // getRowBounds is null for a row that does not exist, so the row must be shown.
            Rectangle box = tree.getRowBounds(row);
            // A press 3 pixels inside the row's left edge, at half its height, lands on the check
            // box that leads the row.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, box.x + 3,
                    box.y + box.height / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** The top level of the list: "group: subject, subject" per group, in the list's order. */
    private List<String> groups() throws Exception {
        return onEdt(() -> {
            List<String> groups = new ArrayList<>();
            // Only NamedFolderNode children are groups; their text names the group, e.g. "Low:
            // Call the plumber".
            for (Object child : host.tasks.eventForwarder.treeModel.getRootNode().getChildren()) {
                if (child instanceof NamedFolderNode) {
                    List<String> subjects = new ArrayList<>();
                    collect((NamedFolderNode) child, subjects);
                    groups.add(child + ": " + String.join(", ", subjects));
                }
            }
            return groups;
        });
    }

    private void awaitGroups(String... groups) throws Exception {
        // Unlike awaitRows, order counts here, because group order is what the sort changes.
        await(() -> "groups " + Arrays.asList(groups), () -> groups().equals(Arrays.asList(groups)));
    }

    /** The subjects of the task rows in the list (not the quick-add row), in their order, groups flattened. */
    private List<String> rows() throws Exception {
        return onEdt(() -> {
            List<String> subjects = new ArrayList<>();
            collect(host.tasks.eventForwarder.treeModel.getRootNode(), subjects);
            return subjects;
        });
    }

    private static void collect(FolderNode node, List<String> subjects) {
        for (Object child : node.getChildren()) {
            if (child instanceof FolderNode)
                collect((FolderNode) child, subjects);
            else if (((TaskNode) child).item.getId() != 0)
                subjects.add(((TaskNode) child).item.subject);
        }
    }

    /**
     * Used in the failure message, whose Supplier cannot throw checked exceptions, so they are
     * wrapped.
     */
    private List<String> rowsNow() {
        try {
            return rows();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the list shows exactly these tasks (in any order). */
    private void awaitRows(String... subjects) throws Exception {
        // Both lists are sorted, so order is ignored, but a task listed twice still fails the
        // match.
        List<String> want = new ArrayList<>(Arrays.asList(subjects));
        java.util.Collections.sort(want);
        await(() -> "rows " + want + ", shown " + rowsNow(), () -> {
            List<String> have = rows();
            java.util.Collections.sort(have);
            return have.equals(want);
        });
    }

    /** Clicks the button or menu item of the window that fires command. */
    private void click(String command) throws Exception {
        onEdt(() -> {
            // The root pane holds the menu bar as well as the content, so menu items are found
            // too.
            AbstractButton button = findButton(host.frame.getRootPane(), command);
            assertNotNull("button " + command, button);
            button.doClick();
            return null;
        });
    }


    /** The button or menu (also inside menus) whose action command is command, or null. */
    private static Component findComponent(Container root, String command) {
        // A JMenu keeps its items in its popup, so getComponents would not see them.
        Component[] children = root instanceof javax.swing.JMenu ? ((javax.swing.JMenu) root).getMenuComponents()
                : root.getComponents();
        for (Component c : children) {
            if (c instanceof AbstractButton && command.equals(((AbstractButton) c).getActionCommand()))
                return c;
            if (c instanceof Container) {
                Component found = findComponent((Container) c, command);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Polls (background loads run on pool threads, their results land on the Swing thread) for up to 20 s: until the check holds. */
    private static void await(Supplier<String> what, Callable<Boolean> check) throws Exception {
        // false becomes null, so awaitValue keeps polling until the check holds.
        awaitValue(what, () -> check.call() ? Boolean.TRUE : null);
    }

    /** Polls for up to 20 s until value gives a result other than null, and returns it. */
    private static <T> T awaitValue(Supplier<String> what, Callable<T> value) throws Exception {
        // Checked every 50 ms for up to 20 s. Checks run on the test thread, so any that touch
        // Swing go through onEdt themselves.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T result = value.call();
            if (result != null)
                return result;
            Thread.sleep(50);
        }
        // fail throws, so the return below is never reached.
        fail("timed out waiting for " + what.get());
        return null;
    }

}
