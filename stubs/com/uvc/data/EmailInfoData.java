// Stand-in for the host framework (com.uvc): an e-mail recipient (name and address).
package com.uvc.data;

public class EmailInfoData {

    public enum EmailInfoType { EMAIL }

    private final int userCode;
    private final int contactCode;
    private final int folderCode;
    private final int index;
    private final String name;
    private final String displayName;
    private final String address;
    private final EmailInfoType type;
    private final boolean primary;
    private final boolean copy;

    public EmailInfoData(int userCode, int contactCode, int folderCode, int index, String name, String displayName,
            String address, EmailInfoType type, boolean primary, boolean copy) {
        this.userCode = userCode;
        this.contactCode = contactCode;
        this.folderCode = folderCode;
        this.index = index;
        this.name = name;
        this.displayName = displayName;
        this.address = address;
        this.type = type;
        this.primary = primary;
        this.copy = copy;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return address;
    }

    @Override
    public String toString() {
        return displayName != null && displayName.length() > 0 ? displayName + " <" + address + ">" : address;
    }
}
