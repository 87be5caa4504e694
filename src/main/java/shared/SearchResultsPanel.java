package shared;

/**
 * The results area of a module: in search mode it shows its top (search) panels above the body,
 * otherwise only the body.
 */
public interface SearchResultsPanel {

    /**
     * true lays out and repaints at once; false leaves that to the caller.
     */
    void setSearchMode(boolean searchMode, boolean revalidate);
}
