// Stand-in for the host framework (com.uvc): the tables of the client's local (offline) database.
package com.uvc.database;

public interface TableManager {

    /** Make sure the named tables exist. */
    void initializeTables(String[] tableNames);

    /** Whether the table holds rows of the user. */
    boolean isUserCodeInTable(int userCode, String tableName);

    /** Remove the user's rows from the table. */
    void clearUser(String tableName, int userCode);
}
