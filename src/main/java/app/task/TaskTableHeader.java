package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.UserInfoData;
import com.uvc.gui.cell.CellStyle;
import com.uvc.ui.SubMenu;
import com.uvc.ui.table.CellValue;
import com.uvc.ui.table.ColumnInfo;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.PreferenceProperties;

import common.CustomField;
import common.CustomFieldUtils;
import common.items.TaskItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Element;

/**
 * Header of the task table. It owns the table's columns: the model's fixed columns plus one column
 * per custom field of the shown user, which columns are visible and in what order and width (stored
 * in the user's properties), and the sort column. A click on a column sorts by it (again: reverses
 * the order) and reloads the list; a right click offers the columns to show.
 */
class TaskTableHeader extends JTableHeader {

    private final TaskTableModel model;
    private final AbstractApplication application;
    /** Custom fields of the current user, in column order after the fixed columns. */
    private List customFields = new ArrayList();
    /** Parsed custom field values per task id, dropped when the task changes. */
    private final Map customValues = new HashMap();
    private UserInfoData currentUser;
    private UserInfoData[] users = new UserInfoData[0];
    private PreferenceProperties properties;
    private String propertyKey;
    private int sortIndex = -1;
    private boolean ascending = true;
    private boolean applying = false;

    TaskTableHeader(TaskTableModel model, AbstractApplication application) {
        super(new DefaultTableColumnModel());
        this.model = model;
        this.application = application;
        setReorderingAllowed(true);
        setDefaultRenderer(new SortRenderer());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showColumnMenu(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showColumnMenu(e);
                }
                // A drag or a resize ends here; the final layout is stored once.
                saveColumns();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A click that ends a resize does not sort.
                if (e.getButton() != MouseEvent.BUTTON1 || getResizingColumn() != null) {
                    return;
                }
                int viewColumn = columnAtPoint(e.getPoint());
                if (viewColumn < 0) {
                    return;
                }
                // The sort is kept by model index, so it survives moving the column.
                int index = getColumnModel().getColumn(viewColumn).getModelIndex();
                if (index == sortIndex) {
                    ascending = !ascending;
                } else {
                    sortIndex = index;
                    ascending = true;
                }
                repaint();
                reloadList();
            }
        });
    }

    @Override
    public void setTable(JTable table) {
        super.setTable(table);
        if (table != null) {
            // If the table built columns from the model on every structure change, it would throw
            // away the stored layout and the custom field columns. From here on it shares this
            // header's column model instead.
            table.setAutoCreateColumnsFromModel(false);
            table.setColumnModel(getColumnModel());
        }
    }

    /** The header is shown as the scroll pane's column header, with the column menu in its corner. */
    void attachScrollPane(JScrollPane scrollPane) {
        scrollPane.setColumnHeaderView(this);
        JLabel corner = new JLabel("\u2630", SwingConstants.CENTER);
        corner.setToolTipText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Headers"));
        corner.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showColumnMenu(e);
            }
        });
        scrollPane.setCorner(JScrollPane.UPPER_TRAILING_CORNER, corner);
    }

    /**
     * Reads the column layout stored under key: "name:width" entries of the visible columns in
     * their order, separated by ','. Without a stored layout the columns marked visible show in
     * model order.
     */
    void loadColumns(PreferenceProperties properties, String key) {
        this.properties = properties;
        this.propertyKey = key;
        applyColumns();
    }

    /**
     * Builds the columns again from the stored layout (after the custom fields or the layout
     * changed), on the Swing thread: the user list is set from a background load.
     */
    void reloadColumns() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::reloadColumns);
        } else if (properties != null) {
            applyColumns();
        }
    }

    void setCurrentUser(UserInfoData user) {
        this.currentUser = user;
        loadCustomFields();
    }

    void setUsers(UserInfoData[] users) {
        this.users = users;
        loadCustomFields();
    }

    /** A task changed: its custom field values are read again when next shown. */
    void updateItem(TaskItem item) {
        if (item != null) {
            // The cache is keyed by task id.
            customValues.remove(item.getId());
        }
    }

    /** Forgets the cached custom values before the rows are rebuilt. */
    void reset() {
        customValues.clear();
    }

    /** Model index of the sort column, -1 when the list is not sorted by a column. */
    int getSortIndex() {
        return sortIndex;
    }

    boolean isAscending() {
        return ascending;
    }

    /** Whether the column with this model index is shown. */
    boolean isOptionEnabled(int modelIndex) {
        return viewIndexOf(modelIndex) >= 0;
    }

    /** The cell of a custom field column (model index past the fixed columns) for one task. */
    CellValue getCustomValue(int columnIndex, TaskItem item, String customFieldsXml, CellStyle style) {
        // The index is shifted past the fixed columns. With 12 fixed columns, model index 14 is
        // custom field 2.
        int fieldIndex = columnIndex - model.columns.length;
        String[] values = (String[]) customValues.get(item.getId());
        if (values == null) {
            values = readCustomValues(customFieldsXml);
            customValues.put(item.getId(), values);
        }
        // A missing or out-of-range value shows as an empty cell.
        String text = (fieldIndex >= 0 && fieldIndex < values.length && values[fieldIndex] != null)
                ? values[fieldIndex] : "";
        return new CellValue(text, style, text);
    }

    /** Keeps the group-by radio items of menu in step with the module's grouping. */
    void updateGroupByMenu(SubMenu menu) {
        ((TaskTable) getTable()).taskPanel.actions.updateGroupByMenuSelection(menu);
    }

    /** Fills menu with one radio item per shown column (selected: the sort column) and the order items. */
    void updateSortByMenu(SubMenu menu) {
        menu.removeAll();
        ButtonGroup columnsGroup = new ButtonGroup();
        TableColumnModel columns = getColumnModel();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            final int index = columns.getColumn(i).getModelIndex();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(columnTitle(index), index == sortIndex);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sortIndex = index;
                    repaint();
                    reloadList();
                }
            });
            columnsGroup.add(item);
            menu.add(item);
        }
        menu.addSeparator();
        ButtonGroup orderGroup = new ButtonGroup();
        JRadioButtonMenuItem up = new JRadioButtonMenuItem(
                LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Ascending"), ascending);
        JRadioButtonMenuItem down = new JRadioButtonMenuItem(
                LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Descending"), !ascending);
        ActionListener order = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ascending = e.getSource() == up;
                repaint();
                reloadList();
            }
        };
        up.addActionListener(order);
        down.addActionListener(order);
        orderGroup.add(up);
        orderGroup.add(down);
        menu.add(up);
        menu.add(down);
    }

    private void reloadList() {
        if (getTable() instanceof TaskTable) {
            ((TaskTable) getTable()).taskPanel.onRefresh(RefreshType.NORMAL);
        }
    }

    private void loadCustomFields() {
        // Without a current user, the fields of the first listed user are used.
        UserInfoData user = currentUser != null ? currentUser : (users.length > 0 ? users[0] : null);
        List fields = new ArrayList();
        if (user != null) {
            String[] templates = application.getUserPreferenceData().getModuleCustomFieldsTemplates(1,
                    user.getUserCode());
            List created = CustomFieldUtils.parseTemplates(templates, true);
            if (created != null) {
                fields = created;
            }
        }
        customFields = fields;
        // Cached values are stored by position in the field list, so they lose their meaning once
        // the fields change.
        customValues.clear();
        reloadColumns();
    }

    private String[] readCustomValues(String xml) {
        String[] values = new String[customFields.size()];
        // With no fields this returns an empty array. A null or empty XML gives all nulls, which
        // show as "".
        if (xml == null || xml.length() == 0 || values.length == 0) {
            return values;
        }
        List fields = CustomFieldUtils.parseTemplates(application.getUserPreferenceData()
                .getModuleCustomFieldsTemplates(1, currentUser != null ? currentUser.getUserCode() : 0), true);
        Element element = CustomFieldUtils.findElement(CustomFieldUtils.parseDocument(xml), "UVCFields1.0");
        if (fields == null || element == null) {
            return values;
        }
        CustomFieldUtils.readValues(fields, element);
        int i = 0;
        // Values are matched to columns by position, so the field templates must list the fields
        // in the order of customFields. Any extra fields are dropped.
        for (Iterator it = fields.iterator(); it.hasNext() && i < values.length; i++) {
            values[i] = ((CustomField) it.next()).getValue();
        }
        return values;
    }

    private String columnTitle(int modelIndex) {
        if (modelIndex < model.columns.length) {
            ColumnInfo info = model.columns[modelIndex];
            String title = info.toString();
            return title.length() > 0 ? title : LocaleUtils.getString(info.bundle, info.name);
        }
        int fieldIndex = modelIndex - model.columns.length;
        return fieldIndex < customFields.size()
                ? CustomFieldUtils.getDisplayName(((CustomField) customFields.get(fieldIndex)).name) : "";
    }

    private String columnName(int modelIndex) {
        if (modelIndex < model.columns.length) {
            ColumnInfo info = model.columns[modelIndex];
            // Custom columns are stored as "Custom.<field name>". modelIndexOf checks fixed
            // columns first, so a fixed column wins a name clash.
            return info.name != null ? info.name : info.key;
        }
        int fieldIndex = modelIndex - model.columns.length;
        return fieldIndex < customFields.size() ? "Custom." + ((CustomField) customFields.get(fieldIndex)).name : "";
    }

    private int modelIndexOf(String name) {
        int total = model.columns.length + customFields.size();
        for (int i = 0; i < total; i++) {
            if (columnName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private int viewIndexOf(int modelIndex) {
        TableColumnModel columns = getColumnModel();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            if (columns.getColumn(i).getModelIndex() == modelIndex) {
                return i;
            }
        }
        return -1;
    }

    private TableColumn createColumn(int modelIndex, int width) {
        TableColumn column = new TableColumn(modelIndex, width);
        // Icon columns have no title in the header (their icon stands for it); menus name them.
        column.setHeaderValue(modelIndex < model.columns.length ? model.columns[modelIndex].toString()
                : columnTitle(modelIndex));
        if (modelIndex < model.columns.length) {
            ColumnInfo info = model.columns[modelIndex];
            // The minimum width is never below 5 pixels.
            column.setMinWidth(Math.max(info.minWidth, 5));
            column.setResizable(info.resizable);
            if (info.editor != null) {
                column.setCellEditor(info.editor);
            }
        }
        return column;
    }

    /** Replaces the table's columns by the stored (or default) layout. */
    private void applyColumns() {
        String stored = properties == null ? null : properties.getString(null, propertyKey, null);
        TableColumnModel columns = getColumnModel();
        // Removing and adding columns fires columnRemoved and columnAdded, which call saveColumns.
        // This flag stops the half-built layout from overwriting the stored one.
        applying = true;
        try {
            while (columns.getColumnCount() > 0) {
                columns.removeColumn(columns.getColumn(0));
            }
            boolean[] shown = new boolean[model.columns.length + customFields.size()];
            if (stored != null && stored.length() > 0) {
                for (String entry : stored.split(",")) {
                    // lastIndexOf keeps a ':' inside a field name intact. For example,
                    // "Custom.a:b:120" gives the name "Custom.a:b" and width 120.
                    int colon = entry.lastIndexOf(':');
                    String name = colon < 0 ? entry : entry.substring(0, colon);
                    int index = modelIndexOf(name);
                    // Names that no longer match a column, such as a removed custom field, are
                    // skipped, and so are repeated names.
                    if (index < 0 || shown[index]) {
                        continue;
                    }
                    // An entry with no width gets 75. An unreadable width falls back to the model
                    // width for fixed columns, or to 75 for custom ones.
                    int width = 75;
                    if (colon >= 0) {
                        try {
                            width = Integer.parseInt(entry.substring(colon + 1));
                        } catch (NumberFormatException e) {
                            width = index < model.columns.length ? model.columns[index].width : 75;
                        }
                    }
                    shown[index] = true;
                    columns.addColumn(createColumn(index, width));
                }
            }
            // If nothing stored matched, the fixed columns marked visible are shown. Custom
            // columns never show by default.
            if (columns.getColumnCount() == 0) {
                for (int i = 0; i < model.columns.length; i++) {
                    if (model.columns[i].visible) {
                        columns.addColumn(createColumn(i, model.columns[i].width));
                    }
                }
            }
        } finally {
            applying = false;
        }
        // If the sort column is no longer shown, the list goes back to unsorted.
        if (sortIndex >= 0 && viewIndexOf(sortIndex) < 0) {
            sortIndex = -1;
        }
        if (getTable() != null) {
            getTable().revalidate();
            getTable().repaint();
        }
        resizeAndRepaint();
    }

    /** Writes the current layout (visible columns, order, widths) back to the user's properties. */
    private void saveColumns() {
        if (applying || properties == null) {
            return;
        }
        StringBuilder value = new StringBuilder();
        TableColumnModel columns = getColumnModel();
        for (int i = 0; i < columns.getColumnCount(); i++) {
            TableColumn column = columns.getColumn(i);
            if (value.length() > 0) {
                value.append(',');
            }
            // This writes entries like "a:120,Custom.b:75" in view order, which is the format
            // applyColumns reads back.
            value.append(columnName(column.getModelIndex())).append(':').append(column.getWidth());
        }
        properties.setValue(null, propertyKey, value.toString());
    }

    @Override
    public void columnAdded(TableColumnModelEvent e) {
        super.columnAdded(e);
        saveColumns();
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
        super.columnRemoved(e);
        saveColumns();
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
        super.columnMoved(e);
        // While the header is being dragged, columnMoved fires repeatedly. The layout is stored
        // once, on mouse release.
        if (e.getFromIndex() != e.getToIndex() && getDraggedColumn() == null) {
            saveColumns();
        }
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
        super.columnMarginChanged(e);
        // The same applies to a resize in progress, which is saved on release.
        if (getResizingColumn() == null) {
            saveColumns();
        }
    }

    /** The popup of columns to show; Subject (model column 1) always stays. */
    private void showColumnMenu(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        addColumnItems(menu);
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /** Fills the View menu's Headers submenu with the same column items as the header's popup. */
    void updateHeadersMenu(SubMenu menu) {
        menu.removeAll();
        addColumnItems(menu);
    }

    /** One check item per column (ticked: shown) that shows or hides it; Subject (model column 1) always stays. */
    private void addColumnItems(JComponent menu) {
        int total = model.columns.length + customFields.size();
        for (int i = 0; i < total; i++) {
            final int index = i;
            String title = columnTitle(i);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(title, isOptionEnabled(i));
            // Index 1 is a model index, so Subject stays locked wherever it has been moved.
            item.setEnabled(i != 1);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    int view = viewIndexOf(index);
                    if (view >= 0) {
                        getColumnModel().removeColumn(getColumnModel().getColumn(view));
                    } else {
                        // A column that is shown again goes at the end. columnAdded then stores
                        // the new layout.
                        getColumnModel().addColumn(createColumn(index,
                                index < model.columns.length ? model.columns[index].width : 75));
                    }
                    if (getTable() != null) {
                        getTable().repaint();
                    }
                }
            });
            menu.add(item);
        }
    }

    /** The default header look with the column icon and, on the sort column, an arrow. */
    private final class SortRenderer implements TableCellRenderer {

        /**
         * The base renderer comes from a separate header. Asking this header for its default
         * renderer would return this SortRenderer and call itself forever.
         */
        private final TableCellRenderer base = new JTableHeader().getDefaultRenderer();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            Component c = base.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel && table != null) {
                JLabel label = (JLabel) c;
                int index = table.getColumnModel().getColumn(column).getModelIndex();
                Icon icon = index < model.columns.length ? model.columns[index].icon : null;
                label.setIcon(icon);
                String text = value == null ? "" : value.toString();
                if (index == sortIndex) {
                    text = text + (ascending ? " \u25B2" : " \u25BC");
                }
                label.setText(text);
                if (label instanceof DefaultTableCellRenderer) {
                    ((DefaultTableCellRenderer) label).setHorizontalAlignment(
                            icon != null && text.trim().length() == 0 ? SwingConstants.CENTER : SwingConstants.LEADING);
                }
            }
            return c;
        }
    }
}
