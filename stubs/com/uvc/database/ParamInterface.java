// Stand-in for the host framework (com.uvc): the parameter list of a server call, set by 0-based position.
package com.uvc.database;

import java.util.Date;

public interface ParamInterface {

    void setParamValue(int index, short value);

    void setParamValue(int index, int value);

    void setParamValue(int index, float value);

    void setParamValue(int index, boolean value);

    /** A String parameter; null is sent as SQL NULL. */
    void setParamValue(int index, String value);

    /**
     * A date parameter; null is sent as SQL NULL.
     * @param utc true when the date is to be stored in UTC (read back with getUTCDate)
     */
    void setParamValue(int index, Date value, boolean utc);
}
