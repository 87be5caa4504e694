// Stand-in for the host framework (com.uvc): a cell of a list or combo box: shown text, the object it stands for, an icon and a check mark.
package com.uvc.ui.cells;

import javax.swing.*;

public class TaskListCell {

    private final String text;
    private final Object item;
    private final Icon icon;
    private boolean checked;

    public TaskListCell(String text, Object item, Icon icon) {
        this.text = text;
        this.item = item;
        this.icon = icon;
    }

    public TaskListCell(String text, Object item) {
        this(text, item, null);
    }

    /** A cell that stands for its text only, checked or not. */
    public TaskListCell(String text, boolean checked) {
        this(text, text, null);
        this.checked = checked;
    }

    /** The object the cell stands for. */
    public Object getItem() {
        return item;
    }

    /** The object the cell stands for (a task item in task lists). */
    public Object getTaskItem() {
        return item;
    }

    public Object getTask() {
        return item;
    }

    /** The object the cell stands for (a user in user lists). */
    public Object getUserInfo() {
        return item;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return text;
    }
}
