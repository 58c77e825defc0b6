/*
 * Checks the levels the parser loads when home starts. Starting twice still yields ten boards, and
 * that count becomes the game's total level count. The first board is a Level holding its grid and
 * two piece matrices with skins, while later boards may be plain Boards. With the config value
 * turned off nothing loads and the total stays at 150.
 */
package com.obmeto;

import com.obmeto.board.Board;
import com.obmeto.board.Level;
import com.obmeto.helpers.AppConfig;
import com.obmeto.parsers.LevelParser;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelParserTest extends AppTestBase {

    @Test
    public void homeLoadsFirstLevelThenPuzzlesOnceAndSetsTotalLevels() {
        startHome();
        // A second start must not load the list again, so the count stays at 10.
        startHome();

        assertEquals(10, LevelParser.levels.size());
        assertEquals(10, GameConstants.totalLevels);

        Level first = (Level) LevelParser.levels.get(0);
        assertEquals(3, first.getRows());
        assertEquals(4, first.getColumns());
        assertEquals(2, first.getNumber());
        assertArrayEquals(new int[][]{{1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}}, first.getMatrix());
        assertArrayEquals(new int[][]{{1, 1, 0, 0}, {1, 1, 0, 0}, {1, 1, 1, 0}}, first.getFirstPuzzle().matrix);
        assertEquals(2, first.getFirstPuzzle().skin);
        assertArrayEquals(new int[][]{{0, 0, 1, 1}, {0, 0, 1, 1}, {0, 0, 0, 1}}, first.getSecondPuzzle().matrix);
        assertEquals(5, first.getSecondPuzzle().skin);

        Board second = LevelParser.levels.get(1);
        assertFalse(second instanceof Level);
        assertEquals(3, second.getNumber());
        Board last = LevelParser.levels.get(9);
        assertEquals(7, last.getRows());
        assertEquals(7, last.getColumns());
        assertEquals(6, last.getNumber());
        // Rows 0 and 3 of the last board, which is 7 by 7.
        assertArrayEquals(new int[]{0, 0, 1, 1, 1, 0, 0}, last.getMatrix()[0]);
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 1, 1}, last.getMatrix()[3]);
    }

    @Test
    public void withoutCustomLevelsNothingIsLoadedAndTotalLevelsStays() {
        AppConfig.getInstance().setValue("customLevels", "NO");
        startHome();

        assertTrue(LevelParser.levels.isEmpty());
        assertEquals(150, GameConstants.totalLevels);
    }
}
