package shared;

/** The module whose saved search views are asked for. */
public enum SavedViewType {
    /**
     * The only module whose saved views can be asked for.
     */
    TASK
}
