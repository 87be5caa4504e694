package shared;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of search criteria (SearchCriterion) that all must match, or of which one must match.
 */
public class CriteriaGroup {
    public final List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
    protected boolean all;

    public CriteriaGroup(boolean all) {
        this.all = all;
    }

    /**
     * Each criterion is copied, so changing a criterion of one group leaves the other group
     * unchanged.
     */
    public CriteriaGroup(CriteriaGroup other) {
        this.all = other.all;
        for (SearchCriterion c : other.criteria) {
            criteria.add(new SearchCriterion(c));
        }
    }

    /** True when every criterion must match; false when one is enough. */
    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }
}
