package pool.client;

import com.uvc.database.LocalDatabaseManager;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.database.TableManager;
import com.uvc.server.LocalServer;
import com.uvc.services.GlobalPoolInterface;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The pool of the client: the connection to the server and the session state. The server is the
 * in-process one (com.uvc.server.LocalServer). Local caching is off: the local database holds no rows.
 */
public class JavaGlobalPool implements GlobalPoolInterface {

    /** Opens and re-opens the connection to the server. */
    public class ConnectionManager {

        /** Whether the connection is open. */
        public boolean isConnected() {
            // Connected means only that the current server object is not closed.
            return !server.isClosed();
        }

        /** Close the connection (the pool is then disconnected). */
        public void disconnect() {
            if (!server.isClosed())
                server.close();
        }

        /**
         * Open the connection again when it is closed.
         * @param force also when working offline (the user asked to reconnect); this ends offline work
         * @return true if the pool is connected afterwards
         */
        public boolean reconnect(boolean force) {
            // Working offline blocks automatic reconnects. Only a forced reconnect gets past this.
            if (workingOffline && !force)
                return false;
            if (server.isClosed())
                server = server.reopen();
            // Offline work ends even when the server stays closed. The return value tells whether
            // it opened.
            workingOffline = false;
            return !server.isClosed();
        }
    }

    private LocalServer server;
    private final ConnectionManager connectionManager = new ConnectionManager();
    private boolean workingOffline;
    private boolean signOutInProgress;
    private boolean fullExitInProgress;

    /**
     * The local database: the tables it has and the users whose rows each holds. Local caching
     * is off in this pool, so no rows are ever stored; the tables only answer what is held.
     */
    private final Map<String, Set<Integer>> localTables = new HashMap<>();

    /**
     * Nothing in this class adds a user to a table, so isUserCodeInTable is always false here.
     */
    private final LocalDatabaseManager localDatabase = () -> new TableManager() {
        public void initializeTables(String[] tableNames) {
            // Every access to localTables locks the map itself.
            synchronized (localTables) {
                for (String name : tableNames)
                    localTables.computeIfAbsent(name, k -> new HashSet<>());
            }
        }

        public boolean isUserCodeInTable(int userCode, String tableName) {
            synchronized (localTables) {
                Set<Integer> users = localTables.get(tableName);
                return users != null && users.contains(userCode);
            }
        }

        public void clearUser(String tableName, int userCode) {
            synchronized (localTables) {
                Set<Integer> users = localTables.get(tableName);
                if (users != null)
                    users.remove(userCode);
            }
        }
    };

    public JavaGlobalPool(LocalServer server) {
        this.server = server;
    }

    /** The server this pool talks to. */
    public LocalServer getServer() {
        return server;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public RemoteProcedureInterface getRemoteProcedure(String name, int paramCount, Object options) {
        return server.getRemoteProcedure(name, paramCount);
    }

    @Override
    public RemoteProcedureInterface getSqlQuery(String sql) {
        return server.getSqlQuery(sql);
    }

    @Override
    public int getUserIDCode() {
        return server.getSignedInUserCode();
    }

    /** This pool keeps no local copy of the tasks. */
    @Override
    public boolean isLocalCachingEnabled() {
        return false;
    }

    @Override
    public boolean isWorkingOffline() {
        return workingOffline;
    }

    /** Work offline (no calls that only inform the server are sent) or online again. */
    public void setWorkingOffline(boolean offline) {
        workingOffline = offline;
    }

    @Override
    public boolean isDisconnected() {
        return server.isClosed();
    }

    /** The server runs in this process, so its time stamps are already local time. */
    @Override
    public Calendar convertServerTimeToLocalTime(Date serverTime) {
        Calendar c = Calendar.getInstance();
        // A null server time leaves the calendar at the current time.
        if (serverTime != null)
            c.setTime(serverTime);
        return c;
    }

    @Override
    public LocalDatabaseManager getLocalDatabaseManager() {
        return localDatabase;
    }

    @Override
    public boolean isSignOutInProgress() {
        return signOutInProgress;
    }

    @Override
    public boolean isFullExitInProgress() {
        return fullExitInProgress;
    }

    /**
     * Sign out (or exit the program): from now on the modules see the sign-out in progress, and
     * the connection is closed.
     */
    public void signOut(boolean fullExit) {
        // The flags are set before the connection closes, so anything that notices the close
        // already sees the sign-out in progress.
        signOutInProgress = true;
        fullExitInProgress = fullExit;
        connectionManager.disconnect();
    }
}
