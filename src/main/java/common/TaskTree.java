package common;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.gui.tree.CheckTreeNode;
import com.uvc.ui.PopupMenu;
import com.uvc.ui.tree.CheckNode;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.PreferenceProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The base check tree of the module folder trees: users, folders and groups as check nodes under
 * one root. A click on a node's check box toggles it (and its subtree) and fires the property
 * "CheckActionEvent"; a right click selects the node and calls showPopupMenu with the node's user
 * object. The checked and expanded state can be saved to and restored from the user's properties.
 */
public class TaskTree extends JTree implements DropTargetListener {

    private final String moduleName;
    private final CheckNode rootNode;
    private JScrollPane scrollPane;
    private JPanel headerPanel;
    private PopupMenu popupMenu;
    /** True while a check event caused by a click on a check box is being delivered. */
    private boolean checkMode = false;
    /** The node a drag is over and would drop on; drawn highlighted. */
    protected CheckTreeNode dropTargetNode;
    private TreePath dropTargetPath;

    public TaskTree(String moduleName, JScrollPane scrollPane) {
        this.moduleName = moduleName;
        // The root is hidden, and nodeKey skips it, so saved keys do not depend on the module
        // name.
        this.rootNode = new CheckNode(moduleName, null, null, null);
        setModel(new DefaultTreeModel(rootNode));
        setRootVisible(false);
        setShowsRootHandles(true);
        // Row height 0 lets each row take the renderer's height, so a larger table font from
        // setModuleHost is not clipped.
        setRowHeight(0);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new CheckRenderer());
        // A JTree shows no tooltips until it is registered with the manager.
        ToolTipManager.sharedInstance().registerComponent(this);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Platforms differ in whether press or release is the popup trigger, so both are
                // checked.
                if (e.isPopupTrigger()) {
                    openPopup(e);
                }
            }
        });
        setScrollPane(scrollPane);
    }

    /** The tree's own root; the callers add their user and folder nodes under it. */
    public CheckNode getRootNode() {
        return rootNode;
    }

    /** The host session: the tree shows its nodes in the user's table font. */
    public void setModuleHost(AbstractApplication application) {
        if (application.getUserPreferenceData() instanceof EventRegistry) {
            Font font = ((EventRegistry) application.getUserPreferenceData()).getTableFont();
            if (font != null) {
                setFont(font);
            }
        }
    }

    /** The scroll pane that shows this tree; the tree becomes its view. */
    public void setScrollPane(JScrollPane scrollPane) {
        this.scrollPane = scrollPane;
        // Sets the view only when it differs, so passing the same pane again does not add the tree
        // again.
        if (scrollPane != null && scrollPane.getViewport().getView() != this) {
            scrollPane.setViewportView(this);
        }
        if (scrollPane != null && headerPanel != null) {
            scrollPane.setColumnHeaderView(headerPanel);
        }
    }

    /**
     * Shows panel above the tree rows (as the scroll pane's column header) when attach is true;
     * removes it when false.
     */
    public void setHeaderPanel(JPanel panel, boolean attach) {
        this.headerPanel = attach ? panel : null;
        if (scrollPane != null) {
            scrollPane.setColumnHeaderView(this.headerPanel);
        }
    }

    /** True while the current "CheckActionEvent" comes from a click on a check box. */
    public boolean isCheckMode() {
        return checkMode;
    }

    public void expandAll() {
        // getRowCount grows as rows open, so the loop also reaches children shown by earlier
        // expansions and opens the whole tree.
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }

    /** Checks or unchecks node and all nodes below it. */
    public void setCheckedAll(CheckTreeNode node, boolean checked) {
        Enumeration e = node.preorderEnumeration();
        while (e.hasMoreElements()) {
            Object n = e.nextElement();
            if (n instanceof CheckTreeNode) {
                ((CheckTreeNode) n).setChecked(checked);
            }
        }
        repaint();
    }

    /**
     * The tree's popup menu, made on the first call with Expand All / Collapse All; callers append
     * their own items.
     */
    public PopupMenu createContextMenu() {
        if (popupMenu == null) {
            popupMenu = new PopupMenu();
            ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (e.getActionCommand() == "TreeExpandAllAction") {
                        expandAll();
                    } else if (e.getActionCommand() == "TreeCollapseAllAction") {
                        // Collapsed from the last row up, because collapsing removes rows below
                        // and would shift the indices of a forward loop.
                        for (int row = getRowCount() - 1; row >= 0; row--) {
                            collapseRow(row);
                        }
                    }
                }
            };
            addItem(LocaleUtils.getString("Resources/LocaleInfo", "Expand_All"), "TreeExpandAllAction", listener);
            addItem(LocaleUtils.getString("Resources/LocaleInfo", "Collapse_All"), "TreeCollapseAllAction", listener);
        }
        return popupMenu;
    }

    private void addItem(String text, String command, ActionListener listener) {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(command);
        item.addActionListener(listener);
        popupMenu.add(item);
    }

    /** Shows the popup menu at p over c; node is the user object of the node under the mouse. */
    protected void showPopupMenu(Component c, Point p, Object node) {
        // The base menu ignores node; subclasses override this to add items for the clicked
        // object.
        PopupMenu menu = createContextMenu();
        menu.show(c, p.x, p.y);
    }

    /** Highlights the row of path as the drop target. */
    protected void markDropTarget(TreePath path) {
        dropTargetPath = path;
        Rectangle r = getPathBounds(path);
        // getPathBounds answers null for a row that is not shown, for example under a collapsed
        // parent.
        if (r != null) {
            repaint(r);
        }
    }

    /** Removes the drop target highlight. */
    protected void clearDropTarget() {
        // The path is cleared before the repaint so the renderer draws the row without the drop
        // border.
        TreePath path = dropTargetPath;
        dropTargetPath = null;
        dropTargetNode = null;
        if (path != null) {
            Rectangle r = getPathBounds(path);
            if (r != null) {
                repaint(r);
            }
        }
    }

    /** The base tree takes no drops; subclasses that do override dragOver and drop. */
    @Override
    public void dragEnter(DropTargetDragEvent evt) {
        // Enter and action changes go through dragOver, so a subclass overriding dragOver decides
        // all three.
        dragOver(evt);
    }

    @Override
    public void dragOver(DropTargetDragEvent evt) {
        evt.rejectDrag();
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent evt) {
        dragOver(evt);
    }

    @Override
    public void dragExit(DropTargetEvent evt) {
        clearDropTarget();
    }

    @Override
    public void drop(DropTargetDropEvent evt) {
        clearDropTarget();
        evt.rejectDrop();
    }

    /** Saves the checked and expanded nodes under prefix + module name. */
    public void saveState(PreferenceProperties properties, String prefix) {
        List checked = new ArrayList();
        List expanded = new ArrayList();
        Enumeration e = rootNode.preorderEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node == rootNode) {
                continue;
            }
            String key = nodeKey(node);
            if (node instanceof CheckTreeNode && ((CheckTreeNode) node).isChecked()) {
                checked.add(key);
            }
            // Only branches are stored as expanded; a leaf has no expanded state to restore.
            if (!node.isLeaf() && isExpanded(new TreePath(node.getPath()))) {
                expanded.add(key);
            }
        }
        // Entries are joined by newlines, which objectKey removes from names, so a key never
        // splits on reading.
        properties.setValue(null, prefix + moduleName + "TreeChecked", String.join("\n", checked));
        properties.setValue(null, prefix + moduleName + "TreeExpanded", String.join("\n", expanded));
    }

    /** Restores what saveState stored: checks and expands the nodes found again. */
    public void restoreState(PreferenceProperties properties, String prefix) {
        String checkedValue = properties.getString(null, prefix + moduleName + "TreeChecked", null);
        String expandedValue = properties.getString(null, prefix + moduleName + "TreeExpanded", null);
        // A missing value leaves every check as built, while a stored value with no entries
        // unchecks every node.
        Set checked = checkedValue == null ? null : new HashSet(Arrays.asList(checkedValue.split("\n")));
        Set expanded = expandedValue == null ? new HashSet() : new HashSet(Arrays.asList(expandedValue.split("\n")));
        ((DefaultTreeModel) getModel()).nodeStructureChanged(rootNode);
        Enumeration e = rootNode.preorderEnumeration();
        List toExpand = new ArrayList();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node == rootNode) {
                continue;
            }
            String key = nodeKey(node);
            // Without a stored check state the nodes keep the state they were built with.
            if (checked != null && node instanceof CheckTreeNode) {
                ((CheckTreeNode) node).setChecked(checked.contains(key));
            }
            // With no stored expansion at all, every node is expanded.
            if (expanded.contains(key) || expandedValue == null) {
                toExpand.add(node);
            }
        }
        for (Object node : toExpand) {
            // expandPath also opens the parents of each path and has no effect on leaves.
            expandPath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
        }
        repaint();
    }

    /** Re-reads the stored tree state from the properties (the same as restoreState). */
    public void applyPreferences(PreferenceProperties properties, String prefix) {
        restoreState(properties, prefix);
    }

    /**
     * Stores the folders of the given list whose nodes are checked, as read back by
     * FolderTreeUtils.loadCheckedFolders.
     */
    public void saveSelection(GroupFolderData[] folders, PreferenceProperties properties, String key) {
        List selected = new ArrayList();
        Enumeration e = rootNode.preorderEnumeration();
        while (e.hasMoreElements()) {
            Object node = e.nextElement();
            // Only checked folder nodes count, and only folders that are also in the given list.
            // The order follows the tree from the top, and each folder is stored once.
            if (node instanceof CheckTreeNode && ((CheckTreeNode) node).isChecked()
                    && ((CheckTreeNode) node).getUserObject() instanceof GroupFolderData) {
                GroupFolderData folder = (GroupFolderData) ((CheckTreeNode) node).getUserObject();
                for (GroupFolderData f : folders) {
                    if (f != null && sameFolder(f, folder) && !selected.contains(f)) {
                        selected.add(f);
                    }
                }
            }
        }
        saveSelectedFolders((GroupFolderData[]) selected.toArray(new GroupFolderData[selected.size()]), properties, key);
    }

    /**
     * Stores the given folders under key, as read back by FolderTreeUtils.loadCheckedFolders:
     * one "userCode,recordType,folderCode" entry per folder, separated by ';'.
     */
    public void saveSelectedFolders(GroupFolderData[] folders, PreferenceProperties properties, String key) {
        StringBuilder value = new StringBuilder();
        for (GroupFolderData folder : folders) {
            if (value.length() > 0) {
                value.append(';');
            }
            // User 12, folder 5 gives "12,<type name>,5"; an empty array stores an empty value.
            value.append(folder.getUserCode()).append(',').append(folder.getRecordType().name()).append(',')
                    .append(folder.getFolderCode());
        }
        properties.setValue(null, key, value.toString());
    }

    private static boolean sameFolder(GroupFolderData a, GroupFolderData b) {
        // Folders match by user, folder code and record type, not by object identity.
        return a.getUserCode() == b.getUserCode() && a.getFolderCode() == b.getFolderCode()
                && a.getRecordType() == b.getRecordType();
    }

    /** A key that finds the node again after a rebuild: the path of user-object names. */
    private static String nodeKey(DefaultMutableTreeNode node) {
        StringBuilder key = new StringBuilder();
        Object[] path = node.getUserObjectPath();
        // Starts at 1 to skip the root. A folder node under user 12 gives "/U12/F12.<type
        // name>.5", so keys still match after a rebuild with new objects.
        for (int i = 1; i < path.length; i++) {
            key.append('/').append(objectKey(path[i]));
        }
        return key.toString();
    }

    private static String objectKey(Object o) {
        if (o instanceof GroupFolderData) {
            GroupFolderData f = (GroupFolderData) o;
            return "F" + f.getUserCode() + "." + f.getRecordType().name() + "." + f.getFolderCode();
        }
        if (o instanceof com.uvc.data.UserInfoData) {
            return "U" + ((com.uvc.data.UserInfoData) o).getUserCode();
        }
        // '/' and newline are replaced because they separate path parts and saved entries.
        return String.valueOf(o).replace('/', '_').replace('\n', ' ');
    }

    private void handleMouse(MouseEvent e) {
        if (e.isPopupTrigger()) {
            openPopup(e);
            return;
        }
        // Only a plain left click on a check box toggles; a click on the text is left to the
        // default row selection.
        if (!isEnabled() || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (path == null || !(path.getLastPathComponent() instanceof CheckTreeNode)) {
            return;
        }
        Rectangle bounds = getPathBounds(path);
        // The box is taken as wide as a default check box, at the line start: left in
        // left-to-right, right otherwise.
        int boxWidth = new JCheckBox().getPreferredSize().width;
        boolean onBox = getComponentOrientation().isLeftToRight()
                ? e.getX() < bounds.x + boxWidth
                : e.getX() > bounds.x + bounds.width - boxWidth;
        if (!onBox) {
            return;
        }
        CheckTreeNode node = (CheckTreeNode) path.getLastPathComponent();
        // The clicked node's new state is applied to its whole subtree, even where children
        // differed.
        boolean checked = !node.isChecked();
        setCheckedAll(node, checked);
        setSelectionPath(path);
        // checkMode is true only while listeners run, so they can tell a click from calls to
        // setCheckedAll or restoreState.
        checkMode = true;
        try {
            // Old and new value always differ, so the event is never dropped as unchanged.
            firePropertyChange("CheckActionEvent", !checked, checked);
        } finally {
            checkMode = false;
        }
    }

    private void openPopup(MouseEvent e) {
        TreePath path = getPathForLocation(e.getX(), e.getY());
        Object userObject = null;
        if (path != null) {
            // A right click selects the node first; outside any row the menu opens with a null
            // node.
            setSelectionPath(path);
            Object last = path.getLastPathComponent();
            if (last instanceof DefaultMutableTreeNode) {
                userObject = ((DefaultMutableTreeNode) last).getUserObject();
            }
        }
        showPopupMenu(this, e.getPoint(), userObject);
    }

    /** Check box, icon and text of a node, in the node's colours. */
    private final class CheckRenderer extends JPanel implements TreeCellRenderer {

        private final JCheckBox box = new JCheckBox();
        private final JLabel label = new JLabel();

        CheckRenderer() {
            super(new BorderLayout(2, 0));
            setOpaque(false);
            box.setOpaque(false);
            box.setBorder(BorderFactory.createEmptyBorder());
            // Opaque label, transparent panel: only the text area takes the selection or node
            // background.
            label.setOpaque(true);
            label.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
            add(box, BorderLayout.LINE_START);
            add(label, BorderLayout.CENTER);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // One component paints every row, so each call sets visibility, icon, border and
            // colours anew; otherwise the previous row's values would carry over.
            Color text = null;
            Color back = null;
            if (value instanceof CheckTreeNode) {
                CheckTreeNode node = (CheckTreeNode) value;
                box.setVisible(node.isCheckable());
                box.setSelected(node.isChecked());
                label.setText(String.valueOf(node.getUserObject()));
                label.setIcon(node.getIcon());
                text = node.getTextColor();
                back = node.getColor();
            } else {
                box.setVisible(false);
                label.setText(String.valueOf(value));
                label.setIcon(null);
            }
            boolean dropTarget = dropTargetPath != null && value == dropTargetPath.getLastPathComponent();
            label.setBorder(dropTarget ? BorderFactory.createLineBorder(UIManager.getColor("Tree.selectionBackground"), 1)
                    : BorderFactory.createEmptyBorder(1, 2, 1, 2));
            if (selected) {
                label.setBackground(UIManager.getColor("Tree.selectionBackground"));
                label.setForeground(UIManager.getColor("Tree.selectionForeground"));
            } else {
                // Node colours apply only when the row is not selected; a null colour falls back
                // to the tree's.
                label.setBackground(back != null ? back : tree.getBackground());
                label.setForeground(text != null ? text : tree.getForeground());
            }
            label.setFont(tree.getFont());
            box.setEnabled(tree.isEnabled());
            return this;
        }
    }
}
