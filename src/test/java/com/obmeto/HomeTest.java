/*
 * Checks the home screen's level picker, level map and sound toggle by clicking views on the
 * started MainActivity and reading back the game preferences. The picker steps between 1 and the
 * highest reached level and shows the locale's infinity symbol past the last level. Starting play
 * stores the shown level as the last level. The level map, turned on through a config value, lists
 * one item per level plus an infinity item, and only reached levels open.
 */
package com.obmeto;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.customComponents.LevelMapScrollView;
import com.obmeto.helpers.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;

import java.text.DecimalFormatSymbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    @Test
    public void nextAndPreviousStepWithinMaxLevelAndStartOpensTheShownLevel() {
        // Highest reached level is 3, so the picker may show 1 through 3.
        prefs().edit().putInt(GameConstants.maxLevelKey, 3).apply();
        MainActivity home = startHome().get();
        View prev = home.findViewById(R.id.btnPrevious), next = home.findViewById(R.id.btnNext);
        TextView level = home.findViewById(R.id.txtLevel);
        // With no last level stored, the picker opens on 1, where the previous button is hidden.
        assertEquals("1", level.getText().toString());
        assertFalse(shown(prev));
        assertTrue(shown(next));

        next.performClick();
        assertEquals("2", level.getText().toString());
        assertTrue(shown(prev) && shown(next));
        // Three clicks from 1 reach only 3, because the step past the highest level is clamped.
        next.performClick();
        next.performClick();
        assertEquals("3", level.getText().toString());
        assertFalse(shown(next));

        // Likewise, three previous clicks from 3 stop at 1.
        prev.performClick();
        prev.performClick();
        prev.performClick();
        assertEquals("1", level.getText().toString());
        assertFalse(shown(prev));

        // Start, with level 2 shown, stores 2 as the last level.
        next.performClick();
        home.findViewById(R.id.rlStartGame).performClick();
        assertEquals(2, prefs().getInt(GameConstants.lastLevelKey, -1));
    }

    @Test
    public void pastTheLastLevelShowsInfinityAndStartOpensTheMaxLevel() {
        // 11 is past totalLevels, which the loaded levels set to 10.
        prefs().edit().putInt(GameConstants.maxLevelKey, 11).putInt(GameConstants.lastLevelKey, 11).apply();
        MainActivity home = startHome().get();
        View next = home.findViewById(R.id.btnNext);
        TextView level = home.findViewById(R.id.txtLevel);
        String infinity = DecimalFormatSymbols.getInstance().getInfinity();
        assertEquals(infinity, level.getText().toString());
        assertFalse(shown(next));

        // Previous from infinity shows 10, and next goes back to infinity but no further.
        home.findViewById(R.id.btnPrevious).performClick();
        assertEquals("10", level.getText().toString());
        assertTrue(shown(next));
        next.performClick();
        assertEquals(infinity, level.getText().toString());
        assertFalse(shown(next));

        // Start from infinity stores 11, the highest level.
        home.findViewById(R.id.rlStartGame).performClick();
        assertEquals(11, prefs().getInt(GameConstants.lastLevelKey, -1));
    }

    @Test
    public void levelMapOpensSolvedAndCurrentLevelsAndLockedOnesOnlySound() throws Exception {
        prefs().edit().putInt(GameConstants.maxLevelKey, 3).apply();
        // Turns on the level map through the config value before home starts.
        AppConfig.getInstance().setValue("levelMap", "YES");
        MainActivity home = startHome().get();
        ViewGroup holder = home.findViewById(R.id.rlLevelHolder);
        // The holder contains only the map's scroll view, whose first child holds the items.
        assertEquals(1, holder.getChildCount());
        ViewGroup items = (ViewGroup) ((LevelMapScrollView) holder.getChildAt(0)).getChildAt(0);
        // One item per level plus a final infinity item: 10 + 1 = 11.
        assertEquals(GameConstants.totalLevels + 1, items.getChildCount());
        // With highest level 3, levels 1 and 2 are solved, 3 is current and 4 is locked.
        int[] backgrounds = {R.drawable.level_solved_icon, R.drawable.level_solved_icon, R.drawable.level_unsolved_icon,
                R.drawable.level_locked_icon};
        for (int i = 0; i < backgrounds.length; i++) {
            assertEquals(backgrounds[i], shadowOf(items.getChildAt(i).getBackground()).getCreatedFromResId());
        }
        assertEquals(R.drawable.level_infinity_icon,
                shadowOf(items.getChildAt(items.getChildCount() - 1).getBackground()).getCreatedFromResId());
        // Item index 1 is labelled with level 2, so index i stands for level i + 1.
        assertEquals("2", ((TextView) items.getChildAt(1).findViewById(R.id.txtLevel)).getText().toString());

        ShadowActivity activity = shadowOf(home);
        // Clicking items 1 and 2 (levels 2 and 3) starts play and stores that level.
        for (int item = 1; item <= 2; item++) {
            items.getChildAt(item).performClick();
            assertEquals(PlayActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
            assertEquals(item + 1, prefs().getInt(GameConstants.lastLevelKey, -1));
        }

        ShadowSoundPool pool = sounds();
        // The locked level 4 starts nothing, leaves the last level at 3 and plays the no-hints
        // sound.
        items.getChildAt(3).performClick();
        assertNull(activity.getNextStartedActivity());
        assertEquals(3, prefs().getInt(GameConstants.lastLevelKey, -1));
        assertTrue(pool.wasResourcePlayed(R.raw.no_hints));
    }

    @Test
    public void soundButtonFlipsSettingIconAndSounds() throws Exception {
        MainActivity home = startHome().get();
        ImageView sound = home.findViewById(R.id.btnSound);
        ShadowSoundPool pool = sounds();

        // Turning sound off stores false, swaps the icon and silences later clicks. A new home
        // instance reads the stored setting for its icon.
        sound.performClick();
        assertFalse(prefs().getBoolean(GameConstants.soundKey, true));
        assertEquals(R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        home.findViewById(R.id.btnNext).performClick();
        assertFalse(pool.wasResourcePlayed(R.raw.click));
        ImageView reopened = startHome().get().findViewById(R.id.btnSound);
        assertEquals(R.drawable.sound_off, shadowOf(reopened.getDrawable()).getCreatedFromResId());

        // Turning sound back on stores true, and the click itself then plays the click sound.
        sound.performClick();
        assertTrue(prefs().getBoolean(GameConstants.soundKey, false));
        assertEquals(R.drawable.sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertTrue(pool.wasResourcePlayed(R.raw.click));
    }

}
