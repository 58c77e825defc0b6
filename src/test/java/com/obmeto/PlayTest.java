/*
 * Drives the play screen end to end: starting a stored level, generating levels past the loaded
 * list, solving by dragging, moving to the next level, reopening, and multi-touch handling. A
 * particle burst check runs on home. The helpers find the board view as the first child of the
 * board container and read the static piece list. solve and touch build MotionEvents in board
 * coordinates and dispatch them straight to the board view.
 */
package com.obmeto;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.almevia.ParticleSystem;
import com.obmeto.board.BoardView;
import com.obmeto.board.Brick;
import com.obmeto.board.Level;
import com.obmeto.parsers.LevelParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayTest extends AppTestBase {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The board view is taken as the first child of the board container.
     */
    static BoardView board(PlayActivity play) {
        return (BoardView) ((ViewGroup) play.findViewById(R.id.rlBoardContent)).getChildAt(0);
    }

    /** Parks the pieces above the board, then drags each by a filled cell onto its place, letting go 7 px off. */
    static void solve(PlayActivity play) {
        BoardView board = board(play);
        int cell = GameConstants.cellSize, x = 0;
        // Iterates over a snapshot array, so the loop is unaffected if handling the touches
        // changes the shared list.
        for (Brick piece : BoardView.pieces.toArray(new Brick[0])) {
            // Parks the pieces five cells apart along the top edge before each is grabbed.
            piece.setPosition(x, 0);
            x += 5 * cell;
            int column = 0;
            while (piece.shape[0][column] == 0) column++;
            // Grabs the centre of the first filled top-row cell. y is half a cell because the
            // piece sits at y 0.
            int fromX = piece.getOffsetX() + column * cell + cell / 2, fromY = cell / 2;
            // The grab point moves by the gap between the piece's offset and boardX + minX * cell,
            // then 7 px right and 7 px up. For example, with cell 100, column 1, boardX 50 and
            // minX 2, fromX 150 becomes 150 + 50 + 200 - 0 + 7 = 407.
            int toX = fromX + board.getBoardX() + piece.minX * cell - piece.getOffsetX() + 7;
            int toY = fromY + board.getBoardY() + piece.minY * cell - 7;
            // Down, a midway move, a final move and up at the same point make one drag.
            int[][] steps = {{MotionEvent.ACTION_DOWN, fromX, fromY}, {MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2},
                    {MotionEvent.ACTION_MOVE, toX, toY}, {MotionEvent.ACTION_UP, toX, toY}};
            for (int[] step : steps) {
                MotionEvent event = MotionEvent.obtain(0, 0, step[0], step[1], step[2], 0);
                board.dispatchTouchEvent(event);
                // Each obtained event is returned to the pool once it has been dispatched.
                event.recycle();
            }
        }
    }

    /**
     * Fingerprint of the current pieces: each skin index followed by its grid, in list order, so
     * two builds of a level can be compared.
     */
    static String pieces() {
        StringBuilder text = new StringBuilder();
        for (Brick piece : BoardView.pieces)
            text.append(piece.skinIndex).append(Arrays.deepToString(piece.grid));
        return text.toString();
    }

    @Test
    public void startOpensStoredLevelWithScatteredPieces() {
        prefs().edit().putInt(GameConstants.hintsKey, 3).apply(); // the layout's placeholder is 5
        PlayActivity play = startPlay(startHome().get()).get();

        assertEquals("1", text(play, R.id.txtLevel));
        assertEquals("3", text(play, R.id.txtHints));
        Level level = (Level) LevelParser.levels.get(0);
        // Level 1 uses the first loaded board's two piece matrices, in order.
        assertEquals(2, BoardView.pieces.size());
        assertArrayEquals(level.getFirstPuzzle().matrix, BoardView.pieces.get(0).grid);
        assertArrayEquals(level.getSecondPuzzle().matrix, BoardView.pieces.get(1).grid);
        // the two pieces' boxes share a column, so scattering never lays both in place
        assertFalse(board(play).isPlacedCorrectly(BoardView.pieces.get(0)) && board(play).isPlacedCorrectly(BoardView.pieces.get(1)));
        // Every scattered piece sits on the cell grid, at non-negative offsets within its maximum.
        for (Brick piece : BoardView.pieces) {
            int x = piece.getOffsetX(), y = piece.getOffsetY();
            assertTrue(x % GameConstants.cellSize == 0 && y % GameConstants.cellSize == 0
                    && x >= 0 && y >= 0 && x <= piece.getMaxOffsetX() && y <= piece.getMaxOffsetY());
        }
    }

    @Test
    public void levelPastCustomListIsGeneratedFromItsNumber() {
        prefs().edit().putInt(GameConstants.lastLevelKey, 11).putInt(GameConstants.maxLevelKey, 11).apply();
        PlayActivity play = startPlay(startHome().get()).get();

        assertEquals("\u221E", text(play, R.id.txtLevel));
        // level 11: a 5x5 board in 25 / 6 = 4 pieces
        assertEquals(4, BoardView.pieces.size());
        assertEquals(5 * GameConstants.cellSize, board(play).getBoardWidth());
    }

    @Test
    public void draggingThePiecesInPlaceSolvesTheLevel() {
        PlayActivity play = startPlay(startHome().get()).get();
        ViewGroup root = play.findViewById(android.R.id.content);
        // Child count before solving, so the particle view added on solve is found at that index.
        int views = root.getChildCount();

        solve(play);

        // Solving level 1 raises the highest level to 2 at once. The header, share and next
        // buttons show after 500 ms.
        assertEquals(2, prefs().getInt(GameConstants.maxLevelKey, 1));
        assertEquals(views + 1, root.getChildCount());
        assertEquals("ParticleView", root.getChildAt(views).getClass().getSimpleName());
        advance(500);
        assertTrue(shown(play.findViewById(R.id.imgLevelSolvedHeader)));
        assertTrue(shown(play.findViewById(R.id.btnShare)));
        assertTrue(shown(play.findViewById(R.id.btnNext)));
    }

    @Test
    public void nextBuildsTheNextLevelAndBackShowsItAtHome() {
        ActivityController<MainActivity> home = startHome();
        ActivityController<PlayActivity> play = startPlay(home.get());
        solve(play.get());
        advance(1000);

        // Next stores 2 as the last level and, 1000 ms later, the board holds three pieces.
        play.get().findViewById(R.id.btnNext).performClick();
        assertEquals(2, prefs().getInt(GameConstants.lastLevelKey, 1));
        advance(1000);
        assertEquals("2", text(play.get(), R.id.txtLevel));
        assertEquals(3, BoardView.pieces.size());

        play.get().findViewById(R.id.btnBack).performClick();
        assertTrue(play.get().isFinishing());
        // Back finishes play. Delivering the result to home under the play request code makes home
        // show level 2.
        shadowOf(home.get()).receiveResult(play.getIntent(), GameConstants.playRequestCode, null);
        assertEquals("2", text(home.get(), R.id.txtLevel));
    }

    @Test
    public void reopeningALevelRebuildsItsSavedPieces() {
        prefs().edit().putInt(GameConstants.lastLevelKey, 2).putInt(GameConstants.maxLevelKey, 2).apply();
        ActivityController<PlayActivity> first = startPlay(startHome().get());
        String pieces = pieces();
        first.get().findViewById(R.id.btnBack).performClick();
        // Clearing the static list makes the new activity build the pieces itself, so a match
        // comes from saved state and not from leftover pieces.
        BoardView.pieces = null;

        Robolectric.buildActivity(PlayActivity.class, first.getIntent()).setup();
        advance(6000);
        // The fingerprint after the rebuild must equal the first build's.
        assertEquals(pieces, pieces());
    }

    /** Pointers 0.. at the given x, y pairs. */
    static MotionEvent touch(int action, int... xy) {
        // Pointer ids run 0, 1, ... in argument order over x0, y0, x1, y1 pairs; an odd length
        // drops the last value.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Builds a multi-pointer event with precision 1 on both axes and every other field 0.
        return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aCancelledDragBySecondFingerLeavesTheBoardTakingTouches() {
        BoardView board = board(startPlay(startHome().get()).get());
        int cell = GameConstants.cellSize;
        Brick piece = BoardView.pieces.get(0);
        // Piece 1 moves five cells right and piece 0 to the origin, so only piece 0 lies under the
        // touch.
        BoardView.pieces.get(1).setPosition(5 * cell, 0);
        piece.setPosition(0, 0);
        int column = 0;
        while (piece.shape[0][column] == 0) column++;
        // x, y is the centre of piece 0's first filled top-row cell, and emptyY is nine cells
        // down.
        int x = column * cell + cell / 2, y = cell / 2, emptyY = 9 * cell;

        // The first finger goes down at emptyY, the second goes down on the piece, then the
        // gesture is cancelled.
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, emptyY));
        // Pointer index 1 is packed into the action's index bits, marking the second pointer as
        // the one going down.
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, emptyY, x, y));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, x, emptyY, x, y));
        // A fresh one-finger drag of one cell right must still move the piece after the cancelled
        // gesture.
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + cell, y));
        board.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + cell, y));

        // The piece's x moved from 0 to one cell.
        assertEquals(cell, piece.getOffsetX());
    }

    /** A burst after one has ended, or while one runs, shows its own particles in one view. */
    @Test
    public void burstsOneAfterAnotherKeepOneViewAndNoLeftoverParticles() throws Exception {
        MainActivity home = startHome().get();
        ViewGroup root = home.findViewById(android.R.id.content);
        int views = root.getChildCount();
        View emitter = home.findViewById(R.id.rlStartGame);
        ParticleSystem particles = new ParticleSystem(home, 20, new int[]{R.drawable.brick1}, 1000);
        // Reads the private active-particle list by reflection.
        Field active = ParticleSystem.class.getDeclaredField("activeParticles");
        active.setAccessible(true);

        // After 1500 ms the first burst is over, so the second must hold only its own 5 particles.
        particles.burst(emitter, 5);
        advance(1500);
        particles.burst(emitter, 5);
        assertEquals(5, ((List<?>) active.get(particles)).size());
        // A third burst while the second runs still uses a single added view, and 1500 ms later
        // that view is gone.
        particles.burst(emitter, 5);
        assertEquals(views + 1, root.getChildCount());
        advance(1500);
        assertEquals(views, root.getChildCount());
    }
}
