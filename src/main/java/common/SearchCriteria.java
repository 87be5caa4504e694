package common;

import shared.CriteriaGroup;

/**
 * A saved search view: its code, name and kind, the column it sorts by, its group-by and view
 * modes, and the criteria it applies.
 */
public class SearchCriteria extends CriteriaGroup {
    public int code;
    public String name;
    public int type;
    public String columnKey;
    public int groupBy;
    public int viewMode;

    public SearchCriteria(int code, String name, int type, String columnKey, int groupBy, int viewMode, boolean all) {
        super(all);
        this.code = code;
        this.name = name;
        this.type = type;
        this.columnKey = columnKey;
        this.groupBy = groupBy;
        this.viewMode = viewMode;
    }

    /** A copy whose criteria can be changed without changing the original. */
    public SearchCriteria(SearchCriteria other) {
        // Each field below is copied one by one; a field added to this class must also be copied
        // here or copies lose it.
        super(other);
        this.code = other.code;
        this.name = other.name;
        this.type = other.type;
        this.columnKey = other.columnKey;
        this.groupBy = other.groupBy;
        this.viewMode = other.viewMode;
    }

    @Override
    public String toString() {
        // A null name shows as empty rather than "null" in lists and combo boxes.
        return name == null ? "" : name;
    }
}
