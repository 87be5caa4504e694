// Stand-in for the host framework (com.uvc): table header that builds the columns from their specs, sorts on a click and stores the column layout.
package com.uvc.ui;

import com.uvc.ui.table.ColumnSpec;
import com.uvc.ui.tree.TreeTableComponent;
import com.uvc.utils.PreferenceProperties;
import java.awt.*;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.*;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The column layout is stored as "modelIndex:width" entries of the shown columns in their order, separated by ','.
 * A click on a column sorts a tree table by it (a second click reverses the order).
 */
public class SortableTableHeader extends JTableHeader {

    private final ColumnSpec[] columns;
    private PreferenceProperties properties;
    private String key;
    private int sortColumn = -1;
    private boolean ascending = true;

    public SortableTableHeader(ColumnSpec[] columns) {
        super(new DefaultTableColumnModel());
        this.columns = columns;
        setReorderingAllowed(true);
        setDefaultRenderer(new SortRenderer(getDefaultRenderer()));
        applyLayout(null);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && getResizingColumn() == null)
                    sortByColumnAt(e.getPoint());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                saveColumnSettings();
            }
        });
    }

    @Override
    public void setTable(JTable table) {
        super.setTable(table);
        if (table != null) {
            table.setAutoCreateColumnsFromModel(false);
            table.setColumnModel(getColumnModel());
        }
    }

    /** Shows this header above the scroll pane's table. */
    public void install(JScrollPane scrollPane) {
        scrollPane.setColumnHeaderView(this);
    }

    /** Model index of the sort column, -1 when the rows are not sorted by a column. */
    public int getSortColumn() {
        return sortColumn;
    }

    public boolean isAscending() {
        return ascending;
    }

    /** Reads the column layout stored under key and remembers where to store changes. */
    public void loadColumnSettings(PreferenceProperties properties, String key) {
        this.properties = properties;
        this.key = key;
        reloadColumnSettings();
    }

    /** Builds the columns again from the stored layout. */
    public void reloadColumnSettings() {
        applyLayout(properties == null ? null : properties.getProperty(null, key, null));
    }

    private void applyLayout(String layout) {
        TableColumnModel model = getColumnModel();
        while (model.getColumnCount() > 0)
            model.removeColumn(model.getColumn(0));
        boolean any = false;
        if (layout != null && !layout.isEmpty()) {
            for (String entry : layout.split(",")) {
                String[] parts = entry.split(":");
                try {
                    int index = Integer.parseInt(parts[0].trim());
                    int width = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : -1;
                    if (index >= 0 && index < columns.length) {
                        model.addColumn(column(index, width));
                        any = true;
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad column layout entry \"" + entry + "\" in " + key, e);
                }
            }
        }
        if (!any) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].visible)
                    model.addColumn(column(i, -1));
            }
        }
        resizeAndRepaint();
    }

    private TableColumn column(int index, int width) {
        ColumnSpec spec = columns[index];
        TableColumn c = new TableColumn(index, width > 0 ? width : spec.width);
        c.setHeaderValue(spec);
        c.setMinWidth(Math.max(spec.minWidth, 5));
        return c;
    }

    /** Stores the shown columns, their order and widths under the key given to loadColumnSettings. */
    private void saveColumnSettings() {
        if (properties == null || key == null)
            return;
        StringBuilder buf = new StringBuilder();
        TableColumnModel model = getColumnModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            TableColumn c = model.getColumn(i);
            if (i > 0)
                buf.append(',');
            buf.append(c.getModelIndex()).append(':').append(c.getWidth());
        }
        String layout = buf.toString();
        if (!layout.equals(properties.getProperty(null, key, null)))
            properties.setProperty(null, key, layout);
    }

    /**
     * Fills menu with one check item per column (checked: shown); unchecking hides the column, checking shows it
     * again at the end; the last shown column cannot be hidden. The layout is stored as after a header change.
     */
    public void updateHeadersMenu(SubMenu menu) {
        menu.removeAll();
        TableColumnModel model = getColumnModel();
        for (int i = 0; i < columns.length; i++) {
            final int index = i;
            final TableColumn shown = shownColumn(index);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(columns[index].toString(), shown != null);
            item.setEnabled(shown == null || model.getColumnCount() > 1);
            item.addActionListener(e -> {
                if (shown != null)
                    model.removeColumn(shown);
                else
                    model.addColumn(column(index, -1));
                resizeAndRepaint();
                saveColumnSettings();
            });
            menu.add(item);
        }
    }

    /**
     * Fills menu with one radio item per shown column (selected: the sort column) and the ascending / descending
     * items; choosing one sorts the table as a click on the header does.
     */
    public void updateSortByMenu(SubMenu menu) {
        menu.removeAll();
        ButtonGroup columnGroup = new ButtonGroup();
        TableColumnModel model = getColumnModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            final int index = model.getColumn(i).getModelIndex();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(columns[index].toString(), index == sortColumn);
            item.addActionListener(e -> sortBy(index, ascending));
            columnGroup.add(item);
            menu.add(item);
        }
        menu.addSeparator();
        ButtonGroup orderGroup = new ButtonGroup();
        JRadioButtonMenuItem up = new JRadioButtonMenuItem(
                com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Ascending"), ascending);
        JRadioButtonMenuItem down = new JRadioButtonMenuItem(
                com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Descending"), !ascending);
        up.setEnabled(sortColumn != -1);
        down.setEnabled(sortColumn != -1);
        up.addActionListener(e -> sortBy(sortColumn, true));
        down.addActionListener(e -> sortBy(sortColumn, false));
        orderGroup.add(up);
        orderGroup.add(down);
        menu.add(up);
        menu.add(down);
    }

    private TableColumn shownColumn(int index) {
        TableColumnModel model = getColumnModel();
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumn(i).getModelIndex() == index)
                return model.getColumn(i);
        }
        return null;
    }

    private void sortBy(int index, boolean up) {
        sortColumn = index;
        ascending = up;
        repaint();
        if (getTable() instanceof TreeTableComponent)
            ((TreeTableComponent) getTable()).sortBy(sortColumn, ascending);
    }

    private void sortByColumnAt(Point p) {
        JTable table = getTable();
        if (table instanceof TableComponent && !((TableComponent) table).isSortEnabled())
            return;
        int view = columnAtPoint(p);
        if (view < 0)
            return;
        int index = getColumnModel().getColumn(view).getModelIndex();
        if (index == sortColumn) {
            ascending = !ascending;
        } else {
            sortColumn = index;
            ascending = true;
        }
        repaint();
        if (table instanceof TreeTableComponent)
            ((TreeTableComponent) table).sortBy(sortColumn, ascending);
    }

    /** The look and feel's header renderer with an arrow on the sort column. */
    private final class SortRenderer implements TableCellRenderer {

        private final TableCellRenderer base;

        SortRenderer(TableCellRenderer base) {
            this.base = base;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            Component c = base.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel) {
                int index = table == null ? column : table.convertColumnIndexToModel(column);
                ((JLabel) c).setIcon(index == sortColumn
                        ? UIManager.getIcon(ascending ? "Table.ascendingSortIcon" : "Table.descendingSortIcon") : null);
                ((JLabel) c).setHorizontalTextPosition(SwingConstants.LEADING);
            }
            return c;
        }
    }
}
