// Stand-in for the groupware server: the rows of one answer, read by 0-based column position (the client's ResultSetInterface).
package com.uvc.server;

import com.uvc.database.ResultSetInterface;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows copied out of a JDBC result. Timestamps are kept as the wall time the database holds:
 * getDate reads them in the local zone, getUTCDate in UTC.
 */
public class ServerResultSet implements ResultSetInterface {

    private List<Object[]> rows = new ArrayList<>();
    private int position = -1;

    /** Replace the rows and move before the first one. */
    void setRows(List<Object[]> rows) {
        this.rows = rows;
        this.position = -1;
    }

    @Override
    public boolean moveNext() {
        if (position + 1 >= rows.size()) {
            position = rows.size();
            return false;
        }
        position++;
        return true;
    }

    @Override
    public void close() {
        rows = new ArrayList<>();
        position = -1;
    }

    private Object value(int column) {
        if (position < 0 || position >= rows.size())
            throw new IllegalStateException("no current row");
        Object[] row = rows.get(position);
        if (column < 0 || column >= row.length)
            throw new IndexOutOfBoundsException("column " + column + " of " + row.length);
        return row[column];
    }

    private Number number(int column) {
        Object v = value(column);
        if (v == null)
            return 0;
        if (v instanceof Number)
            return (Number) v;
        if (v instanceof Boolean)
            return ((Boolean) v) ? 1 : 0;
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : Double.valueOf(s);
    }

    @Override
    public int getLong(int column) {
        return number(column).intValue();
    }

    @Override
    public short getShort(int column) {
        return number(column).shortValue();
    }

    @Override
    public float getFloat(int column) {
        return number(column).floatValue();
    }

    @Override
    public boolean getBoolean(int column) {
        Object v = value(column);
        if (v == null)
            return false;
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).intValue() != 0;
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    @Override
    public String getString(int column) {
        Object v = value(column);
        if (v == null)
            return null;
        if (v instanceof LocalDateTime)
            return toDate((LocalDateTime) v, ZoneId.systemDefault()).toString();
        return v.toString();
    }

    @Override
    public String getStringNoNull(int column) {
        String s = getString(column);
        return s == null ? "" : s;
    }

    @Override
    public Date getDate(int column) {
        return date(column, ZoneId.systemDefault());
    }

    @Override
    public Date getUTCDate(int column) {
        return date(column, ZoneOffset.UTC);
    }

    private Date date(int column, ZoneId zone) {
        Object v = value(column);
        if (v == null)
            return null;
        if (v instanceof LocalDateTime)
            return toDate((LocalDateTime) v, zone);
        if (v instanceof LocalDate)
            return toDate(((LocalDate) v).atStartOfDay(), zone);
        if (v instanceof Date)
            return (Date) v;
        throw new IllegalStateException("column " + column + " is not a date: " + v);
    }

    private static Date toDate(LocalDateTime t, ZoneId zone) {
        return Date.from(t.atZone(zone).toInstant());
    }
}
