package common.items;

import java.util.HashSet;

import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;

/**
 * The search and filter state of one view of a module: the search text, the users and folders
 * the view lists, the item ids a database search matched (or excluded), and whether those ids
 * must be rebuilt. refresher is the view to refresh when the module's data changes.
 */
public class ModuleState {
    public String searchText = "";
    public UserInfoData[] userInfos;
    public GroupFolderData[] folders;
    public RefreshScreenInterface refresher;
    /**
     * The sets are final, so a rebuild clears and refills them rather than replacing them.
     */
    public final HashSet<Integer> matchedIds = new HashSet<Integer>();
    public final HashSet<Integer> excludedIds = new HashSet<Integer>();
    public final HashSet<String> matchedNames = new HashSet<String>();
    /**
     * True at first, so a new state builds its matched ids before they are first used.
     */
    private boolean stale = true;
    private long updated;

    /** Whether the matched ids must be rebuilt before they are used. */
    public synchronized boolean isStale() {
        return stale;
    }

    /** Marks the matched ids out of date (the search or the data changed). */
    public synchronized void invalidate() {
        stale = true;
    }

    /** Records that the matched ids were rebuilt at the given time. */
    public synchronized void touch(long time) {
        stale = false;
        updated = time;
    }

    /** When the matched ids were last rebuilt (0: never). */
    public synchronized long getUpdated() {
        return updated;
    }
}
