/*
 * Drives the play screen's hint button, hint timer and tutorials. Each test seeds the game
 * preferences, starts home then play, and moves pieces either directly or through touch events on
 * the board. The board and its piece list are static fields read after each start. A hint spends
 * one stored hint, snaps one misplaced piece into place, then selects and highlights it, pushing a
 * piece in its way below the board. With no hints left the shop opens instead, and after the last
 * limited level hints become unlimited.
 */
package com.obmeto;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.board.BoardView;
import com.obmeto.board.Brick;
import com.obmeto.customComponents.ShopDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormatSymbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10: hints, the start and hints tutorials, and unlimited hints after the last limited level. */
public class HintsTest extends AppTestBase {

    /**
     * Play activity of the current test, set either by open or directly by tests that keep the
     * default preferences.
     */
    private PlayActivity play;

    /**
     * Seeds the current and highest level together, the hint count, and whether the start tutorial
     * was already seen, then starts home and play. commit makes the values visible before the
     * activities read them.
     */
    private void open(int level, int hints, boolean tutorialSeen) {
        prefs().edit().putInt(GameConstants.lastLevelKey, level).putInt(GameConstants.maxLevelKey, level)
                .putInt(GameConstants.hintsKey, hints).putBoolean(GameConstants.firstStartKey, tutorialSeen).commit();
        play = startPlay(startHome().get()).get();
    }

    /**
     * Clicks the view, then advances 1000 ms so that work the click posts has time to run.
     */
    private void tap(int id) {
        play.findViewById(id).performClick();
        advance(1000);
    }

    private static BoardView board() {
        return PlayActivity.gameBoard;
    }

    /**
     * Moves a piece so its box sits dx, dy cells from its target; dx = dy = 0 is the correct
     * place. For example, with a cell size of 100, minX 2 and dx 1, x = boardX + 300.
     */
    private static void place(Brick piece, int dx, int dy) {
        piece.setPosition(board().getBoardX() + (piece.getMinX() + dx) * GameConstants.cellSize,
                board().getBoardY() + (piece.getMinY() + dy) * GameConstants.cellSize);
    }

