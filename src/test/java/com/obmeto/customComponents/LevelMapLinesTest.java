/*
 * Turns the level map on through AppConfig and builds the home activity. Between create and start
 * it gives the level holder 100 px of left padding, so the first layout already sees the indent.
 * It then checks that the map sits at left 100 and that each level item's position x is the
 * horizontal centre of its container.
 */
package com.obmeto.customComponents;

import android.view.ViewGroup;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.AppTestBase;
import com.obmeto.MainActivity;
import com.obmeto.helpers.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** Job 3: the level map's lines join its items. */
public class LevelMapLinesTest extends AppTestBase {

    @Test
    public void linesMeetTheItemCentresWhenTheMapIsIndented() {
        AppConfig.getInstance().setValue("levelMap", "YES");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).create();
        ViewGroup holder = home.get().findViewById(R.id.rlLevelHolder);
        holder.setPadding(100, 0, 0, 0);
        home.start().postCreate(null).resume().visible();
        idle();

        LevelMapScrollView map = (LevelMapScrollView) holder.getChildAt(0);
        assertEquals(100, map.getLeft());
        // The centre uses integer division, so an odd width of 41 from left 100 gives 120.
        for (LevelMapScrollView.LevelItem item : map.levelItems)
            assertEquals(item.container.getLeft() + item.container.getWidth() / 2, item.getPosition().x);
    }
}
