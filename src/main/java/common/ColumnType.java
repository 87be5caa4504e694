package common;

/** The kind of value a column holds, which decides how a search compares it. */
public enum ColumnType {
    TEXT, MEMO, DATE, CHOICE, CUSTOM
}
