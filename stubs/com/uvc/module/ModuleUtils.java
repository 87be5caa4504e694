// Stand-in for the host framework (com.uvc): static module helpers (table references, item types, module data).
package com.uvc.module;

import java.util.List;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData.RecordType;

public final class ModuleUtils {

    /** Table reference of tasks. */
    private static final int TABLEREF_TASK = 2;
    /** Table reference of projects (shared task folders). */
    private static final int TABLEREF_PROJECT = 5;
    /** Account-management (folder) table references of task folders and project folders. */
    private static final int FOLDER_TABLEREF_TASK = 30, FOLDER_TABLEREF_PROJECT = 36;

    private ModuleUtils() {
    }

    /** The folder record type of the items of a table reference. */
    public static RecordType getRecordTypeFromTableRef(int tableRef) {
        switch (tableRef) {
            case TABLEREF_TASK:
                return RecordType.TASK;
            case TABLEREF_PROJECT:
                return RecordType.PROJECT;
            default:
                return RecordType.DEFAULT;
        }
    }

    /** The item table reference that a folder (account management) table reference stands for. */
    public static int getTableRefFromAccountManagementFolderTableRef(int folderTableRef) {
        switch (folderTableRef) {
            case FOLDER_TABLEREF_TASK:
                return TABLEREF_TASK;
            case FOLDER_TABLEREF_PROJECT:
                return TABLEREF_PROJECT;
            default:
                return folderTableRef;
        }
    }

    /** The module item type of a sub type (0 = the items themselves) of a table reference. */
    public static int getItemTypeFromTableRef(int tableRef, int subType) {
        return tableRef + subType;
    }

    /** Adds to out the data of every handler that caches data of the module type. */
    public static void populateModuleDataVector(List out, ModuleType moduleType, ModuleItemHandlerInterface[] handlers,
            Object key, RefreshScreenInterface callback) {
        if (handlers == null)
            return;
        for (ModuleItemHandlerInterface handler : handlers) {
            if (handler instanceof ModuleCacheInterface) {
                List data = ((ModuleCacheInterface) handler).getModuleDataVector(moduleType, key, callback);
                if (data != null)
                    out.addAll(data);
            }
        }
    }
}
