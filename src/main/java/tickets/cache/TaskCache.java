package tickets.cache;

import com.uvc.services.GlobalPoolInterface;

/**
 * The tasks kept in the client's local database.
 */
public class TaskCache {

    /**
     * Remove a user's tasks from the local database (when the user's list is loaded anew).
     * @param onlyIfCaching do nothing while the pool's local caching is off
     */
    public static void clearUserTasks(GlobalPoolInterface pool, int userCode, boolean onlyIfCaching) {
        // With onlyIfCaching false, the rows are cleared even while caching is off.
        if (onlyIfCaching && !pool.isLocalCachingEnabled())
            return;
        pool.getLocalDatabaseManager().getTableManager().clearUser("Task", userCode);
    }
}
