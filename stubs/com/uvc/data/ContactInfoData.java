// Stand-in for the host framework (com.uvc): an address-book contact.
package com.uvc.data;

public class ContactInfoData {

    private final int code;
    private final int userCode;
    private final String name;
    private final String email;

    public ContactInfoData(int code, int userCode, String name, String email) {
        this.code = code;
        this.userCode = userCode;
        this.name = name;
        this.email = email;
    }

    public int getCode() {
        return code;
    }

    /** The owner of the address book. */
    public int getUserCode() {
        return userCode;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactInfoData && ((ContactInfoData) o).code == code && ((ContactInfoData) o).userCode == userCode;
    }

    @Override
    public int hashCode() {
        return code * 31 + userCode;
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
