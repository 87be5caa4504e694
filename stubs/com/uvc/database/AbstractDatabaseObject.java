// Stand-in for the host framework (com.uvc): base of a record that is written to the server: its column list, INSERT fragments and dirty columns.
package com.uvc.database;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractDatabaseObject {

    /** The columns, in the order setParamValues binds them. */
    private final String[] columnNames;

    /** Columns changed since the record was loaded, in the order they were marked. */
    private final Set<String> dirtyFields = new LinkedHashSet<>();

    protected AbstractDatabaseObject(String[] columnNames) {
        this.columnNames = columnNames;
    }

    /**
     * Bind one value per column, in column order, starting at index.
     */
    public abstract void setParamValues(ParamInterface query, int index);

    public String[] getColumnNames() {
        return columnNames.clone();
    }

    /** The column list of the INSERT statement: the column names joined by commas. */
    public String buildAddQueryFieldNames() {
        return String.join(",", columnNames);
    }

    /** The value list of the INSERT statement: one placeholder per column. */
    public String buildAddQueryFieldValues() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /** Mark a column changed (or unchanged). */
    public void setFieldDirty(String column, boolean dirty) {
        if (dirty)
            dirtyFields.add(column);
        else
            dirtyFields.remove(column);
    }

    public boolean isFieldDirty(String column) {
        return dirtyFields.contains(column);
    }

    /** The changed columns, in the order they were marked. */
    public String[] getDirtyFields() {
        return dirtyFields.toArray(new String[0]);
    }

    public void clearDirtyFields() {
        dirtyFields.clear();
    }

    /**
     * The values setParamValues binds, one per column (Short, Integer, Float, Boolean, String,
     * Date or null), so that a subset of the columns can be written.
     */
    public Object[] getParamValues() {
        Object[] values = new Object[columnNames.length];
        setParamValues(new ParamInterface() {
            public void setParamValue(int index, short value) { values[index] = value; }
            public void setParamValue(int index, int value) { values[index] = value; }
            public void setParamValue(int index, float value) { values[index] = value; }
            public void setParamValue(int index, boolean value) { values[index] = value; }
            public void setParamValue(int index, String value) { values[index] = value; }
            public void setParamValue(int index, Date value, boolean utc) { values[index] = value; }
        }, 0);
        return values;
    }
}
