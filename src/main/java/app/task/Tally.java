/*
 * Named set of counters, compared by name.
 */
package app.task;

public class Tally {

    public String name;
    public int redirectedCount;
    public int escalatedCount;
    public int pendingCount;
    public int closedCount;
    public int slaMissedCount;
    public int size;
    public int unclaimedCount;
    public long totalHours;

    public Tally(String name) {
        this.name = name;
    }

    /**
     * Names match ignoring case; a non-Tally argument throws ClassCastException.
     */
    public boolean equals(Object other) {
        return ((Tally) other).name.equalsIgnoreCase(name);
    }
}
