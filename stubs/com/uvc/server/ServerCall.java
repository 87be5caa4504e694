// Stand-in for the groupware server: one call from the client (a named stored procedure or a parameterised SQL statement), its parameters and its rows.
package com.uvc.server;

import com.uvc.database.RemoteProcedureInterface;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collects the parameters set by position, runs on the server when executed, and then serves the
 * rows of the answer through the ResultSetInterface getters.
 */
public class ServerCall extends ServerResultSet implements RemoteProcedureInterface {

    private final LocalServer server;

    /** The procedure name, or null for an SQL statement. */
    private final String procedure;

    /** The SQL statement, or null for a procedure. */
    private final String sql;

    private final List<Object> params = new ArrayList<>();

    private boolean showWarningMessage = true;

    /** The last failure, or null. */
    private SQLException lastError;

    ServerCall(LocalServer server, String procedure, String sql, int paramCount) {
        this.server = server;
        this.procedure = procedure;
        this.sql = sql;
        for (int i = 0; i < paramCount; i++)
            params.add(null);
    }

    private void set(int index, Object value) {
        while (params.size() <= index)
            params.add(null);
        params.set(index, value);
    }

    @Override
    public void setParamValue(int index, short value) {
        set(index, value);
    }

    @Override
    public void setParamValue(int index, int value) {
        set(index, value);
    }

    @Override
    public void setParamValue(int index, float value) {
        set(index, value);
    }

    @Override
    public void setParamValue(int index, boolean value) {
        set(index, value);
    }

    @Override
    public void setParamValue(int index, String value) {
        set(index, value);
    }

    @Override
    public void setParamValue(int index, Date value, boolean utc) {
        set(index, value == null ? null : (utc ? new LocalServer.UtcTime(value) : (Object) new Date(value.getTime())));
    }

    @Override
    public void setShowWarningMessage(boolean show) {
        showWarningMessage = show;
    }

    /** The error of the last execute, or null when it succeeded. */
    public SQLException getLastError() {
        return lastError;
    }

    @Override
    public boolean executeQuery(boolean singleRow) {
        lastError = null;
        try {
            Object[] p = params.toArray();
            List<Object[]> rows = (procedure != null) ? server.callQuery(procedure, p) : server.query(sql, p);
            if (singleRow && rows.size() > 1)
                rows = new ArrayList<>(rows.subList(0, 1));
            setRows(rows);
            return true;
        }
        catch (SQLException e) {
            failed(e);
            setRows(new ArrayList<>());
            return false;
        }
    }

    @Override
    public int executeSql(int attempts) {
        lastError = null;
        for (int i = 0; ; i++) {
            try {
                Object[] p = params.toArray();
                return (procedure != null) ? server.callUpdate(procedure, p) : server.update(sql, p);
            }
            catch (SQLException e) {
                if (i + 1 >= Math.max(1, attempts)) {
                    failed(e);
                    return -1;
                }
            }
        }
    }

    @Override
    public int executeSqlWithPKey() {
        lastError = null;
        try {
            Object[] p = params.toArray();
            return (procedure != null) ? server.callInsert(procedure, p) : server.insert(sql, p);
        }
        catch (SQLException e) {
            failed(e);
            return -1;
        }
    }

    /** Keep the error and, unless warnings are off, report it as the host's warning does. */
    private void failed(SQLException e) {
        lastError = e;
        if (showWarningMessage)
            System.err.println("Server call " + (procedure != null ? procedure : sql) + " failed: " + e.getMessage());
    }
}
