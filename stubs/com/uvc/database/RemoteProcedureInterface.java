// Stand-in for the host framework (com.uvc): a call to a stored procedure (or SQL statement) on the server; its rows are read from the call itself.
package com.uvc.database;

public interface RemoteProcedureInterface extends ResultSetInterface, ParamInterface {

    /**
     * Run the call and keep its rows for moveNext/get*.
     * @param singleRow true when at most one row is expected (only the first is kept)
     * @return true if the call ran
     */
    boolean executeQuery(boolean singleRow);

    /**
     * Run the call as an update.
     * @param attempts how many times the call is tried when the database reports an error
     * @return the number of rows changed, or -1 when the call failed
     */
    int executeSql(int attempts);

    /**
     * Run the call as an insert.
     * @return the key of the new row, or -1 when the call failed
     */
    int executeSqlWithPKey();

    /** Whether a failure is reported to the user (default true). */
    void setShowWarningMessage(boolean show);
}
