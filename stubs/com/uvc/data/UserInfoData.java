// Stand-in for the host framework (com.uvc): a user of the directory.
package com.uvc.data;

import java.awt.Color;
import javax.swing.ImageIcon;

public class UserInfoData implements Comparable<UserInfoData>, Cloneable {

    private int type;
    private int userCode;
    private String name;
    private String fullName;
    private String loginName;
    private String handle;
    private ImageIcon icon;
    private int status;
    private String email;
    private int accessType;
    private int flags;
    private Color color;
    private Color textColor;

    public UserInfoData(int type, int userCode, String name) {
        this(type, userCode, name, name, null, null, 0, null, 0, 0);
    }

    public UserInfoData(int type, int userCode, String name, String fullName, String loginName, ImageIcon icon,
            int status, String email, int accessType, int flags) {
        this.type = type;
        this.userCode = userCode;
        this.name = name;
        this.fullName = fullName;
        this.loginName = loginName;
        this.icon = icon;
        this.status = status;
        this.email = email;
        this.accessType = accessType;
        this.flags = flags;
    }

    public UserInfoData(UserInfoData other) {
        this(other.type, other.userCode, other.name, other.fullName, other.loginName, other.icon, other.status,
                other.email, other.accessType, other.flags);
        this.handle = other.handle;
        this.color = other.color;
        this.textColor = other.textColor;
    }

    public int getUserCode() {
        return userCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getEmail() {
        return email;
    }

    public int getAccessType() {
        return accessType;
    }

    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }

    public ImageIcon getIcon() {
        return icon;
    }

    public void setIcon(ImageIcon icon) {
        this.icon = icon;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    @Override
    public Object clone() {
        return new UserInfoData(this);
    }

    @Override
    public int compareTo(UserInfoData other) {
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(name), String.valueOf(other.name));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserInfoData && ((UserInfoData) o).userCode == userCode;
    }

    @Override
    public int hashCode() {
        return userCode;
    }

    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
