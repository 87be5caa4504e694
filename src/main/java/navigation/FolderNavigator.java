package navigation;

import com.uvc.data.GroupFolderData;

/**
 * A folder that another part of the program asked to show: the task module selects it when it
 * next rebuilds its folder tree, then clears it.
 */
public final class FolderNavigator {
    /**
     * Volatile so that a folder set on one thread is seen on another without locking. Null means
     * no folder is pending.
     */
    public static volatile GroupFolderData pendingFolder;

    private FolderNavigator() {
    }
}
