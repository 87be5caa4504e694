/*
 * Edits one module's custom-field templates for the signed-in user in a two-column name and value
 * table. initializeComponents loads the stored "name=value" strings into rows and marks the panel
 * modified on any later change. The Add and Remove buttons change those rows. doOk checks every
 * row first and touches the server only when all rows pass. It then deletes the user's stored
 * templates for the module and inserts one row per kept template, numbered by position. Finally it
 * clears the modified flag and sends UPDATEPREFCUSTOMFIELDS to the refresher.
 */
package settings;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Preference panel of a module's custom fields: the signed-in user's field templates (name and
 * default value, one row each, in order). OK stores them on the server and tells the module
 * (UPDATEPREFCUSTOMFIELDS).
 */
public class ModulePreferencePanel extends AbstractPreferencePanel {

    private final int moduleType;
    private final AbstractApplication application;
    private final RefreshScreenInterface refresher;
    private DefaultTableModel rows;
    private JTable table;
    private boolean modified = false;

    /** @param moduleType the module whose custom fields are edited (1 tasks) */
    public ModulePreferencePanel(int moduleType, AbstractApplication application, RefreshScreenInterface refresher) {
        this.moduleType = moduleType;
        this.application = application;
        this.refresher = refresher;
        setLayout(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    @Override
    protected void initializeComponents() {
        rows = new DefaultTableModel(new Object[] { text("Field_Name"), text("Default_Value") }, 0);
        String[] templates = application.getUserPreferenceData().getModuleCustomFieldsTemplates(moduleType,
                application.getGlobalPool().getUserIDCode());
        if (templates != null) {
            for (String t : templates) {
                // Splits at the first '=': "Size=10=cm" gives name "Size" and value "10=cm". A
                // string without '=' becomes the name, with an empty value.
                int eq = t.indexOf('=');
                rows.addRow(new Object[] { eq < 0 ? t : t.substring(0, eq), eq < 0 ? "" : t.substring(eq + 1) });
            }
        }
        // The listener is added after the stored rows are loaded, so loading them does not count
        // as a change.
        rows.addTableModelListener(e -> modified = true);
        table = new JTable(rows);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JButton add = new JButton(text("Add"));
        add.addActionListener(e -> {
            rows.addRow(new Object[] { "", "" });
            // Starts editing the name cell of the new last row, so the user can type at once.
            table.editCellAt(rows.getRowCount() - 1, 0);
        });
        JButton remove = new JButton(text("Remove"));
        remove.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row >= 0) {
                // An open editor is cancelled before its row is removed, so it does not write its
                // value into another row.
                if (table.isEditing()) {
                    table.getCellEditor().cancelCellEditing();
                }
                rows.removeRow(row);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        buttons.add(add);
        buttons.add(remove);
        add(new JLabel(text("Custom_Fields")), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private static String text(String key) {
        return LocaleUtils.getString("Resources/LocaleInfo", key);
    }

    @Override
    public String getTitle() {
        return text("Custom_Fields");
    }

    @Override
    public boolean isModified(int flags) {
        // Nothing counts as modified until the components exist and a row has changed.
        return bInitialized && modified;
    }

    /** Stores the templates (rows without a name are dropped); false when a name has '=' or is used twice. */
    @Override
    public boolean doOk(boolean closing) {
        // When the panel was never built, no rows were loaded, so there is nothing to store.
        if (!bInitialized) {
            return true;
        }
        if (table.isEditing()) {
            // Commits the value still being typed, so the loop below reads it.
            table.getCellEditor().stopCellEditing();
        }
        java.util.List names = new java.util.ArrayList();
        java.util.List templates = new java.util.ArrayList();
        for (int i = 0; i < rows.getRowCount(); i++) {
            String name = String.valueOf(rows.getValueAt(i, 0)).trim();
            String value = rows.getValueAt(i, 1) == null ? "" : String.valueOf(rows.getValueAt(i, 1)).trim();
            if (name.length() == 0) {
                continue;
            }
            // A second row named "Size" stops the loop here. Because this check runs before any
            // server call, a refused OK leaves the stored templates as they were.
            if (name.indexOf('=') >= 0 || names.contains(name)) {
                JOptionPane.showMessageDialog(this, text("Each_field_needs_its_own_name_without_=."), getTitle(),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
            names.add(name);
            templates.add(name + "=" + value);
        }
        GlobalPoolInterface pool = application.getGlobalPool();
        int userCode = pool.getUserIDCode();
        // The user's stored set for this module is replaced as a whole: all of it is deleted, then
        // the kept rows are inserted.
        RemoteProcedureInterface delete = pool.getSqlQuery("DELETE FROM CustomFieldTemplate WHERE Module = ? AND UserCode = ?");
        delete.setParamValue(0, moduleType);
        delete.setParamValue(1, userCode);
        delete.executeSql(1);
        delete.close();
        for (int i = 0; i < templates.size(); i++) {
            RemoteProcedureInterface insert = pool.getSqlQuery(
                    "INSERT INTO CustomFieldTemplate (Module, UserCode, Idx, Template) VALUES (?, ?, ?, ?)");
            insert.setParamValue(0, moduleType);
            insert.setParamValue(1, userCode);
            // Idx is the position among the kept templates, so rows dropped for an empty name
            // leave no gaps in the order.
            insert.setParamValue(2, i);
            insert.setParamValue(3, (String) templates.get(i));
            insert.executeSql(1);
            insert.close();
        }
        // The flag is cleared only after the server writes, so the next isModified reports false.
        modified = false;
        refresher.refreshScreen(RefreshType.UPDATEPREFCUSTOMFIELDS, null);
        return true;
    }
}
