package folders;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.ui.DialogBase;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.utils.LocaleUtils;

import common.EventRegistry;
import common.db.FolderQuery;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Creates a folder (folder null) or edits one: its name, for a new folder the folder it goes
 * under, and (with sharing shown) what others who see the folder may do: read only or full
 * access. OK stores it on the server and tells the refresher that the folders changed.
 */
public class FolderEditDialog extends DialogBase {

    private final GroupFolderData folder;
    private final int userCode;
    private final RecordType recordType;
    private final List folders;
    private final RefreshScreenInterface refresher;
    private final AbstractApplication application;
    private final JTextField nameField = new JTextField(24);
    private final JComboBox parentCombo = new JComboBox();
    private final JComboBox accessCombo = new JComboBox();
    private final boolean showSharing;

    /**
     * @param folder        the folder to edit; null creates one
     * @param defaultFolder the folder is the user's default folder (it has no parent to choose)
     * @param parent        the folder a new one goes under first; null: top level
     * @param folders       the user's folders (the possible parents)
     * @param showSharing   whether the access of others is shown
     * @param module        the module of the folder (2 tasks)
     * @param refresher     told (UPDATEPREFFOLDERS) when the folder was stored
     */
    public FolderEditDialog(Frame owner, boolean modal, GroupFolderData folder, boolean defaultFolder, int userCode,
            RecordType recordType, GroupFolderData parent, List folders, boolean showSharing, int module,
            RefreshScreenInterface refresher, AbstractApplication application) {
        super(owner, modal);
        this.folder = folder;
        this.userCode = userCode;
        this.recordType = recordType;
        this.folders = folders;
        this.refresher = refresher;
        this.application = application;
        this.showSharing = showSharing;
        setTitle(LocaleUtils.getString("Resources/Task/LocaleInfo", folder == null ? "New_Task_Folder" : "Edit_Task_Folder"));

        nameField.setText(folder == null ? "" : folder.getDescription());
        // Index 0 is the "None" text and the folders follow, so the loop at 955 starts at 1 and
        // its cast holds.
        parentCombo.addItem(LocaleUtils.getString("Resources/LocaleInfo", "None"));
        if (folders != null) {
            for (Object o : folders) {
                GroupFolderData f = (GroupFolderData) o;
                // The edited folder is not offered as its own parent.
                if (folder == null || f.getFolderCode() != folder.getFolderCode()) {
                    parentCombo.addItem(f);
                }
            }
        }
        int parentCode = folder != null ? folder.getParentCode() : parent != null ? parent.getFolderCode() : 0;
        for (int i = 1; i < parentCombo.getItemCount(); i++) {
            // A parent code of 0 selects nothing, which leaves "None" selected.
            if (((GroupFolderData) parentCombo.getItemAt(i)).getFolderCode() == parentCode && parentCode != 0) {
                parentCombo.setSelectedIndex(i);
            }
        }
        // Only a new folder chooses its place; an existing one keeps it.
        parentCombo.setEnabled(folder == null && !defaultFolder);
        accessCombo.addItem(LocaleUtils.getString("Resources/Task/LocaleInfo", "Read_Only"));
        accessCombo.addItem(LocaleUtils.getString("Resources/Task/LocaleInfo", "Full"));
        // A new folder defaults to Full. Otherwise the permission type is used when set, else the
        // low nibble of the user access, e.g. 0x21 gives 1. Only 1 selects Read only.
        int access = folder == null ? 2 : folder.getPermissionType() > 0 ? folder.getPermissionType()
                : (folder.getUserAccess() & 0xf);
        accessCombo.setSelectedIndex(access == 1 ? 0 : 1);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.LINE_START;
        c.gridx = 0;
        c.gridy = 0;
        form.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "Name:")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(nameField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        form.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "Parent_Folder:")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(parentCombo, c);
        if (showSharing) {
            c.gridx = 0;
            c.gridy = 2;
            c.fill = GridBagConstraints.NONE;
            form.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "Access_Level:")), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(accessCombo, c);
        }
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);
    }

    @Override
    public boolean confirm() {
        String name = nameField.getText().trim();
        // An empty or blank name is refused and the dialog stays open.
        if (name.length() == 0) {
            JOptionPane.showMessageDialog(this, LocaleUtils.getString("Resources/LocaleInfo", "Please_enter_a_name."),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        boolean stored;
        if (folder == null) {
            Object parent = parentCombo.getSelectedItem();
            // The "None" entry is a string, not a folder, so it gives parent 0 (top level).
            int parentCode = parent instanceof GroupFolderData ? ((GroupFolderData) parent).getFolderCode() : 0;
            int code = FolderQuery.insertFolder(application.getGlobalPool(), userCode, recordType, parentCode, name,
                    folders == null ? 0 : folders.size());
            // A negative code means the insert failed.
            stored = code >= 0;
            // Only Read only needs a second write: the new folder is rebuilt with the returned
            // code and given permission 1. With Full, the result of the insert stands.
            if (stored && showSharing && accessCombo.getSelectedIndex() == 0) {
                GroupFolderData created = new GroupFolderData(code, userCode, parentCode, name,
                        folders == null ? 0 : folders.size(), recordType);
                created.setPermissionType(1);
                stored = FolderQuery.updateFolder(application.getGlobalPool(), created);
            }
        } else {
            folder.setDescription(name);
            // Without the sharing row, the folder's permission is left as it was.
            if (showSharing) {
                folder.setPermissionType(accessCombo.getSelectedIndex() == 0 ? 1 : 2);
            }
            stored = FolderQuery.updateFolder(application.getGlobalPool(), folder);
        }
        // On any failure the user is warned and the dialog stays open.
        if (!stored) {
            JOptionPane.showMessageDialog(this, LocaleUtils.getString("Resources/LocaleInfo",
                    "The_folder_could_not_be_saved."), getTitle(), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // The dialog is confirmed only after the folder was stored.
        boolean result = super.confirm();
        if (refresher != null) {
            // As in a folder delete: the panels that registered with the preference data reload
            // the folders (the tree) at the end of the update.
            EventRegistry data = (EventRegistry) application.getUserPreferenceData();
            data.beginFolderUpdate();
            refresher.refreshScreen(RefreshType.UPDATEPREFFOLDERS, null);
            data.endFolderUpdate();
        }
        return result;
    }
}
