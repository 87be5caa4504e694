/*
 * Edits one user's folders of one record type in a list, keeping every change local until save is
 * called. New folders enter the list with code -1, stored folders that are removed are queued in
 * deleted, and renames and moves change the folder objects and their list positions. Each edit
 * sets modified. save then deletes the queued folders and inserts or updates the rest through
 * FolderQuery, each at its list position. It warns about any failures and wraps the
 * UPDATEPREFFOLDERS refresh in the preference data's folder update; parentDialog, when set, owns
 * the prompts and the warning.
 */
package folders;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.utils.LocaleUtils;

import common.EventRegistry;
import common.db.FolderQuery;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Sets up a user's folders of one kind: a list with New, Rename, Delete, Move Up and Move Down.
 * The changes are kept until save, which stores them on the server (a deleted folder's tasks go
 * to the default folder) and tells the refresher (UPDATEPREFFOLDERS).
 */
public class TaskFolderPanel extends JPanel {

    private final int userCode;
    private final RecordType recordType;
    private final RefreshScreenInterface refresher;
    private final AbstractApplication application;
    /**
     * Its order is the order save stores, since each folder's index becomes its position here.
     */
    private final DefaultListModel listModel = new DefaultListModel();
    private final JList list = new JList(listModel);
    /**
     * Stored folders that were removed from the list and wait for deletion in save; folders never
     * stored are not queued.
     */
    private final List deleted = new ArrayList();
    private Window parentDialog;
    /**
     * Set by each edit and cleared by save, even when some folder failed.
     */
    private boolean modified = false;