    /** Sends a touch on the first cell of the piece's top row, dx pixels to the right. */
    private static void touch(int action, Brick piece, int dx) {
        // The piece's top row must hold a filled cell. The scan stops at the first one so the
        // touch lands on the piece rather than an empty corner of its box.
        int cell = GameConstants.cellSize, column = 0;
        while (piece.shape[0][column] == 0) column++;
        // The touch point is the centre of that cell in board coordinates, shifted right by dx.
        board().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                piece.getOffsetX() + column * cell + cell / 2 + dx, piece.getOffsetY() + cell / 2, 0));
    }

    /**
     * True only when the tutorial image is visible and its drawable came from the given resource,
     * which tells the start and hints tutorials apart.
     */
    private boolean tutorialShows(int drawable) {
        ImageView tutorial = play.findViewById(R.id.imgTutorial);
        return shown(tutorial) && shadowOf(tutorial.getDrawable()).getCreatedFromResId() == drawable;
    }

    private String hintsText() {
        return ((TextView) play.findViewById(R.id.txtHints)).getText().toString();
    }

    @Test
    public void hintPlacesAMisplacedPieceAndPushesThoseInItsWayBelowTheBoard() {
        open(1, 5, true);
        Brick first = BoardView.pieces.get(0), second = BoardView.pieces.get(1);
        // Both pieces are shifted off their targets, so the hint must choose one and move the
        // other out of the way.
        place(first, 1, 1);
        place(second, -1, 1); // both lie over both targets, neither in place

        tap(R.id.rlHintsHolder);

        // Five hints become four, both stored and shown.
        assertEquals(4, prefs().getInt(GameConstants.hintsKey, -1));
        assertEquals("4", hintsText());
        // The test does not fix which piece the hint picks, so it takes the one now in place as
        // the hinted piece and the other as the pushed one.
        Brick hinted = board().isPlacedCorrectly(first) ? first : second, other = hinted == first ? second : first;
        assertTrue(board().isPlacedCorrectly(hinted));
        assertTrue(hinted.isSelected());
        assertEquals(BoardView.pieces.indexOf(hinted), BoardView.highlightedIndex);
        // The pushed piece lands just below the board, one cell in from its left edge.
        assertEquals(board().getBoardY() + board().getBoardHeight(), other.getOffsetY());
        assertEquals(board().getBoardX() + GameConstants.cellSize, other.getOffsetX());
        // One placed piece does not solve the level, so the highest level stays at 1.
        assertEquals(1, prefs().getInt(GameConstants.maxLevelKey, -1));
        advance(7000); // a used hint keeps the hint timer from showing the hints tutorial
        assertFalse(shown(play.findViewById(R.id.imgTutorial)));
    }

    @Test
    public void hintNeverPicksNorPushesAPlacedPieceAndSolvesTheLevel() {
        open(1, 5, true);
        Brick placed = BoardView.pieces.get(0), other = BoardView.pieces.get(1);
        // The first piece starts on its target; the second starts two cells left and one down.
        place(placed, 0, 0);
        place(other, -2, 1);

        tap(R.id.rlHintsHolder);

        assertTrue(board().isPlacedCorrectly(placed));
        assertTrue(board().isPlacedCorrectly(other));
        // The hint moved only the misplaced piece; the placed one was not selected.
        assertFalse(placed.isSelected());
        // Placing the last piece solves level 1, so the highest level rises to 2 and the solved
        // header shows.
        assertEquals(2, prefs().getInt(GameConstants.maxLevelKey, -1));
        assertTrue(shown(play.findViewById(R.id.imgLevelSolvedHeader)));
    }

    @Test
    public void noHintsLeftOpensTheShop() {
        open(1, 0, true);
        // Records the first piece's x to show that the click moved nothing.
        int x = BoardView.pieces.get(0).getOffsetX();

        tap(R.id.rlHintsHolder);

        // With zero hints the click opens a shop dialog, which is showing, and spends nothing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShopDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, prefs().getInt(GameConstants.hintsKey, -1));
        assertEquals(x, BoardView.pieces.get(0).getOffsetX());
    }

    @Test
    public void startTutorialStartsTheHintTimerThatShowsTheHintsTutorial() {
        // Default preferences leave the start tutorial unseen, so it shows on entry.
        play = startPlay(startHome().get()).get();
        assertTrue(tutorialShows(R.drawable.start_tutorial));

        // Tapping the tutorial hides it, records it as seen and starts the hint timer.
        tap(R.id.imgTutorial);

        assertFalse(shown(play.findViewById(R.id.imgTutorial)));
        assertTrue(prefs().getBoolean(GameConstants.firstStartKey, false));
        advance(4500); // 2 pieces: 6 s from the tap
        assertFalse(shown(play.findViewById(R.id.imgTutorial)));
        // Nothing shows at 5.5 s after the tap (1 s inside tap plus 4.5 s). At 6.5 s the hints
        // tutorial is up.
        advance(1000);
        assertTrue(tutorialShows(R.drawable.tutorial));
    }

    @Test
    public void hintTimerRetriesWhileAPieceIsDragged() {
        play = startPlay(startHome().get()).get();
        tap(R.id.imgTutorial);
        Brick piece = BoardView.pieces.get(0);
        // Presses the piece and drags it one cell right, leaving the drag open while time passes.
        touch(MotionEvent.ACTION_DOWN, piece, 0);
        touch(MotionEvent.ACTION_MOVE, piece, GameConstants.cellSize);

        // At 6.5 s after the tap the piece is still held, and the timer shows no tutorial.
        advance(5500);
        assertFalse(shown(play.findViewById(R.id.imgTutorial)));
        touch(MotionEvent.ACTION_UP, piece, 0);
        advance(4000); // retried 5 s after the 6 s timer
        assertFalse(shown(play.findViewById(R.id.imgTutorial)));
        // Nothing showed at 10.5 s; by 11.5 s the retry at 11 s has shown the hints tutorial.
        advance(1000);
        assertTrue(tutorialShows(R.drawable.tutorial));
    }

    @Test
    public void hintTimerShowsNoTutorialAfterASolve() {
        play = startPlay(startHome().get()).get();
        tap(R.id.imgTutorial);
        // Every piece is put on its target, then a press and release on one of them makes the
        // board check for a solve.
        for (Brick piece : BoardView.pieces) place(piece, 0, 0);
        touch(MotionEvent.ACTION_DOWN, BoardView.pieces.get(0), 0);
        touch(MotionEvent.ACTION_UP, BoardView.pieces.get(0), 0);
        assertEquals(2, prefs().getInt(GameConstants.maxLevelKey, -1));

        // 8 s covers the 6 s timer from the tap, yet the solved level shows no tutorial.
        advance(8000);
        assertFalse(shown(play.findViewById(R.id.imgTutorial)));
    }

    @Test
    public void solvingTheLastLimitedLevelUnlocksUnlimitedHints() {
        // Level 10 is the last limited level in the loaded data, as the next assertion checks.
        open(10, 5, true);
        assertEquals(10, GameConstants.totalLevels);
        assertEquals("5", hintsText());
        play.refreshHintsCount(); // the ad service's call after a rewarded video: 2 more, still counted
        assertEquals("7", hintsText());
        for (Brick piece : BoardView.pieces) place(piece, 0, 0);
        touch(MotionEvent.ACTION_DOWN, BoardView.pieces.get(0), 0);
        touch(MotionEvent.ACTION_UP, BoardView.pieces.get(0), 0);
        advance(1000);

        // Solving level 10 stores the unlimited flag even though hints were still counted. The
        // solved screen then shows its own header drawable and the unlimited-hints image.
        assertTrue(prefs().getBoolean(GameConstants.unlimitedHintsKey, false));
        ImageView header = play.findViewById(R.id.imgLevelSolvedHeader);
        assertTrue(shown(header));
        assertEquals(R.drawable.level150_solved, shadowOf(header.getDrawable()).getCreatedFromResId());
        assertTrue(shown(play.findViewById(R.id.imgUnlimitedHints)));

        tap(R.id.btnNext);
        advance(2000);
        // The locale's infinity symbol replaces the count. A hint click leaves that text unchanged
        // while still placing a piece.
        String infinity = DecimalFormatSymbols.getInstance().getInfinity();
        assertEquals(infinity, hintsText());
        tap(R.id.rlHintsHolder);
        assertEquals(infinity, hintsText());
        int hinted = 0;
        // Counts pieces that are both selected and in place; a hint selects the piece it moved.
        for (Brick piece : BoardView.pieces) if (piece.isSelected() && board().isPlacedCorrectly(piece)) hinted++;
        assertEquals(1, hinted);
    }
}
