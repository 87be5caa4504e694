/*
 * Shows the files attached to one task in a two-column table and keeps them in step with the
 * server table TaskAttachment. loadAttachments reads the stored rows into temporary files. Add,
 * setAttachments and processNotes append pending rows with id 0, and Remove moves stored rows into
 * a removed list. saveNotes(false) checks the pending files, and saveNotes(true) then deletes the
 * removed rows and inserts the pending ones. Every change to the list goes through fireChanged,
 * which refreshes the table, the buttons and the registered listeners.
 */
package common.attachments;

import com.uvc.core.AbstractApplication;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;

import common.attach.Attachment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The file attachments of a task: a table of the files (name, size) with Add, Remove, Open and
 * Save As. The files are kept on the server (table TaskAttachment, keyed by module type, task code
 * and user code); added and removed files stay pending until saveNotes(true). Listeners hear of
 * every change of the rows.
 */
public class AttachmentPanel extends JPanel implements ActionListener {

    /** Largest file that can be attached. */
    private static final long MAX_SIZE = 10L * 1024 * 1024;
    /**
     * Group 0 is the whole src="file:..." attribute and group 1 is the file: URI inside the
     * quotes, up to the next double quote.
     */
    private static final Pattern FILE_SOURCE = Pattern.compile("src=\"(file:[^\"]+)\"");

    private final AbstractApplication application;
    private int moduleType;
    private int taskCode;
    private int userCode;
    /**
     * The table rows in order: a row index is an index into this list, and id 0 marks a file not
     * stored yet.
     */
    private final List attachments = new ArrayList();
    /**
     * Stored attachments (id not 0) removed by the user, kept until saveNotes(true) deletes their
     * rows.
     */
    private final List removed = new ArrayList();
    private final List listeners = new ArrayList();
    private final AttachmentTableModel tableModel = new AttachmentTableModel();
    private final JTable table = new JTable(tableModel);
    private final JScrollPane scrollPane = new JScrollPane(table);
    private final JLabel headerLabel = new JLabel();
    private final JPanel header = new JPanel(new BorderLayout());
    private final JButton addButton = new JButton();
    private final JButton removeButton = new JButton();
    private final JButton openButton = new JButton();
    private final JButton saveButton = new JButton();
    private Component owner;
    private Component editor;
    private boolean editable = true;
    private boolean modified = false;
    /**
     * Built once, on the first getMenu call.
     */
    private JMenu menu;

    /** @param moduleType 2 for tasks, 5 for project tasks */
    public AttachmentPanel(int moduleType, AbstractApplication application) {
        this(moduleType, true, application);
    }