    public TaskFolderPanel(int userCode, RecordType recordType, RefreshScreenInterface refresher,
            AbstractApplication application) {
        super(new BorderLayout(6, 0));
        this.userCode = userCode;
        this.recordType = recordType;
        this.refresher = refresher;
        this.application = application;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // The list holds new GroupFolderData objects built from the stored folders; rename and
        // move act on these list entries.
        for (GroupFolderData f : application.getUserPreferenceData().getGroupFolderData(recordType, true)) {
            listModel.addElement(new GroupFolderData(f));
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        addButton(buttons, "New...", e -> newFolder());
        addButton(buttons, "Rename...", e -> renameFolder());
        addButton(buttons, "Delete", e -> deleteFolder());
        addButton(buttons, "Move_Up", e -> move(-1));
        addButton(buttons, "Move_Down", e -> move(1));
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(east, BorderLayout.LINE_END);
    }

    /**
     * key is looked up in the Resources/LocaleInfo bundle for the button text.
     */
    private void addButton(JPanel panel, String key, java.awt.event.ActionListener action) {
        JButton button = new JButton(LocaleUtils.getString("Resources/LocaleInfo", key));
        button.addActionListener(action);
        panel.add(button);
    }

    /** The preference dialog the panel is shown in; the folder name prompts open over it. */
    public void setParentDialog(Window parentDialog) {
        this.parentDialog = parentDialog;
    }

    public boolean isModified() {
        return modified;
    }

    private String askName(String initial) {
        // Cancel gives null. A blank or all-space answer also counts as no name, and other answers
        // are trimmed, e.g. "  Work " gives "Work".
        Object name = JOptionPane.showInputDialog(parentDialog != null ? parentDialog : this,
                LocaleUtils.getString("Resources/LocaleInfo", "Name:"),
                LocaleUtils.getString("Resources/Task/LocaleInfo", "Task_Folders"), JOptionPane.PLAIN_MESSAGE, null,
                null, initial);
        return name == null || name.toString().trim().length() == 0 ? null : name.toString().trim();
    }

    private void newFolder() {
        String name = askName("");
        if (name != null) {
            // Code -1 marks a folder that save still has to add.
            GroupFolderData folder = new GroupFolderData(-1, userCode, 0, name, listModel.size(), recordType);
            listModel.addElement(folder);
            list.setSelectedValue(folder, true);
            modified = true;
        }
    }

    private void renameFolder() {
        GroupFolderData folder = (GroupFolderData) list.getSelectedValue();
        if (folder == null) {
            return;
        }
        String name = askName(folder.getDescription());
        if (name != null) {
            folder.setDescription(name);
            // bModified makes save update this folder even when its position is unchanged.
            folder.bModified = true;
            list.repaint();
            modified = true;
        }
    }

    private void deleteFolder() {
        int index = list.getSelectedIndex();
        if (index < 0) {
            return;
        }
        GroupFolderData folder = (GroupFolderData) listModel.remove(index);
        // Only folders with a positive code are queued; a new folder (code -1) just leaves the
        // list, so save never inserts it.
        if (folder.getFolderCode() > 0) {
            deleted.add(folder);
        }
        modified = true;
    }

    private void move(int step) {
        int index = list.getSelectedIndex();
        int target = index + step;
        // Moving the first folder up, moving the last folder down, or moving with nothing selected
        // does nothing.
        if (index < 0 || target < 0 || target >= listModel.size()) {
            return;
        }
        // Removing and re-adding at target swaps the folder with its neighbour. For example, index
        // 2 with step -1 puts it at 1 and moves the folder that was at 1 to 2.
        Object folder = listModel.remove(index);
        listModel.add(target, folder);
        list.setSelectedIndex(target);
        modified = true;
    }

    /**
     * Stores the changes.
     * @param showInfo tell the user when a folder could not be stored
     * @return the folders as stored, in their new order
     */
    public GroupFolderData[] save(boolean showInfo) {
        List failed = new ArrayList();
        // Deletions run before any insert or update, and the queue is emptied after this single
        // pass.
        for (Object o : deleted) {
            if (!FolderQuery.deleteFolder(application.getGlobalPool(), (GroupFolderData) o, false)) {
                failed.add(o);
            }
        }
        deleted.clear();
        GroupFolderData[] saved = new GroupFolderData[listModel.size()];
        for (int i = 0; i < listModel.size(); i++) {
            GroupFolderData folder = (GroupFolderData) listModel.get(i);
            if (folder.getFolderCode() < 0) {
                // The new folder is inserted at its current list position i. A negative code
                // counts as a failure, and the list keeps the entry with code -1.
                int code = FolderQuery.insertFolder(application.getGlobalPool(), userCode, recordType, 0,
                        folder.getDescription(), i);
                if (code < 0) {
                    failed.add(folder);
                    continue;
                }
                // The list entry is replaced by a folder carrying the new code, so a later save
                // updates it instead of inserting it again.
                folder = new GroupFolderData(code, userCode, 0, folder.getDescription(), i, recordType);
                listModel.set(i, folder);
            } else if (folder.bModified || folder.getIndex() != i) {
                folder.setIndex(i);
                if (FolderQuery.updateFolder(application.getGlobalPool(), folder)) {
                    // bModified stays set on failure, so the next save sends the folder again.
                    folder.bModified = false;
                } else {
                    failed.add(folder);
                }
            }
            saved[i] = folder;
        }
        modified = false;
        // The failed folders are appended to the localized message through the list's toString.
        if (showInfo && !failed.isEmpty()) {
            JOptionPane.showMessageDialog(parentDialog != null ? parentDialog : this,
                    LocaleUtils.getString("Resources/LocaleInfo", "The_folder_could_not_be_saved.") + " " + failed,
                    LocaleUtils.getString("Resources/Task/LocaleInfo", "Task_Folders"), JOptionPane.WARNING_MESSAGE);
        }
        // As in a folder delete: the panels that registered with the preference data reload the
        // folders (the tree) at the end of the update.
        EventRegistry data = (EventRegistry) application.getUserPreferenceData();
        data.beginFolderUpdate();
        refresher.refreshScreen(RefreshType.UPDATEPREFFOLDERS, null);
        data.endFolderUpdate();
        return saved;
    }
}
