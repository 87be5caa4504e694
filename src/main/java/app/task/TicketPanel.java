/*
 * Shows one ticket for editing in a folder tree, a next-action field, notes and a forward option,
 * and writes changes back through stored procedures. The widgets are built lazily: the first
 * componentShown runs startLoading, which builds the UI, attaches listeners and hands a
 * TicketLoadTask to the thread pool, and that task fills folders, ticket and the widgets through
 * package-visible fields. setTicketContext must come before the panel is shown so the task knows
 * which ticket to load. isModified and saveTicket compare or copy widget values against ticket,
 * and tree selection updates a read-only folder path field.
 */
package app.task;

import common.items.TaskItem;
import common.EventRegistry;
import shared.FolderTreeUtils;
import common.TaskRecord;
import workflow.TicketData;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.BasePanel;
import com.uvc.ui.FolderTree;
import com.uvc.widgets.LabelStyle;
import com.uvc.ui.LengthLimitedDocument;
import com.uvc.ui.LimitedTextArea;
import com.uvc.ui.LimitedTextField;
import com.uvc.ui.ProblemTypeField;
import com.uvc.ui.StyledCheckBox;
import com.uvc.ui.StyledLabel;
import com.uvc.ui.ThickSeparator;
import com.uvc.ui.tree.FolderTreeNode;
import com.uvc.utils.LocaleUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TicketPanel extends BasePanel implements ActionListener, ComponentListener, TreeSelectionListener {

    /**
     * Set once by startLoading; until then every widget field is null, so isModified, saveTicket
     * and updateMapping check it before touching them.
     */
    private boolean initialized = false;
    final AbstractApplication application;
    final EventRegistry session;
    /**
     * Filled by the load task and used to resolve parent folders in saveTicket and valueChanged.
     */
    GroupFolderData[] folders;
    /**
     * Null until the load task or updateMapping loads one.
     */
    TicketData ticket;
    TaskItem context;
    TaskRecord selection;
    FolderTreeNode rootNode;
    DefaultTreeModel treeModel;
    ProblemTypeField problemTypeField;
    private JLabel nextActionLabel;
    JLabel titleLabel;
    private JLabel notesLabel;
    JTextField nextActionField;
    private JTextField redirectPathField;
    JCheckBox forwardCheckBox;
    JTextField forwardToField;
    private JScrollPane notesScroll;
    JScrollPane treeScroll;
    private JSeparator separator;
    JTextArea notesArea;
    JTree folderTree;

    public TicketPanel(EventRegistry session, AbstractApplication application) {
        this.session = session;
        this.application = application;
        this.addComponentListener(this);
    }

    /**
     * The load task reads these only once, when the panel is first shown; updateMapping also reads
     * selection while the panel is still unbuilt.
     */
    void setTicketContext(TaskItem item, TaskRecord selection) {
        this.context = item;
        this.selection = selection;
    }

    /**
     * Returns false before the UI exists, with no ticket, or for status 1. Text is compared
     * ignoring case, so changing only letter case, e.g. "call back" to "Call back", is not a
     * change; no selected folder compares as folder code 0.
     */
    public boolean isModified() {
        if (!initialized) {
            return false;
        }
        if (ticket != null && ticket.status != 1) {
            GroupFolderData fd = getSelectedFolder();
            int folderCode = fd != null ? fd.getFolderCode() : 0;
            return ticket.folderCode != folderCode || !ticket.subject.equalsIgnoreCase(nextActionField.getText()) || !ticket.notes.equalsIgnoreCase(notesArea.getText()) || ticket.forward != forwardCheckBox.isSelected() || !ticket.redirectPath.equalsIgnoreCase(forwardToField.getText());
        }
        return false;
    }

    /**
     * Returns the folder of the tree's lead selection, or null when nothing is selected.
     */
    private GroupFolderData getSelectedFolder() {
        TreePath selPath = folderTree.getSelectionPath();
        GroupFolderData fd;
        if (selPath != null) {
            FolderTreeNode node = (FolderTreeNode) selPath.getLastPathComponent();
            if (node != null) {
                fd = (GroupFolderData) node.getUserObject();
            } else {
                fd = null;
            }
        } else {
            fd = null;
        }
        return fd;
    }

    /**
     * Returns true whenever it returns, including when nothing is written: before the UI exists,
     * without force, with no ticket, a ticket id of 0, or status 1. Otherwise it copies the
     * selected folder, its root and the widget values into ticket and sends all fourteen values to
     * the ticket procedure.
     */
    boolean saveTicket(boolean force) {
        if (!initialized) {
            return true;
        }
        if (!force || ticket == null || ticket.id == 0 || ticket.status == 1) {
            return true;
        }
        GroupFolderData fd = getSelectedFolder();
        // Both codes are reset first so that with no folder selected the ticket is saved with
        // folder and root 0.
        ticket.rootFolderCode = 0;
        ticket.folderCode = 0;
        if (fd != null) {
            ticket.folderCode = fd.getFolderCode();
            // walk up at most two levels to find the root folder
            if (fd.getParentCode() != 0) {
                // For C under B under A with C selected, this step gives B and the next gives A,
                // so rootFolderCode becomes A's code; a top-level selection keeps its own code as
                // root.
                fd = fd.getParentFolder(Arrays.asList(folders));
            }
            if (fd != null && fd.getParentCode() != 0) {
                fd = fd.getParentFolder(Arrays.asList(folders));
            }
            // If a parent lookup returns null, rootFolderCode stays 0 while folderCode keeps the
            // selected folder.
            if (fd != null) {
                ticket.rootFolderCode = fd.getFolderCode();
            }
        }
        ticket.notes = notesArea.getText();
        ticket.subject = nextActionField.getText();
        ticket.forward = forwardCheckBox.isSelected();
        ticket.redirectPath = forwardToField.getText();
        RemoteProcedureInterface procedure = application.getGlobalPool().getRemoteProcedure("GV_Ticket_800", 14, null);
        procedure.setParamValue(0, (short) 1);
        procedure.setParamValue(1, ticket.id);
        procedure.setParamValue(2, session.groupCode);
        procedure.setParamValue(3, application.getGlobalPool().getUserIDCode());
        procedure.setParamValue(4, ticket.number);
        procedure.setParamValue(5, ticket.recordCode);
        procedure.setParamValue(6, (short) ticket.recordType);
        procedure.setParamValue(7, (short) ticket.status);
        procedure.setParamValue(8, ticket.rootFolderCode);
        procedure.setParamValue(9, ticket.folderCode);
        procedure.setParamValue(10, ticket.subject);
        procedure.setParamValue(11, ticket.notes);
        procedure.setParamValue(12, ticket.forward);
        procedure.setParamValue(13, ticket.redirectPath);
        try {
            // close runs in finally so the procedure is released even when executeSql throws; the
            // exception still reaches the caller.
            procedure.executeSql(2);
        } finally {
            procedure.close();
        }
        return true;
    }

    /**
     * Records a mapping between the loaded ticket's id and ticketId through a second procedure. On
     * a panel never shown it first loads the ticket from selection, like the load task's fallback
     * branch; it returns false when there is no selection, no ticket, or a ticket id of 0.
     * itemType, roleCode and prevItem are narrowed to short.
     */
    boolean updateMapping(int ticketId, int itemType, int userCode, int roleCode, int prevItem) {
        if (!initialized) {
            if (selection == null || selection.linkedItemCode == 0) {
                return false;
            }
            ticket = TicketData.load(application.getGlobalPool(), (short) selection.kind, selection.linkedItemCode, 0, 0, application.getGlobalPool().getUserIDCode());
        }
        if (ticket == null || ticket.id == 0) {
            return false;
        }
        RemoteProcedureInterface procedure = application.getGlobalPool().getRemoteProcedure("GV_TicketMapping_790", 8, null);
        procedure.setParamValue(0, (short) 0);
        procedure.setParamValue(1, 0);
        procedure.setParamValue(2, ticket.id);
        procedure.setParamValue(3, ticketId);
        procedure.setParamValue(4, (short) itemType);
        procedure.setParamValue(5, userCode);
        procedure.setParamValue(6, (short) roleCode);
        procedure.setParamValue(7, (short) prevItem);
        try {
            procedure.executeSqlWithPKey();
        } finally {
            procedure.close();
        }
        return true;
    }

    /**
     * Creates every widget and places it on a GridBagLayout; it must run before any method reads
     * the widget fields. Numeric constants stand for Swing and AWT names, decoded on the lines
     * below.
     */
    private void buildUi() {
        titleLabel = new StyledLabel(LabelStyle.HEADER);
        separator = new ThickSeparator(5);
        nextActionLabel = new JLabel();
        nextActionField = new LimitedTextField(100);
        notesLabel = new JLabel();
        notesScroll = new JScrollPane();
        notesArea = new LimitedTextArea();
        treeScroll = new JScrollPane();
        folderTree = new FolderTree();
        redirectPathField = new LimitedTextField(100);
        forwardCheckBox = new StyledCheckBox();
        forwardToField = new LimitedTextField(100);
        setLayout(new GridBagLayout());
        titleLabel.setText("Ticket");
        // 3 is SwingConstants.BOTTOM.
        titleLabel.setVerticalTextPosition(3);
        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 0;
        c2.gridy = 0;
        c2.gridwidth = 12;
        // 21 is GridBagConstraints.LINE_START.
        c2.anchor = 21;
        c2.insets = new Insets(10, 10, 0, 0);
        add(titleLabel, c2);
        GridBagConstraints c;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        // gridwidth 0 is REMAINDER, so the separator spans the rest of row 1; fill 2 is
        // HORIZONTAL.
        c.gridwidth = 0;
        c.fill = 2;
        c.weightx = 1.0d;
        c.insets = new Insets(10, 10, 0, 10);
        add(separator, c);
        nextActionLabel.setText(LocaleUtils.getString("Resources/LocaleInfo", "Next_Action:"));
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 2;
        c.fill = 2;
        c.insets = new Insets(20, 10, 0, 0);
        add(nextActionLabel, c);
        nextActionField.setDocument(new LengthLimitedDocument(200, false));
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 3;
        c.gridwidth = 0;
        c.fill = 2;
        c.weightx = 1.0d;
        c.insets = new Insets(20, 10, 0, 10);
        add(nextActionField, c);
        notesLabel.setText(LocaleUtils.getString("Resources/LocaleInfo", "Ticket_Notes:"));
        c = new GridBagConstraints();
        c.gridx = 7;
        c.gridy = 8;
        c.gridwidth = 6;
        c.anchor = 21;
        c.insets = new Insets(10, 6, 0, 0);
        add(notesLabel, c);
        notesScroll.setPreferredSize(new Dimension(50, 36));
        notesArea.setColumns(1);
        notesArea.setDocument(new LengthLimitedDocument(1000, false));
        notesScroll.setViewportView(notesArea);
        c = new GridBagConstraints();
        c.gridx = 7;
        c.gridy = 9;
        c.gridwidth = 0;
        c.gridheight = 2;
        // fill 1 is BOTH; with weighty 1.0 and weightx 0.5 on both, the notes and the tree share
        // spare height and split spare width evenly.
        c.fill = 1;
        c.weightx = 0.5d;
        c.weighty = 1.0d;
        c.insets = new Insets(0, 5, 5, 10);
        add(notesScroll, c);
        treeScroll.setPreferredSize(new Dimension(50, 36));
        DefaultMutableTreeNode node = new DefaultMutableTreeNode("root");
        // A placeholder model keeps the tree valid until runSwingUpdate installs the real one;
        // hiding the root makes top-level folders the first rows, and this setting stays after the
        // model is replaced.
        folderTree.setModel(new DefaultTreeModel(node));
        folderTree.setRootVisible(false);
        treeScroll.setViewportView(folderTree);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 9;
        c.gridwidth = 6;
        c.gridheight = 2;
        c.fill = 1;
        c.weightx = 0.5d;
        c.weighty = 1.0d;
        c.insets = new Insets(0, 10, 5, 5);
        add(treeScroll, c);
        // Read-only display of the selected folder's path, written by valueChanged.
        redirectPathField.setEditable(false);
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 8;
        c.gridwidth = 4;
        c.fill = 2;
        c.insets = new Insets(10, 10, 5, 5);
        add(redirectPathField, c);
        forwardCheckBox.setText(LocaleUtils.getString("Resources/Task/LocaleInfo", "Redirected_To:"));
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 5;
        c.insets = new Insets(10, 10, 0, 0);
        add(forwardCheckBox, c);
        forwardToField.setDocument(new LengthLimitedDocument(200, false));
        // Starts disabled; runSwingUpdate and actionPerformed enable it from the checkbox state.
        forwardToField.setEnabled(false);
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 5;
        c.gridwidth = 0;
        c.fill = 2;
        c.weightx = 1.0d;
        c.insets = new Insets(10, 10, 0, 10);
        add(forwardToField, c);
    }

    /**
     * Runs at most once and only while the panel is on screen; initialized is set before anything
     * else, so later componentShown events return here. After building the UI and attaching
     * listeners it shows the wait cursor, which TicketLoadTask clears when it fills the widgets.
     */
    private void startLoading() {
        if (initialized || !isShowing()) {
            return;
        }
        initialized = true;
        buildUi();
        folderTree.addTreeSelectionListener(this);
        forwardCheckBox.setActionCommand("ForwardAction");
        forwardCheckBox.addActionListener(this);
        titleLabel.setText(LocaleUtils.getString("Resources/LocaleInfo", "Ticket"));
        // 3 is Cursor.WAIT_CURSOR.
        setCursor(Cursor.getPredefinedCursor(3));
        application.getThreadPool().invokeInBackground(new TicketLoadTask(this));
        validate();
    }

    /**
     * Rebuilds the tree in two passes: every folder gets a node, folders with parent code 0 go
     * straight under rootNode and the rest are queued, then each queued node is handed to
     * FolderTreeUtils together with the complete node list. reload then tells the tree its
     * structure changed.
     */
    void buildFolderTree(GroupFolderData[] folders) {
        rootNode.removeAllChildren();
        ArrayList<FolderTreeNode> nodes = new ArrayList<FolderTreeNode>();
        ArrayList<FolderTreeNode> childNodes = new ArrayList<FolderTreeNode>();
        int prevIndex = -1;
        for (GroupFolderData folder : folders) {
            FolderTreeNode node = new FolderTreeNode(folder);
            nodes.add(node);
            if (folder.getParentCode() == 0) {
                rootNode.add(node);
            } else {
                childNodes.add(node);
            }
            // an index equal to the previous one is bumped and marked modified
            if (folder.getIndex() == prevIndex) {
                // prevIndex takes the bumped value, so 3,3,4 becomes 3,4,5 while 3,3,3 becomes
                // 3,4,3.
                folder.setIndex(folder.getIndex() + 1);
                folder.bModified = true;
            }
            prevIndex = folder.getIndex();
        }
        for (FolderTreeNode node : childNodes) {
            FolderTreeUtils.attachToParent(node, nodes, rootNode, null, null);
        }
        treeModel.reload(rootNode);
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        TreePath path = e.getNewLeadSelectionPath();
        FolderTreeNode node = null;
        if (path != null) {
            node = (FolderTreeNode) path.getLastPathComponent();
        }
        if (node != null) {
            GroupFolderData folder = (GroupFolderData) node.getUserObject();
            String path2 = folder.getDescription();
            while (folder.getParentCode() != 0) {
                folder = folder.getParentFolder(Arrays.asList(folders));
                if (folder == null) break;
                path2 = folder.getDescription() + "->" + path2;
            }
            redirectPathField.setText(path2);
            return;
        }
        redirectPathField.setText("");
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
        startLoading();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Keeps the forward target's enabled state in step with the checkbox; status is not
        // checked here, because for status 1 the checkbox itself is disabled.
        if (e.getActionCommand() == "ForwardAction") {
            forwardToField.setEnabled(forwardCheckBox.isSelected());
        }
    }
}
