/*
 * Checks that RankEntry.assignRanks ranks a map's entries by descending score: tied scores share a
 * rank, the next score takes the next rank, and any rank past ten is set to 100.
 */
package app.task;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import org.junit.Test;

public class RankEntryTest {

    /**
     * Scores the entry and stores it under its label, the map form assignRanks reads.
     */
    private static RankEntry entry(HashMap map, String label, int score) {
        RankEntry e = new RankEntry(label);
        e.score = score;
        map.put(label, e);
        return e;
    }

    @Test
    public void denseRanksByDescendingScoreStopAfterTen() {
        HashMap map = new HashMap();
        RankEntry top = entry(map, "top", 50);
        RankEntry tieA = entry(map, "tieA", 40);
        RankEntry tieB = entry(map, "tieB", 40);
        RankEntry third = entry(map, "third", 30);
        RankEntry[] rest = new RankEntry[9];
        // Scores run 20 down to 12, so ranks continue from 4: r6 (score 14) is rank 10, and r7
        // (score 13) would be rank 11, so it gets 100.
        for (int i = 0; i < rest.length; i++) {
            rest[i] = entry(map, "r" + i, 20 - i);
        }
        RankEntry.assignRanks(map);
        assertEquals(1, top.rank);
        assertEquals(2, tieA.rank);
        assertEquals(2, tieB.rank);
        assertEquals(3, third.rank);
        assertEquals(4, rest[0].rank);
        assertEquals(10, rest[6].rank);
        assertEquals(100, rest[7].rank);
        assertEquals(100, rest[8].rank);
    }
}
