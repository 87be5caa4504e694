// Stand-in for the host framework (com.uvc): the local (offline) database of the client.
package com.uvc.database;

public interface LocalDatabaseManager {

    TableManager getTableManager();
}
