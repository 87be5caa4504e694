package folders;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.ui.DialogBase;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Chooses which of the user's folders to share: the default folder and the user's own folders,
 * the selected folder chosen first. getResult gives the chosen folder after OK.
 */
public class FolderShareDialog extends DialogBase {

    private final DefaultListModel listModel = new DefaultListModel();
    private final JList list = new JList(listModel);
    private GroupFolderData result;

    /**
     * @param folders       the user's folders
     * @param defaultFolder the user's default folder, listed first (may be null)
     * @param selected      the folder chosen first (may be null)
     */
    public FolderShareDialog(Frame owner, boolean modal, RecordType recordType, GroupFolderData[] folders,
            GroupFolderData defaultFolder, GroupFolderData selected, AbstractApplication application) {
        super(owner, modal);
        setTitle(LocaleUtils.getString("Resources/Task/LocaleInfo", "Share_Task_Folder"));
        // The default folder is listed first whatever its record type.
        if (defaultFolder != null) {
            listModel.addElement(defaultFolder);
        }
        if (folders != null) {
            for (GroupFolderData f : folders) {
                // Only folders of the given record type; nulls and folders already listed (the
                // default folder among them) are skipped.
                if (f != null && f.getRecordType() == recordType && !listModel.contains(f)) {
                    listModel.addElement(f);
                }
            }
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A selected folder that is not listed is ignored; with a null default too,
        // setSelectedValue clears the selection.
        list.setSelectedValue(selected != null && listModel.contains(selected) ? selected : defaultFolder, true);
        // Falls back to the first entry; an empty list leaves nothing selected, and getResult then
        // gives null.
        if (list.getSelectedIndex() < 0 && listModel.size() > 0) {
            list.setSelectedIndex(0);
        }
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(260, 220));
        JLabel label = new JLabel(LocaleUtils.getString("Resources/Task/LocaleInfo", "Choose_the_folder_to_share:"));
        label.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        getContentPane().add(label, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);
    }

    @Override
    public boolean confirm() {
        // Read before super.confirm, which may close the dialog.
        result = (GroupFolderData) list.getSelectedValue();
        return super.confirm();
    }

    /** The chosen folder, after OK; null before or when nothing was chosen. */
    public GroupFolderData getResult() {
        return result;
    }
}
