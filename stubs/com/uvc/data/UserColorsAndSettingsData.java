// Stand-in for the host framework (com.uvc): the colours a user chose for a folder (or, with folder code -1, for a user's entry).
package com.uvc.data;

import java.awt.Color;

import com.uvc.data.GroupFolderData.RecordType;

public class UserColorsAndSettingsData {

    private final int userCode;
    private final int folderCode;
    private final RecordType recordType;
    private final Color color;
    private final Color textColor;

    public UserColorsAndSettingsData(int userCode, int folderCode, RecordType recordType, Color color, Color textColor) {
        this.userCode = userCode;
        this.folderCode = folderCode;
        this.recordType = recordType;
        this.color = color;
        this.textColor = textColor;
    }

    public int getUserCode() {
        return userCode;
    }

    public int getFolderCode() {
        return folderCode;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public Color getColor() {
        return color;
    }

    public Color getTextColor() {
        return textColor;
    }
}
