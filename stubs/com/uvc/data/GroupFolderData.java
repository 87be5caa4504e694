// Stand-in for the host framework (com.uvc): a folder of a user's items, or a ticket request type.
package com.uvc.data;

import java.awt.Color;
import java.util.List;
import javax.swing.ImageIcon;

public class GroupFolderData implements Comparable<GroupFolderData> {

    public enum RecordType { DEFAULT, TASK, ASSIGNEDTASK, PROJECT }

    /** The default folder (code 0) of a user, shown with its own name. */
    public static class DefaultGroupFolderData extends GroupFolderData {

        public DefaultGroupFolderData(GroupFolderData folder) {
            super(folder);
        }
    }

    private final int folderCode;
    private final int userCode;
    private final int parentCode;
    private String description;
    private int index;
    private final RecordType recordType;
    private int userAccess = 2;
    private int permissionType;
    private Color color;
    private Color textColor;
    private ImageIcon icon;

    /** Whether the description or index was changed and is still to be saved. */
    public boolean bModified;

    public GroupFolderData(int folderCode, int userCode, int parentCode, String description, int index,
            RecordType recordType) {
        this.folderCode = folderCode;
        this.userCode = userCode;
        this.parentCode = parentCode;
        this.description = description;
        this.index = index;
        this.recordType = recordType;
    }

    public GroupFolderData(GroupFolderData other) {
        this(other.folderCode, other.userCode, other.parentCode, other.description, other.index, other.recordType);
        this.userAccess = other.userAccess;
        this.permissionType = other.permissionType;
        this.color = other.color;
        this.textColor = other.textColor;
        this.icon = other.icon;
        this.bModified = other.bModified;
    }

    public int getFolderCode() {
        return folderCode;
    }

    /** The owner. */
    public int getUserCode() {
        return userCode;
    }

    public int getParentCode() {
        return parentCode;
    }

    /** The parent among folders, or null for a top folder. */
    public GroupFolderData getParentFolder(List<GroupFolderData> folders) {
        if (parentCode == 0)
            return null;
        for (GroupFolderData f : folders) {
            if (f.folderCode == parentCode && f.userCode == userCode && f.recordType == recordType)
                return f;
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    /** 1 read only, 2 full access (low four bits). */
    public int getUserAccess() {
        return userAccess;
    }

    public void setUserAccess(int userAccess) {
        this.userAccess = userAccess;
    }

    /** How the folder is shared: 0 private, 1 shared read only, 2 shared with full access. */
    public int getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(int permissionType) {
        this.permissionType = permissionType;
    }

    public boolean isReadOnly() {
        return (userAccess & 15) == 1;
    }

    public Color getColor() {
        return color;
    }

    public Color getTextColor() {
        return textColor;
    }

    public ImageIcon getIcon() {
        return icon;
    }

    public void setIcon(ImageIcon icon) {
        this.icon = icon;
    }

    /** Takes the colours of the settings entry of this folder, if there is one. */
    public void applyColorSettingsToFolder(UserColorsAndSettingsData[] settings) {
        if (settings == null)
            return;
        for (UserColorsAndSettingsData s : settings) {
            if (s.getUserCode() == userCode && s.getFolderCode() == folderCode && s.getRecordType() == recordType) {
                color = s.getColor();
                textColor = s.getTextColor();
                return;
            }
        }
    }

    @Override
    public int compareTo(GroupFolderData o) {
        if (index != o.index)
            return Integer.compare(index, o.index);
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(description), String.valueOf(o.description));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupFolderData))
            return false;
        GroupFolderData f = (GroupFolderData) o;
        return f.folderCode == folderCode && f.userCode == userCode && f.recordType == recordType;
    }

    @Override
    public int hashCode() {
        return (folderCode * 31 + userCode) * 31 + recordType.hashCode();
    }

    @Override
    public String toString() {
        return description != null ? description : "";
    }
}
