/*
 * Checks that HighScores.addScore keeps an eight-entry table in falling order, returning the index
 * a score entered at, or -1.
 */
package tube42.bixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void scoresEnterInOrderTiesGoAboveAndAFullTableDropsTheLowest() {
        // A new table of zeros, so that earlier tests don't change the result; 0 and -5 don't
        // enter it.
        HighScores.scores = new int[8];
        assertEquals(-1, HighScores.addScore(0));
        assertEquals(0, HighScores.addScore(50));
        assertEquals(1, HighScores.addScore(30));
        assertEquals(1, HighScores.addScore(40));
        assertEquals("a tie goes above", 1, HighScores.addScore(40));
        assertArrayEquals(new int[] { 50, 40, 40, 30, 0, 0, 0, 0 }, HighScores.scores);
        for (int i = 0; i < 4; i++) {
            assertEquals(4, HighScores.addScore(20));
        }
        assertEquals("below a full table", -1, HighScores.addScore(10));
        // 25 goes in at index 4, and the last 20 drops off.
        assertEquals(4, HighScores.addScore(25));
        assertArrayEquals(new int[] { 50, 40, 40, 30, 25, 20, 20, 20 }, HighScores.scores);
        assertEquals(-1, HighScores.addScore(-5));
    }
}
