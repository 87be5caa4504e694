/*
 * Ranks labelled scores: entries sort by descending score, tied scores share a rank, and 100 marks
 * an unranked entry.
 */
package app.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class RankEntry implements Comparable {

    public String label;
    public int score;
    public int rank = 100;

    public RankEntry(String label) {
        this.label = label;
    }

    public int compareScore(RankEntry e) {
        // Reversed comparison, so a higher score sorts first.
        return e.score == score ? 0 : e.score > score ? 1 : -1;
    }

    /**
     * Dense ranking over the map's values, which must all be RankEntry: scores 90, 90, 70 get
     * ranks 1, 1, 2. Entries past the tenth distinct score keep 100.
     */
    public static void assignRanks(HashMap map) {
        ArrayList list = new ArrayList(map.values());
        Collections.sort(list);
        int rank = 0;
        int score = -1;
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            RankEntry entry = (RankEntry) iterator.next();
            if (score != entry.score) {
                ++rank;
                score = entry.score;
                if (rank > 10) {
                    return;
                }
            }

            entry.rank = rank;
        }

    }

    @Override
    public int compareTo(Object obj) {
        return compareScore((RankEntry) obj);
    }
}
