// Stand-in for the host framework (com.uvc): the identity of a module item.
package com.uvc.data;

public class ModuleItemData {

    private final int recipientUserCode;
    private final int ownerUserCode;
    private final int folderCode;
    private final int tableRefCode;
    private final int type;

    public ModuleItemData(int recipientUserCode, int ownerUserCode, int folderCode, int tableRefCode, int type) {
        this.recipientUserCode = recipientUserCode;
        this.ownerUserCode = ownerUserCode;
        this.folderCode = folderCode;
        this.tableRefCode = tableRefCode;
        this.type = type;
    }

    public int getRecipientUserCode() {
        return recipientUserCode;
    }

    public int getOwnerUserCode() {
        return ownerUserCode;
    }

    public int getFolderCode() {
        return folderCode;
    }

    public int getTableRefCode() {
        return tableRefCode;
    }

    public int getType() {
        return type;
    }
}
