// Stand-in for the host framework (com.uvc): the result set of a server call, read by 0-based column position.
package com.uvc.database;

import java.util.Date;

/**
 * Rows returned by the server. Getters throw an unchecked exception when the column is missing or
 * cannot be converted; callers read inside try blocks.
 */
public interface ResultSetInterface {

    /** Move to the next row; false when there is none. */
    boolean moveNext();

    /** Release the rows. */
    void close();

    /** The column as an int (the server's "long" is a 32-bit integer). */
    int getLong(int column);

    short getShort(int column);

    /** The column as text, or null. */
    String getString(int column);

    /** The column as text, "" for null. */
    String getStringNoNull(int column);

    /** The column as a date in local time, or null. */
    Date getDate(int column);

    /** The column as a date stored in UTC, or null. */
    Date getUTCDate(int column);

    float getFloat(int column);

    boolean getBoolean(int column);
}
