package shared.cache;

import com.uvc.services.GlobalPoolInterface;

/**
 * Drops what the client's local database holds of a user for a module.
 */
public class CacheInvalidator {

    /**
     * @param module 2 (tasks)
     */
    public static void invalidate(GlobalPoolInterface pool, int userCode, int module) {
        // Any other module throws instead of clearing nothing.
        if (module != 2)
            throw new IllegalArgumentException("No local tables of module " + module);
        // Clears whether or not the pool's local caching is on.
        pool.getLocalDatabaseManager().getTableManager().clearUser("Task", userCode);
    }
}
