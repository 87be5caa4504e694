package common.db;

import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;

/**
 * Folder changes sent as SQL through the pool.
 */
public class FolderQuery {

    /**
     * Delete a user's custom folder (a default folder, code 0, stays).
     * @param deleteTasks delete the tasks in it too (they can no longer be restored with the
     *        folder); false moves them to the user's default folder
     * @return true if the folder was deleted
     */
    public static boolean deleteFolder(GlobalPoolInterface pool, GroupFolderData folder, boolean deleteTasks) {
        // A null folder or the default folder (code 0) is never deleted.
        if (folder == null || folder.getFolderCode() == 0)
            return false;
        int owner = folder.getUserCode();
        int code = folder.getFolderCode();
        // The DEFAULT record type is stored as "TASK". Other types are stored by their enum name.
        String type = folder.getRecordType() == RecordType.DEFAULT ? "TASK" : folder.getRecordType().name();
        int me = pool.getUserIDCode();
        // Assigned-task folders hold recipient rows, so only the owner's recipient rows change,
        // not the tasks.
        if (type.equals("ASSIGNEDTASK")) {
            // Only a negative count stops the delete. An empty folder changes 0 rows and still
            // goes on.
            if (run(pool, deleteTasks ? "UPDATE TaskRecipient SET Deleted = TRUE WHERE UserCode = ? AND FolderCode = ?"
                    : "UPDATE TaskRecipient SET FolderCode = 0 WHERE UserCode = ? AND FolderCode = ?", owner, code) < 0)
                return false;
        }
        else {
            // Project tasks have TaskType 5 and above, so a folder only touches tasks of its own
            // kind.
            String kind = type.equals("PROJECT") ? " AND TaskType >= 5" : " AND TaskType < 5";
            // Tasks already deleted are left alone. The signed-in user is recorded as modifier,
            // even when the folder belongs to another user.
            if (run(pool, (deleteTasks ? "UPDATE Task SET Deleted = TRUE" : "UPDATE Task SET TaskGroupCode = 0")
                    + ", LastModifiedUserCode = ?, LastModifiedDate = CURRENT_TIMESTAMP"
                    + " WHERE UserCode = ? AND TaskGroupCode = ? AND Deleted = FALSE" + kind, me, owner, code) < 0)
                return false;
        }
        // Success needs exactly one deleted folder row.
        return run(pool, "DELETE FROM Folders WHERE OwnerUser = ? AND RecordType = ? AND Code = ?", owner, type, code) == 1;
    }

    /**
     * Add a folder of a user.
     * @return the new folder's code, or -1 when it could not be added
     */
    public static int insertFolder(GlobalPoolInterface pool, int ownerUser, RecordType type, int parentCode,
            String description, int index) {
        RemoteProcedureInterface next = pool.getSqlQuery("SELECT NEXT VALUE FOR FolderCodeSeq");
        // -1 when the sequence gives no value.
        int code = next.executeQuery(true) && next.moveNext() ? next.getLong(0) : -1;
        next.close();
        if (code < 0)
            return -1;
        String recordType = type == RecordType.DEFAULT ? "TASK" : type.name();
        // New folders start with AccessType 2 (full access).
        if (run(pool, "INSERT INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType)"
                + " VALUES (?, ?, ?, ?, ?, ?, 2)", ownerUser, code, recordType, parentCode, description, index) != 1)
            return -1;
        return code;
    }

    /**
     * Store a folder's description, position and the access others get to it (its permission
     * type: 1 read only, 2 full; 0 keeps the stored access).
     * @return true if the folder was changed
     */
    public static boolean updateFolder(GlobalPoolInterface pool, GroupFolderData folder) {
        String type = folder.getRecordType() == RecordType.DEFAULT ? "TASK" : folder.getRecordType().name();
        int changed;
        if (folder.getPermissionType() > 0)
            changed = run(pool, "UPDATE Folders SET Description = ?, Idx = ?, AccessType = ? WHERE OwnerUser = ?"
                    + " AND RecordType = ? AND Code = ?", folder.getDescription(), folder.getIndex(),
                    folder.getPermissionType(), folder.getUserCode(), type, folder.getFolderCode());
        else
            changed = run(pool, "UPDATE Folders SET Description = ?, Idx = ? WHERE OwnerUser = ? AND RecordType = ?"
                    + " AND Code = ?", folder.getDescription(), folder.getIndex(), folder.getUserCode(), type,
                    folder.getFolderCode());
        // A default folder (code 0) that was never stored gets its row now.
        if (changed == 0 && folder.getFolderCode() == 0)
            changed = run(pool, "INSERT INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType)"
                    + " VALUES (?, 0, ?, 0, ?, ?, ?)", folder.getUserCode(), type, folder.getDescription(),
                    folder.getIndex(), folder.getPermissionType() > 0 ? folder.getPermissionType() : 2);
        return changed == 1;
    }

    private static int run(GlobalPoolInterface pool, String sql, Object... args) {
        RemoteProcedureInterface call = pool.getSqlQuery(sql);
        for (int i = 0; i < args.length; i++) {
            // Only Integer and String arguments are allowed. Any other type fails the String cast.
            if (args[i] instanceof Integer)
                call.setParamValue(i, ((Integer) args[i]).intValue());
            else
                call.setParamValue(i, (String) args[i]);
        }
        int count = call.executeSql(1);
        call.close();
        return count;
    }
}
