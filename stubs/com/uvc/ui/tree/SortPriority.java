// Stand-in for the host framework (com.uvc): sort value that keeps a row at one end of the sorted rows.
package com.uvc.ui.tree;

/**
 * A sort value that sorts (in ascending order) before every other value when priority is positive and after every
 * other value when it is negative; callers flip the sign with the sort direction to keep a row at one end.
 */
public class SortPriority {

    public final int priority;

    public SortPriority(int priority) {
        this.priority = priority;
    }
}
