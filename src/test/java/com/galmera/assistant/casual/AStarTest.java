/*
 * Checks that search marks its path with -1 in the caller's own grid (1 open, 0 blocked) and
 * returns 1, or returns 0 and leaves the grid unchanged when a wall splits start from goal.
 */
package com.galmera.assistant.casual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class AStarTest {

    @Test
    public void marksTheShortestPathInTheCallersMapOrReportsNone() {
        int[][] map = {{1, 1, 1, 1, 1, 1}, {1, 0, 0, 0, 0, 1}, {1, 1, 1, 1, 1, 1}};
        assertEquals(1, new AStar(map, 3, 6).search(0, 1, 2, 1));
        // Five cells, both ends included: (0,1), (0,0), (1,0), (2,0), (2,1).
        assertEquals(5, Arrays.stream(map).flatMapToInt(Arrays::stream).filter(v -> v == -1).count());
        assertEquals(-1, map[1][0]);
        assertEquals(1, map[1][5]);

        int[][] walled = {{1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1}};
        assertEquals(0, new AStar(walled, 3, 6).search(0, 1, 2, 1));
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1}, walled[0]);
    }
}
