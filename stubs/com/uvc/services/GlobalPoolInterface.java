// Stand-in for the host framework (com.uvc): the connection pool to the groupware server (stored procedures, SQL of the modules' own queries, session state).
package com.uvc.services;

import com.uvc.database.LocalDatabaseManager;
import com.uvc.database.RemoteProcedureInterface;

import java.util.Calendar;
import java.util.Date;

public interface GlobalPoolInterface {

    /**
     * A call of a stored procedure on the server.
     * @param name the procedure name
     * @param paramCount the number of parameters the call sets
     * @param options unused by the callers (always null)
     */
    RemoteProcedureInterface getRemoteProcedure(String name, int paramCount, Object options);

    /** A call of an SQL statement on the server; its values are set as parameters (?) by position. */
    RemoteProcedureInterface getSqlQuery(String sql);

    /** The signed-in user's code. */
    int getUserIDCode();

    /** Whether tasks are also cached in a local database. */
    boolean isLocalCachingEnabled();

    /** Whether the user chose to work offline. */
    boolean isWorkingOffline();

    /** Whether the connection to the server is lost. */
    boolean isDisconnected();

    /** A server time stamp in local time; the current time for null. */
    Calendar convertServerTimeToLocalTime(Date serverTime);

    /** The local (offline) database. */
    LocalDatabaseManager getLocalDatabaseManager();

    boolean isSignOutInProgress();

    boolean isFullExitInProgress();
}
