package common;

/**
 * One entry of an access list: a user who shares items with the signed-in user, the access
 * granted (low nibble 1 read, 2 full) and how many items or folders it covers.
 */
public class AccessEntry {
    public int userCode;
    public int accessType;
    /**
     * Not set by the constructor; it starts at 0.
     */
    public int count;
    public String name;

    public AccessEntry(int userCode, int accessType, String name) {
        this.userCode = userCode;
        this.accessType = accessType;
        this.name = name;
    }
}
