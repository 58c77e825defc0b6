/*
 * Base for the app's Robolectric tests. Its helpers start home from the launcher intent, open play
 * through the Start tap, and drive the main looper now or over simulated time. They also read the
 * sounds played and solve the current board. After each test, resetProcess clears the static
 * singletons and the board and play fields that would otherwise carry over between tests in the
 * same JVM, and sets totalLevels back to 150.
 */
package com.obmeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.View;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.board.BoardView;
import com.obmeto.board.Brick;
import com.obmeto.helpers.AppConfig;
import com.obmeto.helpers.AppUtils;
import com.obmeto.helpers.ShareHelper;
import com.obmeto.helpers.SoundManager;
import com.obmeto.parsers.LevelParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvoza.reward.RewardManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app as Android does (UIApplication, then the launcher intent) and, after each test,
 * drops the process-wide singletons so the next test starts from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return AppUtils.getInstance().getPrefs(app());
    }

    protected ActivityController<MainActivity> startHome() {
        // The launcher intent selects the same activity Android would start; setup runs create,
        // start and resume and makes the window visible.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return home;
    }

    /** Taps Start on the home screen and opens the PlayActivity it asks for. */
    protected ActivityController<PlayActivity> startPlay(MainActivity home) {
        home.findViewById(R.id.rlStartGame).performClick();
        Intent play = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, play).setup();
        // Six seconds covers the wait before the level starts (about 4 s with no banner), so the
        // returned play screen already has its board.
        advance(6000);
        return controller;
    }

    protected void idle() {
        // Runs only the tasks that are due now; advance is the helper that moves the clock.
        shadowOf(getMainLooper()).idle();
    }

    protected void advance(long millis) {
        // Steps of 100 ms let delayed tasks run close to their time. millis is rounded up to whole
        // steps: 150 runs two steps, or 200 ms.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** What SoundManager's pool has played. */
    protected ShadowSoundPool sounds() throws Exception {
        // soundPool is private, so it is read by reflection from the SoundManager singleton;
        // renaming that field breaks this helper.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(SoundManager.getInstance(app())));
    }

    /** Puts every piece in its place and lets the board check for a solve, as a drop does. */
    protected static void solve() {
        BoardView board = PlayActivity.gameBoard;
        // Each piece goes to the board origin plus its minX and minY cells, which is where its
        // trimmed shape sits when solved. For example, minX 2, minY 1 and a cellSize of 40 give
        // board x + 80 and board y + 40.
        for (Brick piece : BoardView.pieces)
            piece.setPosition(board.getBoardX() + piece.getMinX() * GameConstants.cellSize,
                    board.getBoardY() + piece.getMinY() * GameConstants.cellSize);
        // The check is called directly, the same call a drop makes once the pieces are placed.
        board.onPieceSettled();
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @After
    public void resetProcess() throws Exception {
        // Each of these classes keeps its singleton in a static field named instance; nulling it
        // makes the next getInstance build a new one.
        for (Class<?> type : new Class<?>[]{AppUtils.class, SoundManager.class, RewardManager.class, AppConfig.class}) {
            setStatic(type, "instance", null);
        }
        LevelParser.levels.clear();
        GameConstants.totalLevels = 150;
        BoardView.pieces = null;
        BoardView.boardListener = null;
        BoardView.draggedPiece = null;
        BoardView.dragging = false;
        BoardView.highlightedIndex = -1;
        BoardView.fadeAnimation = null;
        PlayActivity.hintInProgress = false;
        PlayActivity.gameBoard = null;
        UIApplication.blurredScreen = null;
        ShareHelper.cachedShareUri = null;
        // Destroyed so that the next init, including recordLoads, starts from a fresh
        // configuration.
        ImageLoader.getInstance().destroy();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
