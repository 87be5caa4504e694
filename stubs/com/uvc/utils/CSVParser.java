// Stand-in for the host framework (com.uvc): CSV fields.
package com.uvc.utils;

public final class CSVParser {

    private CSVParser() {
    }

    /** The CSV field of value: in double quotes, inner quotes doubled; null gives an empty field. */
    public static String quote(String value) {
        return '"' + (value == null ? "" : value.replace("\"", "\"\"")) + '"';
    }
}
