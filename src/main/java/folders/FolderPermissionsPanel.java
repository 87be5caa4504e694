/*
 * Lets the user pick a background and a text colour for each user and folder of a module. The
 * colours are held in Row objects that the table model reads and the buttons edit. The constructor
 * loads the module's stored colour entries into the rows. initializeComponents builds the table
 * and buttons, and choose and the reset button change the selected row and mark the panel
 * modified. doOk merges the rows back into the stored entries, pushes each row's colours onto its
 * user or folder object and asks the refresher to redraw; the order of rows is the table's row
 * order.
 */
package folders;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.data.UserInfoData;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.services.UserPreferenceData;
import com.uvc.utils.LocaleUtils;

import shared.ColorSettingsHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Preference panel of the colours of the users and folders in a module's folder tree: one row per
 * user and per folder, with its background and text colour. OK stores the colours in the user's
 * settings, sets them on the users and folders shown and tells the module (UPDATEPREFUSERCOLORS).
 */
public class FolderPermissionsPanel extends AbstractPreferencePanel {

    private final int module;
    private final RefreshScreenInterface refresher;
    private final UserPreferenceData settings;
    /** One entry per row: the user or folder, and its two colours. */
    private final List rows = new ArrayList();
    /**
     * Created in initializeComponents together with table; choose and the reset handler run only
     * from buttons made there, so they never see these fields null.
     */
    private ColorTableModel tableModel;
    private JTable table;
    /**
     * Set by any colour change or reset and cleared by doOk; isModified returns it whatever flags
     * are passed.
     */
    private boolean modified = false;

