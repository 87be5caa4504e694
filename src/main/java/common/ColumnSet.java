package common;

/** Which columns a search view starts with. */
public enum ColumnSet {
    /**
     * The only set, so every view starts with the default columns.
     */
    DEFAULT
}
