package common;

/** A column of the task table, as the module lists the visible and all columns. */
public class TaskColumn {
}
