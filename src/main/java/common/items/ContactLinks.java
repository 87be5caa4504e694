package common.items;

import java.util.Date;

/**
 * A reference to one module item as the item handlers pass it around: its record code, the user
 * whose list holds it, its owner, folder and table reference (2 task, 5 project), and its dates.
 */
public abstract class ContactLinks {
    /** Set in flags while another user has the item open for editing. */
    public static final int LOCKED_FLAG = 0x4000;

    public int itemCode;
    public int userCode;
    public int ownerCode;
    public int folderCode;
    public int parentCode;
    public int typeCode;
    public int flags;
    /**
     * The field is public, so toString still checks for null.
     */
    public String subject = "";
    protected Date startDate;
    protected Date dueDate;

    /**
     * getItemCode, getId and getCode all return itemCode. getOwner matches getOwnerCode, and
     * getType and getTableRef match getTypeCode.
     */
    public int getItemCode() {
        return itemCode;
    }

    public int getId() {
        return itemCode;
    }

    public int getCode() {
        return itemCode;
    }

    public int getUserCode() {
        return userCode;
    }

    public int getOwnerCode() {
        return ownerCode;
    }

    public int getOwner() {
        return ownerCode;
    }

    public int getFolderCode() {
        return folderCode;
    }

    /** The folder the item is stored in; a move keeps it to undo the move. */
    public int getRecordKey() {
        // Returns the same value as getFolderCode.
        return folderCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getType() {
        return typeCode;
    }

    public int getTableRef() {
        return typeCode;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isLocked() {
        return (flags & LOCKED_FLAG) != 0;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date date) {
        startDate = date;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date date) {
        dueDate = date;
    }

    /**
     * The same item: same kind, record code, user and table; an item not saved yet (code 0)
     * equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The classes must match exactly, so items of two subclasses are never equal. An unsaved
        // item (code 0) equals only itself.
        if (o == null || o.getClass() != getClass() || itemCode == 0) {
            return false;
        }
        ContactLinks other = (ContactLinks) o;
        return other.itemCode == itemCode && other.userCode == userCode && other.typeCode == typeCode;
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals. When an item gets its code on saving, its hash
        // changes, so it must not sit in a hash set or map across that change.
        return itemCode == 0 ? System.identityHashCode(this) : (itemCode * 31 + userCode) * 31 + typeCode;
    }

    @Override
    public String toString() {
        return subject == null ? "" : subject;
    }
}
