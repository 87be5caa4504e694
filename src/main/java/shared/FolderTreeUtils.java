package shared;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import com.uvc.data.GroupFolderData;
import com.uvc.utils.PreferenceProperties;

/**
 * Helpers for the folder check-trees: the stored folder selection and the placing of sub-folder
 * nodes under their parents.
 */
public final class FolderTreeUtils {
    private FolderTreeUtils() {
    }

    /**
     * The folders of allFolders stored as checked under key (as common.TaskTree.saveSelectedFolders
     * writes them: "userCode,RECORDTYPE,folderCode" entries separated by ';'). When nothing is
     * stored yet, the default folder alone (none when it is null).
     */
    public static GroupFolderData[] loadCheckedFolders(GroupFolderData defaultFolder, List allFolders,
            PreferenceProperties properties, String key) {
        // A missing properties object counts as nothing stored. A stored value that is empty is
        // not null, so it yields no folders rather than the default one.
        String value = properties == null ? null : properties.getProperty(null, key, null);
        if (value == null) {
            return defaultFolder == null ? new GroupFolderData[0] : new GroupFolderData[] { defaultFolder };
        }
        List<String> keys = new ArrayList<String>();
        // Entries are trimmed, and blank ones (such as one after a trailing ';') are dropped.
        for (String entry : value.split(";")) {
            if (entry.trim().length() > 0) {
                keys.add(entry.trim());
            }
        }
        List<GroupFolderData> checked = new ArrayList<GroupFolderData>();
        for (Object o : allFolders) {
            if (o instanceof GroupFolderData) {
                GroupFolderData f = (GroupFolderData) o;
                // Built the same way as the stored entries, for example "1,TASK,7". Renaming a
                // RecordType constant therefore stops its stored selections from matching.
                String k = f.getUserCode() + "," + f.getRecordType().name() + "," + f.getFolderCode();
                // Entries of allFolders that are not folders are ignored, and a folder listed
                // twice is added once. The result follows the order of allFolders, not the stored
                // order.
                if (keys.contains(k) && !containsFolder(checked.toArray(new GroupFolderData[0]), f)) {
                    checked.add(f);
                }
            }
        }
        return checked.toArray(new GroupFolderData[checked.size()]);
    }

    /**
     * Puts a sub-folder node under the node of its parent folder (same user and record type, found
     * in nodes). Without one it goes under the root node for its record type: projectRoot for
     * PROJECT, assignedRoot for ASSIGNEDTASK, taskRoot otherwise (taskRoot also when the other
     * one is null).
     */
    public static void attachToParent(DefaultMutableTreeNode node, List<? extends DefaultMutableTreeNode> nodes,
            DefaultMutableTreeNode taskRoot, DefaultMutableTreeNode assignedRoot, DefaultMutableTreeNode projectRoot) {
        Object o = node.getUserObject();
        if (!(o instanceof GroupFolderData)) {
            // A node that holds no folder always goes under taskRoot.
            taskRoot.add(node);
            return;
        }
        GroupFolderData folder = (GroupFolderData) o;
        // A parent code of 0 skips the search and sends the node straight to a root.
        if (folder.getParentCode() != 0) {
            for (DefaultMutableTreeNode candidate : nodes) {
                // Skips the node itself, and any candidate lying under the node. Adding the node
                // below its own descendant would make a cycle, and DefaultMutableTreeNode rejects
                // that with an IllegalArgumentException.
                if (candidate != node && candidate.getUserObject() instanceof GroupFolderData) {
                    GroupFolderData parent = (GroupFolderData) candidate.getUserObject();
                    if (parent.getFolderCode() == folder.getParentCode() && parent.getUserCode() == folder.getUserCode()
                            && parent.getRecordType() == folder.getRecordType() && !candidate.isNodeAncestor(node)) {
                        // The first matching parent wins. add also takes the node away from any
                        // earlier parent.
                        candidate.add(node);
                        return;
                    }
                }
            }
        }
        DefaultMutableTreeNode root = taskRoot;
        if (folder.getRecordType() == GroupFolderData.RecordType.PROJECT && projectRoot != null) {
            root = projectRoot;
        } else if (folder.getRecordType() == GroupFolderData.RecordType.ASSIGNEDTASK && assignedRoot != null) {
            root = assignedRoot;
        }
        root.add(node);
    }

    /** Whether the list holds the folder (same user, record type and folder code). */
    public static boolean containsFolder(GroupFolderData[] folders, GroupFolderData folder) {
        if (folders == null || folder == null) {
            return false;
        }
        for (GroupFolderData f : folders) {
            // Folders match by their codes, not by identity. Null entries are skipped.
            if (f != null && f.getUserCode() == folder.getUserCode() && f.getFolderCode() == folder.getFolderCode()
                    && f.getRecordType() == folder.getRecordType()) {
                return true;
            }
        }
        return false;
    }
}