    /**
     * @param module   the module whose colours are edited (2 tasks)
     * @param users    the users shown in the tree (UserInfoData)
     * @param folders  the folders shown in the tree (GroupFolderData)
     * @param userCode the signed-in user; the colours are kept in this session's settings, which are theirs
     */
    public FolderPermissionsPanel(int module, List users, List folders, int userCode, RefreshScreenInterface refresher,
            AbstractApplication application) {
        this.module = module;
        this.refresher = refresher;
        this.settings = (UserPreferenceData) application.getUserPreferenceData();
        // Read once to fill the rows; doOk reads the settings again, so it merges with what is
        // stored at OK time.
        UserColorsAndSettingsData[] stored = settings.getUserColorsAndSettingsData(module);
        for (Object o : users) {
            UserInfoData user = (UserInfoData) o;
            // Users get folder code -1, which makes matches ignore the record type for them.
            Row row = new Row(user, user.getUserCode(), -1, RecordType.DEFAULT);
            row.read(stored);
            rows.add(row);
        }
        // Folders are appended after all users, so the table lists every user first and then every
        // folder.
        for (Object o : folders) {
            GroupFolderData folder = (GroupFolderData) o;
            Row row = new Row(folder, folder.getUserCode(), folder.getFolderCode(), folder.getRecordType());
            row.read(stored);
            rows.add(row);
        }
        setLayout(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    @Override
    protected void initializeComponents() {
        tableModel = new ColorTableModel();
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Both colour columns report Color.class in getColumnClass, so this renderer draws them
        // and the name column keeps the default renderer.
        table.setDefaultRenderer(Color.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus,
                    int row, int column) {
                // Passing "" stops the default renderer from printing the Color's text. The cell
                // then shows a swatch of the colour, or the table's background with the localized
                // word for default when no colour is set.
                super.getTableCellRendererComponent(t, "", selected, focus, row, column);
                setBackground(value == null ? t.getBackground() : (Color) value);
                setText(value == null ? LocaleUtils.getString("Resources/LocaleInfo", "Default") : "");
                return this;
            }
        });
        JButton background = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Background_Color..."));
        background.addActionListener(e -> choose(true));
        JButton text = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Text_Color..."));
        text.addActionListener(e -> choose(false));
        JButton reset = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Default"));
        reset.addActionListener(e -> {
            // The table has no sorter, so the selected view index is also the index into rows.
            int index = table.getSelectedRow();
            if (index >= 0) {
                Row row = (Row) rows.get(index);
                // With both colours null, doOk stores no entry for this row and drops any stored
                // entry it matches.
                row.color = null;
                row.textColor = null;
                modified = true;
                tableModel.fireTableRowsUpdated(index, index);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        buttons.add(background);
        buttons.add(text);
        buttons.add(reset);
        add(new JLabel(getTitle()), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private void choose(boolean background) {
        int index = table.getSelectedRow();
        if (index < 0) {
            return;
        }
        Row row = (Row) rows.get(index);
        // The dialog starts at the current colour of the chosen kind. It returns null on cancel,
        // which leaves the row and the modified flag untouched.
        Color chosen = JColorChooser.showDialog(this, getTitle(), background ? row.color : row.textColor);
        if (chosen != null) {
            if (background) {
                row.color = chosen;
            } else {
                row.textColor = chosen;
            }
            modified = true;
            tableModel.fireTableRowsUpdated(index, index);
        }
    }

    @Override
    public String getTitle() {
        return LocaleUtils.getString("Resources/Task/LocaleInfo", "Change_Colors");
    }

    @Override
    public boolean isModified(int flags) {
        return modified;
    }

    /**
     * Stores the colours of the rows that have any (other entries of the module are kept) and gives
     * every user and folder its colours, which the module's tree is rebuilt from.
     */
    @Override
    public boolean doOk(boolean closing) {
        // Example: stored entries exist for user 5 and user 9, only user 5 is shown, and it was
        // reset to default. The entry for user 5 matches a row and is skipped, the entry for user
        // 9 is kept, and nothing is added for user 5, so only user 9's entry is stored.
        List entries = new ArrayList();
        for (UserColorsAndSettingsData s : settings.getUserColorsAndSettingsData(module)) {
            boolean shown = false;
            for (Object o : rows) {
                shown |= ((Row) o).matches(s);
            }
            if (!shown) {
                entries.add(s);
            }
        }
        for (Object o : rows) {
            Row row = (Row) o;
            // Built for every row, coloured or not, so each user or folder also gets its colours
            // applied when both are null.
            UserColorsAndSettingsData[] own = {new UserColorsAndSettingsData(row.userCode, row.folderCode,
                    row.recordType, row.color, row.textColor)};
            if (row.color != null || row.textColor != null) {
                entries.add(own[0]);
            }
            if (row.item instanceof GroupFolderData) {
                ((GroupFolderData) row.item).applyColorSettingsToFolder(own);
            } else {
                ColorSettingsHelper.apply((UserInfoData) row.item, own);
            }
        }
        settings.setUserColorsAndSettingsData(module,
                (UserColorsAndSettingsData[]) entries.toArray(new UserColorsAndSettingsData[entries.size()]));
        modified = false;
        // Sent only after the settings are stored and every item has its colours, so the module
        // rebuilds from the new values.
        refresher.refreshScreen(RefreshType.UPDATEPREFUSERCOLORS, Boolean.TRUE);
        return true;
    }

    /** A user (folder code -1) or a folder, with its colours. */
    private static final class Row {

        final Object item;
        final int userCode;
        final int folderCode;
        final RecordType recordType;
        Color color;
        Color textColor;

        Row(Object item, int userCode, int folderCode, RecordType recordType) {
            this.item = item;
            this.userCode = userCode;
            this.folderCode = folderCode;
            this.recordType = recordType;
        }

        /**
         * For a user row (folder code -1) only the user and folder codes are compared; a folder
         * row also needs the same record type.
         */
        boolean matches(UserColorsAndSettingsData s) {
            return s.getUserCode() == userCode && s.getFolderCode() == folderCode
                    && (folderCode == -1 || s.getRecordType() == recordType);
        }

        /**
         * Every stored entry is checked with no early exit, so when several match, the last one's
         * colours win; with none, both colours stay null.
         */
        void read(UserColorsAndSettingsData[] stored) {
            for (UserColorsAndSettingsData s : stored) {
                if (matches(s)) {
                    color = s.getColor();
                    textColor = s.getTextColor();
                }
            }
        }
    }

    private final class ColorTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            return LocaleUtils.getString("Resources/LocaleInfo",
                    column == 0 ? "Name" : column == 1 ? "Background_Color" : "Text_Color");
        }

        @Override
        public Class getColumnClass(int column) {
            return column == 0 ? String.class : Color.class;
        }

        @Override
        public Object getValueAt(int index, int column) {
            Row row = (Row) rows.get(index);
            if (column == 0) {
                // Users show their full name; folders show their toString text after four spaces,
                // which sets them apart from the users listed above them.
                return row.item instanceof UserInfoData ? ((UserInfoData) row.item).getFullName()
                        : "    " + row.item;
            }
            return column == 1 ? row.color : row.textColor;
        }
    }
}
