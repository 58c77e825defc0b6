/*
 * Tests board rules on a BoardView built without an activity. A generated board splits into
 * exactly the asked number of pieces whose grids add up cell by cell to the target, and a fixed
 * two-piece level counts as solved only with no gap or overlap. Touch drags move the piece on top
 * and snap it to the cell grid, inside the play area, on release. Brick.trim finds a piece's
 * bounds, and hit tests succeed only on filled cells. Saved pieces load back with equal skins and
 * grids. Pieces are read from the static BoardView.pieces, so each test depends on the setUp it
 * has just run.
 */
package com.obmeto.board;

import android.view.MotionEvent;

import com.obmeto.AppTestBase;
import com.obmeto.GameConstants;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BoardRulesTest extends AppTestBase {

    /**
     * One cell's size in pixels; place below turns a column and row into board origin plus that
     * many cells.
     */
    final int C = GameConstants.cellSize;

    /**
     * Stores the level under lastLevelKey before building the view; most tests pass 1000, and only
     * savedPiecesReadBackTheSame passes 1, which it then reads back with loadLevel(1).
     */
    BoardView board(Board spec, int level) {
        prefs().edit().putInt(GameConstants.lastLevelKey, level).apply();
        BoardView view = new BoardView(app());
        view.setUp(app(), spec);
        return view;
    }

    /** Two pieces on a 2x2 board whose target lacks the bottom-left cell: A is (0,0), B column 1. */
    BoardView twoPieces() {
        return board(new Level(2, 2, new int[][]{{1, 1}, {0, 1}},
                new Level.Puzzle(new int[][]{{1, 0}, {0, 0}}, 1), new Level.Puzzle(new int[][]{{0, 1}, {0, 1}}, 2)), 1000);
    }

    void place(BoardView view, Brick piece, int column, int row) {
        piece.setPosition(view.getBoardX() + column * C, view.getBoardY() + row * C);
    }

    /**
     * Sends DOWN at (x, y), then MOVE at (x + dx, y + dy), then UP at that same point, because the
     * deltas are zeroed after the first step.
     */
    static void drag(BoardView view, int x, int y, int dx, int dy) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            x += dx;
            y += dy;
            dx = dy = 0;
        }
    }

    @Test
    public void generatedBoardIsSplitIntoPiecesCoveringTheTarget() {
        // A 5x5 target with its four corners empty, 21 cells; the second spec passes no matrix at
        // all.
        int[][] round = {{0, 1, 1, 1, 0}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {0, 1, 1, 1, 0}};
        for (Board spec : new Board[]{new Board(5, 5, 4, round), new Board(4, 7, 5, null)}) {
            // Each spec is built ten times, so a split that varies between runs is checked more
            // than once.
            for (int run = 0; run < 10; run++) {
                board(spec, 1000);
                assertEquals(spec.getNumber(), BoardView.pieces.size());
                int[][] sum = new int[spec.getRows()][spec.getColumns()];
                // With 0/1 grids, the sum equals the 0/1 target only if every target cell is
                // covered exactly once and no cell outside it is covered.
                for (Brick piece : BoardView.pieces)
                    for (int i = 0; i < sum.length; i++)
                        for (int j = 0; j < sum[i].length; j++)
                            sum[i][j] += piece.grid[i][j];
                assertArrayEquals(spec.getMatrix(), sum);
            }
        }
    }

    @Test
    public void puzzleIsSolvedOnlyWithoutGapOrOverlap() {
        BoardView view = twoPieces();
        Brick a = BoardView.pieces.get(0), b = BoardView.pieces.get(1);
        // B fills column 1. A at column 0, row 1 lies outside the target and leaves (0,0) empty; A
        // at column 1, row 0 overlaps B's top cell; only A at (0,0) completes the target.
        place(view, b, 1, 0);
        place(view, a, 0, 1);
        assertFalse(view.isPuzzleSolved());
        place(view, a, 1, 0);
        assertFalse(view.isPuzzleSolved());
        place(view, a, 0, 0);
        assertTrue(view.isPuzzleSolved());
    }

    @Test
    public void touchMovesTopPieceAndReleaseSnapsInsidePlayArea() {
        BoardView view = twoPieces();
        Brick a = BoardView.pieces.get(0), b = BoardView.pieces.get(1);
        a.setPosition(0, 0);
        b.setPosition(0, 0);
        // Both pieces start at (0,0), and only b moves, so the later piece is on top. It moves by
        // about (2.5C + 1, 1.5C - 1) and snaps to the nearest cell, 3C and C, so the rounding is
        // to nearest, not down.
        drag(view, C / 2, C / 2, 2 * C + C / 2 + 1, C + C / 2 - 1);
        assertEquals(0, a.getOffsetX());
        assertEquals(3 * C, b.getOffsetX());
        assertEquals(C, b.getOffsetY());

        // This drag starts inside b's top cell at its new place; overshooting by 10000 pixels
        // clamps it to its maximum offsets, and the next drag the other way clamps it to 0.
        drag(view, 3 * C + 1, C + 1, 10000, 10000);
        assertEquals(b.getMaxOffsetX(), b.getOffsetX());
        assertEquals(b.getMaxOffsetY(), b.getOffsetY());
        drag(view, b.getOffsetX() + 1, b.getOffsetY() + 1, -10000, -10000);
        assertEquals(0, b.getOffsetX());
        assertEquals(0, b.getOffsetY());
    }

    @Test
    public void trimFindsBoundsAndHitTestOnlyFilledCells() {
        // Filled cells are (row 1, col 2), (row 2, col 2) and (row 2, col 3), so trim gives
        // columns 2 to 3, rows 1 to 2, a 2x2 size and the shape {{1,0},{1,1}}.
        Brick piece = new Brick(app(), 4, 5, new int[][]{{0, 0, 0, 0, 0}, {0, 0, 1, 0, 0}, {0, 0, 1, 1, 0}, {0, 0, 0, 0, 0}}, 3);
        piece.trim();
        assertEquals(Arrays.asList(2, 3, 1, 2, 2, 2), Arrays.asList(piece.minX, piece.maxX, piece.minY, piece.maxY, piece.rows, piece.columns));
        assertArrayEquals(new int[][]{{1, 0}, {1, 1}}, piece.shape);
        // At (5C, 2C) the shape covers cells (5,2), (5,3) and (6,3), by column and row, while
        // (6,2) stays empty. The asserts hit the first pixel of (5,2) and the last pixel of (6,3),
        // and miss the empty cell and the pixels just left of, above, right of and below the
        // shape.
        piece.setPosition(5 * C, 2 * C);
        assertTrue(piece.hitTest(5 * C, 2 * C));
        assertTrue(piece.hitTest(7 * C - 1, 4 * C - 1));
        assertFalse(piece.hitTest(6 * C, 2 * C));
        assertFalse(piece.hitTest(5 * C - 1, 2 * C));
        assertFalse(piece.hitTest(5 * C, 2 * C - 1));
        assertFalse(piece.hitTest(7 * C, 3 * C));
        assertFalse(piece.hitTest(5 * C, 4 * C));
    }

    @Test
    public void savedPiecesReadBackTheSame() {
        BoardView view = board(new Board(3, 6, 3, null), 1);
        ArrayList<Brick> saved = BoardView.pieces;
        // A fresh list ensures loadLevel fills new pieces, so the test does not compare the saved
        // list with itself.
        BoardView.pieces = new ArrayList<>();
        view.loadLevel(1);
        assertEquals(saved.size(), BoardView.pieces.size());
        for (int i = 0; i < saved.size(); i++) {
            // Pieces are compared by index, so loading must keep their saved order.
            assertEquals(saved.get(i).skinIndex, BoardView.pieces.get(i).skinIndex);
            assertArrayEquals(saved.get(i).grid, BoardView.pieces.get(i).grid);
        }
    }
}