    /**
     * @param moduleType 2 for tasks, 5 for project tasks
     * @param editable   whether files can be added and removed
     */
    public AttachmentPanel(int moduleType, boolean editable, AbstractApplication application) {
        super(new BorderLayout());
        this.moduleType = moduleType;
        this.application = application;
        this.editable = editable;
        headerLabel.setText(text("File_Attachments"));
        addButton.setText(text("Add..."));
        removeButton.setText(text("Remove"));
        openButton.setText(text("Open"));
        saveButton.setText(text("Save_As..."));
        addButton.setActionCommand("AttachAction");
        removeButton.setActionCommand("RemoveAttachmentAction");
        openButton.setActionCommand("OpenAttachmentAction");
        saveButton.setActionCommand("SaveAttachmentAction");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0));
        for (JButton b : new JButton[] { addButton, removeButton, openButton, saveButton }) {
            b.addActionListener(this);
            buttons.add(b);
        }
        header.add(headerLabel, BorderLayout.LINE_START);
        header.add(buttons, BorderLayout.LINE_END);
        add(header, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        // Column 1 is the size column, so it is kept narrow.
        table.getColumnModel().getColumn(1).setMaxWidth(90);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    openSelected();
                }
            }
        });
        // Remove, Open and Save As depend on a row being selected, so each selection change
        // re-enables them.
        table.getSelectionModel().addListSelectionListener(e -> updateButtons());
        updateButtons();
    }

    private static String text(String key) {
        return LocaleUtils.getString("Resources/MainPackage/LocaleInfo", key);
    }

    // ----------------------------------------------------------------- look

    public void setPanelBorder(Border border) {
        setBorder(border);
    }

    public void setContentBorder(Border border) {
        scrollPane.setBorder(border);
    }

    /** Shows or hides the header line; title replaces the default title when not null. */
    public void setHeaderVisible(boolean visible, String title) {
        header.setVisible(visible);
        if (title != null) {
            headerLabel.setText(title);
        }
    }

    public void setActionsVisible(boolean add, boolean remove, boolean open, boolean save) {
        addButton.setVisible(add);
        removeButton.setVisible(remove);
        openButton.setVisible(open);
        saveButton.setVisible(save);
    }

    /** Whether several rows can be selected at once, and whether a row can be selected at all. */
    public void setSelectionOptions(boolean multiple, boolean selectable) {
        table.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        // Row selection stays on in single-selection mode, so selectable false only takes effect
        // together with multiple true.
        table.setRowSelectionAllowed(selectable || !multiple);
    }

    public void setEditable(boolean editable, boolean showActions) {
        this.editable = editable;
        // Open and Save As are left as they are; only the two changing actions need both
        // showActions and editable.
        addButton.setVisible(showActions && editable);
        removeButton.setVisible(showActions && editable);
        updateButtons();
    }

    /** The window the file dialogs belong to; modal is unused by the stand-in's dialogs. */
    public void setOwner(Component owner, boolean modal) {
        this.owner = owner;
    }

    /** The notes editor the attachments belong to (file dialogs open over it when no owner is set). */
    public void setEditor(Component editor, boolean trackChanges) {
        this.editor = editor;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }

    /** The code of a task that was new when its files were added, once the save gave it one. */
    public void setTaskCode(int taskCode) {
        this.taskCode = taskCode;
    }

    public void addAttachmentChangeListener(AttachmentChangeListener listener) {
        listeners.add(listener);
    }

    // ----------------------------------------------------------------- rows

    public int getRowCount() {
        return table.getRowCount();
    }

    public int getRowHeight() {
        return table.getRowHeight();
    }

    /** The files of the shown attachments. */
    public File[] getAttachments() {
        // The array is index-aligned with the table rows.
        File[] files = new File[attachments.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = ((Attachment) attachments.get(i)).file;
        }
        return files;
    }

    /** The files the notes editor shows for "cid:" image sources: the current attachments. */
    public File[] getAttachmentSource() {
        return getAttachments();
    }

    /** The number of attachments (stored and pending). */
    public int getNoteCount() {
        return attachments.size();
    }

    public boolean isModified() {
        return modified;
    }

    public void setChanged(boolean changed) {
        this.modified = changed;
    }

    /** Empties the list (no task shown). */
    public void clear() {
        // Unlike dispose, this leaves the temporary copies of stored files on disk and keeps the
        // listeners; the change is reported as not caused by a user action.
        attachments.clear();
        removed.clear();
        modified = false;
        fireChanged(false);
    }

    /**
     * Loads the stored attachments of a task; the rows are replaced on the event thread.
     * @param fromCache unused: the stand-in always reads the server
     */
    public void loadAttachments(int taskCode, int userCode, int version, boolean fromCache) {
        this.taskCode = taskCode;
        this.userCode = userCode;
        final List loaded = new ArrayList();
        // Task code 0 means nothing is stored yet, so no query is run and the apply step below
        // simply empties the rows.
        if (taskCode != 0) {
            GlobalPoolInterface pool = application.getGlobalPool();
            RemoteProcedureInterface call = pool.getSqlQuery(
                    "SELECT Id, Name, FileSize, Content FROM TaskAttachment WHERE ModuleType = ? AND TaskCode = ?"
                            + " AND UserCode = ? ORDER BY Id");
            // Parameters are numbered from 0, and the module type is sent as a short.
            call.setParamValue(0, (short) moduleType);
            call.setParamValue(1, taskCode);
            call.setParamValue(2, userCode);
            // When the query fails, loaded stays empty and the shown rows are still replaced, so
            // the table ends up empty.
            if (call.executeQuery(false)) {
                while (call.moveNext()) {
                    // Only Id, Name and Content are read; the size comes from the decoded
                    // content's length in toAttachment, not from the FileSize column.
                    loaded.add(toAttachment(call.getLong(0), call.getString(1), call.getString(3)));
                }
            }
            call.close();
        }
        // The query above runs on the calling thread, but the list that the table model reads is
        // swapped only on the event thread.
        Runnable apply = () -> {
            attachments.clear();
            attachments.addAll(loaded);
            removed.clear();
            modified = false;
            fireChanged(false);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            apply.run();
        } else {
            SwingUtilities.invokeLater(apply);
        }
    }

    /** Adds files (e.g. those of the mail a task is made from) as pending attachments. */
    public void setAttachments(int taskCode, int userCode, Attachment[] files, boolean markChanged) {
        this.taskCode = taskCode;
        this.userCode = userCode;
        if (files != null) {
            for (Attachment a : files) {
                if (a != null) {
                    // Each file is copied with id 0, so it counts as pending and saveNotes(true)
                    // inserts it even when the given attachment already had an id.
                    attachments.add(new Attachment(0, a.name, a.size, a.file));
                }
            }
        }
        if (markChanged) {
            modified = true;
        }
        // Listeners are told even when files is null or empty.
        fireChanged(true);
    }

    /**
     * Turns files embedded in the notes (src="file:...") into attachments and points the notes at
     * them ("cid:name", as mail does), so the notes do not depend on the local disk.
     */
    public String processNotes(String notes) {
        if (notes == null) {
            return null;
        }
        // For example, src="file:/tmp/a.png" naming an existing file adds the attachment a.png
        // (when none has that name) and becomes src="cid:a.png".
        Matcher m = FILE_SOURCE.matcher(notes);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            File file;
            try {
                file = new File(new java.net.URI(m.group(1)));
            } catch (java.net.URISyntaxException | IllegalArgumentException e) {
                // A source that is not a valid file URI is copied back unchanged; quoteReplacement
                // keeps any $ or \ in it from being read as group references.
                m.appendReplacement(out, Matcher.quoteReplacement(m.group(0)));
                continue;
            }
            if (!file.isFile()) {
                m.appendReplacement(out, Matcher.quoteReplacement(m.group(0)));
                continue;
            }
            // Matching is by name only: a second file with an existing attachment's name adds
            // nothing, yet its source is still pointed at that name.
            if (find(file.getName()) == null) {
                attachments.add(new Attachment(file));
                modified = true;
            }
            m.appendReplacement(out, Matcher.quoteReplacement("src=\"cid:" + file.getName() + "\""));
        }
        // Copies the text after the last match; with no matches the result equals the input.
        m.appendTail(out);
        fireChanged(true);
        return out.toString();
    }

    /**
     * With store false: checks that every pending file can be read and is not too large (tells
     * the user and answers false otherwise). With store true: writes the pending files to and
     * deletes the removed ones from the server.
     */
    public boolean saveNotes(boolean store) {
        if (!store) {
            for (Object o : attachments) {
                Attachment a = (Attachment) o;
                // Only pending files are checked, and the first bad one stops the check. MAX_SIZE
                // is 10485760 bytes, so a file of 10485761 bytes is refused.
                if (a.id == 0 && (a.file == null || !a.file.canRead() || a.file.length() > MAX_SIZE)) {
                    JOptionPane.showMessageDialog(dialogParent(),
                            a.name + ": " + text("The_file_cannot_be_attached."), text("File_Attachments"),
                            JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            }
            return true;
        }
        GlobalPoolInterface pool = application.getGlobalPool();
        // Deletes run before inserts, and removed is emptied afterwards; the count returned by
        // executeSql is not looked at.
        for (Object o : removed) {
            Attachment a = (Attachment) o;
            RemoteProcedureInterface call = pool.getSqlQuery("DELETE FROM TaskAttachment WHERE Id = ?");
            call.setParamValue(0, a.id);
            call.executeSql(1);
            call.close();
        }
        removed.clear();
        for (Object o : attachments) {
            Attachment a = (Attachment) o;
            // Stored rows are skipped, so a second saveNotes(true) does not insert a file again
            // once its id is set below.
            if (a.id != 0) {
                continue;
            }
            String content;
            try {
                // The whole file is read into memory and Base64-encoded, so every 3 bytes become 4
                // characters; for example, a 3000-byte file is sent as 4000 characters.
                content = Base64.getEncoder().encodeToString(Files.readAllBytes(a.file.toPath()));
            } catch (IOException e) {
                // By then the deletes and any earlier inserts are done and those attachments have
                // ids, while modified stays true.
                throw new IllegalStateException("cannot read attachment " + a.file, e);
            }
            RemoteProcedureInterface call = pool.getSqlQuery("INSERT INTO TaskAttachment (ModuleType, TaskCode,"
                    + " UserCode, Name, FileSize, Content) VALUES (?, ?, ?, ?, ?, ?)");
            call.setParamValue(0, (short) moduleType);
            call.setParamValue(1, taskCode);
            call.setParamValue(2, userCode);
            call.setParamValue(3, a.name);
            call.setParamValue(4, (int) a.size);
            call.setParamValue(5, content);
            // The returned key becomes the attachment's id, which turns it from pending into
            // stored.
            a.id = call.executeSqlWithPKey();
            call.close();
        }
        modified = false;
        return true;
    }

    /** The Attachments menu of the editor window (Add, Remove, Open, Save As). */
    public JMenu getMenu() {
        if (menu == null) {
            menu = new JMenu(text("File_Attachments"));
            // The items carry the same action commands as the buttons, so actionPerformed handles
            // both the same way.
            String[][] items = { { "Add...", "AttachAction" }, { "Remove", "RemoveAttachmentAction" },
                    { "Open", "OpenAttachmentAction" }, { "Save_As...", "SaveAttachmentAction" } };
            for (String[] item : items) {
                JMenuItem mi = new JMenuItem(text(item[0]));
                mi.setActionCommand(item[1]);
                mi.addActionListener(this);
                menu.add(mi);
            }
        }
        return menu;
    }

    /** Forgets the shown task; temporary copies of stored files are deleted. */
    public void dispose() {
        for (Object o : attachments) {
            Attachment a = (Attachment) o;
            // Only stored attachments point at temporary copies made by toAttachment; pending ones
            // point at the user's own files, which are left alone.
            if (a.id != 0 && a.file != null) {
                a.file.delete();
            }
        }
        attachments.clear();
        removed.clear();
        // With the listeners dropped, later changes notify no one.
        listeners.clear();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // The commands are the strings given to the buttons in the constructor and to the menu
        // items in getMenu.
        if (command == "AttachAction") {
            addFiles();
        } else if (command == "RemoveAttachmentAction") {
            removeSelected();
        } else if (command == "OpenAttachmentAction") {
            openSelected();
        } else if (command == "SaveAttachmentAction") {
            saveSelected();
        }
    }

    // ----------------------------------------------------------------- actions

    private void addFiles() {
        // The menu items are not disabled like the buttons, so each changing action checks
        // editable itself.
        if (!editable) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(dialogParent()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // No size or readability check and no duplicate check happen here; saveNotes(false) checks
        // the files later.
        for (File file : chooser.getSelectedFiles()) {
            attachments.add(new Attachment(file));
        }
        modified = true;
        fireChanged(true);
    }

    private void removeSelected() {
        if (!editable) {
            return;
        }
        int[] rows = table.getSelectedRows();
        // Rows are removed from the highest index down so earlier removals do not shift the
        // indices still to come. For example, for rows {1, 3}, row 3 goes first and then row 1.
        for (int i = rows.length - 1; i >= 0; i--) {
            Attachment a = (Attachment) attachments.remove(rows[i]);
            // A pending file is dropped outright, since there is no server row to delete.
            if (a.id != 0) {
                removed.add(a);
            }
        }
        if (rows.length > 0) {
            modified = true;
            fireChanged(true);
        }
    }

    private void openSelected() {
        // Only the first selected row is opened. Without desktop support nothing happens and no
        // message is shown.
        int row = table.getSelectedRow();
        if (row < 0 || !Desktop.isDesktopSupported()) {
            return;
        }
        try {
            Desktop.getDesktop().open(((Attachment) attachments.get(row)).file);
        } catch (IOException | UnsupportedOperationException e) {
            JOptionPane.showMessageDialog(dialogParent(), e.getMessage(), text("File_Attachments"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private void saveSelected() {
        int row = table.getSelectedRow();
        if (row < 0) {
            return;
        }
        Attachment a = (Attachment) attachments.get(row);
        JFileChooser chooser = new JFileChooser();
        // Suggests the attachment's name in the chooser's current folder.
        chooser.setSelectedFile(new File(a.name));
        if (chooser.showSaveDialog(dialogParent()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            // An existing file at the chosen path is overwritten.
            Files.copy(a.file.toPath(), chooser.getSelectedFile().toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(dialogParent(), e.getMessage(), text("File_Attachments"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    private Component dialogParent() {
        // Dialogs open over the owner, else over the editor, else over this panel.
        return owner != null ? owner : editor != null ? editor : this;
    }

    /**
     * Returns the first attachment whose name matches exactly, case included, or null if none
     * does.
     */
    private Attachment find(String name) {
        for (Object o : attachments) {
            if (((Attachment) o).name.equals(name)) {
                return (Attachment) o;
            }
        }
        return null;
    }

    /** A stored attachment: its content goes to a temporary file, so it can be opened and shown. */
    private static Attachment toAttachment(int id, String name, String content) {
        // Null content gives an empty file of size 0; content that is not valid Base64 makes the
        // decoder throw IllegalArgumentException.
        byte[] bytes = content == null ? new byte[0] : Base64.getDecoder().decode(content);
        try {
            // Each attachment gets its own temporary folder, so the file keeps its plain name
            // without clashing with others. getName strips any path, so "docs/a.txt" is written as
            // a.txt inside that folder.
            File dir = Files.createTempDirectory("attachment" + id).toFile();
            File file = new File(dir, new File(name).getName());
            Files.write(file.toPath(), bytes);
            // deleteOnExit deletes in reverse order of registration, so registering the file
            // before the folder lets the folder be emptied before it is deleted at exit.
            file.deleteOnExit();
            dir.deleteOnExit();
            return new Attachment(id, name, bytes.length, file);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write attachment " + name, e);
        }
    }

    private void updateButtons() {
        boolean selected = table.getSelectedRow() >= 0;
        addButton.setEnabled(editable);
        removeButton.setEnabled(editable && selected);
        openButton.setEnabled(selected);
        saveButton.setEnabled(selected);
    }

    private void fireChanged(boolean actionExecuted) {
        // A data-changed event makes the table drop its selection, so updateButtons then disables
        // the actions that need a row.
        tableModel.fireTableDataChanged();
        updateButtons();
        TableModelEvent event = new TableModelEvent(tableModel);
        // A copy of the list is walked, so a listener may add or remove listeners while being
        // notified.
        for (Object l : new ArrayList(listeners)) {
            ((AttachmentChangeListener) l).onAttachmentsChanged(event, actionExecuted);
        }
    }

    private final class AttachmentTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return attachments.size();
        }

        @Override
        public int getColumnCount() {
            // Column 0 is the name and column 1 the size.
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? text("Name") : text("Size");
        }

        @Override
        public Object getValueAt(int row, int column) {
            Attachment a = (Attachment) attachments.get(row);
            if (column == 0) {
                return a.name;
            }
            // Sizes under 1024 bytes show in bytes, and larger ones in KB rounded up. For example,
            // 1024 shows as 1 KB, and 1025 and 1536 both show as 2 KB.
            return a.size < 1024 ? a.size + " B" : ((a.size + 1023) / 1024) + " KB";
        }
    }
}
