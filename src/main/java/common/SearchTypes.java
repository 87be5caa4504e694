package common;

/** Kinds of saved search views (SearchCriteria.type). */
public final class SearchTypes {
    /** A view the user has not saved under a name of their own. */
    public static final int DEFAULT = 0;

    /**
     * Only constants; never instantiated.
     */
    private SearchTypes() {
    }
}
