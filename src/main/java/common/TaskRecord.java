package common;

/**
 * The link record of a task: the mail (kind 100), note (kind 3) or other item (kind 1) that the
 * task was made from or linked to, stored per task and user (moduleType 2 = task).
 */
public class TaskRecord {
    public int recordId;
    public int flags;
    public int moduleType;
    public int taskCode;
    public int kind;
    public int linkedItemCode;
    public int userCode;
    public int linkedOwnerUserCode;
    public int linkedFolderCode;

    /**
     * All nine arguments are plain ints taken in field order with no checks. Swapping two codes
     * (task, item, user, owner, folder) still compiles and is stored as given.
     */
    public TaskRecord(int recordId, int flags, int moduleType, int taskCode, int kind, int linkedItemCode,
            int userCode, int linkedOwnerUserCode, int linkedFolderCode) {
        this.recordId = recordId;
        this.flags = flags;
        this.moduleType = moduleType;
        this.taskCode = taskCode;
        this.kind = kind;
        this.linkedItemCode = linkedItemCode;
        this.userCode = userCode;
        this.linkedOwnerUserCode = linkedOwnerUserCode;
        this.linkedFolderCode = linkedFolderCode;
    }
}
