package app.task;

public class Tally {

    public String name;
    public int openCount;
    public int closedCount;
    public int pendingCount;
    public int lateCount;
    public int okCount;
    public int size;
    public int errorCount;
    public long totalMillis;

    public Tally(String name) {
        this.name = name;
    }

    /**
     * Names match regardless of case. Throws ClassCastException for a non-Tally argument, and
     * hashCode is not overridden to match.
     */
    public boolean equals(Object other) {
        return ((Tally) other).name.equalsIgnoreCase(name);
    }
}
