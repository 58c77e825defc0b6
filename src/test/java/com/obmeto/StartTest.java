/*
 * Checks that the home screen's first start stores max level 1, last level 1 and 5 hints, and
 * shows level "1" in white text with the start and sound buttons shown and the loading container
 * hidden.
 */
package com.obmeto;

import android.widget.TextView;

import com.Fit.Sweet.Candy.Block.Puzzles.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartStoresDefaultsAndShowsLevelOne() {
        MainActivity home = startHome().get();

        // A default of -1 makes a missing key fail instead of matching the expected value.
        assertEquals(1, prefs().getInt(GameConstants.maxLevelKey, -1));
        assertEquals(1, prefs().getInt(GameConstants.lastLevelKey, -1));
        assertEquals(5, prefs().getInt(GameConstants.hintsKey, -1));
        TextView level = home.findViewById(R.id.txtLevel);
        assertEquals("1", level.getText().toString());
        assertEquals(0xFFFFFFFF, level.getCurrentTextColor());
        assertTrue(shown(home.findViewById(R.id.rlStartGame)));
        assertTrue(shown(home.findViewById(R.id.btnSound)));
        assertFalse(shown(home.findViewById(R.id.loadingContainerR)));
    }
}
