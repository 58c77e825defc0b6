/*
 * Covers the shop dialog. Either the shop or the daily-reward button on the home screen opens it,
 * and the bitmap it leaves in the static UIApplication.blurredScreen, sized like the screen's root
 * view, becomes the dialog root's background. Each watch-video button plays the no-hints sound and
 * toasts that no video is available, leaving the dialog open and hints at 5. A blur of a 5x5 image
 * is also checked with worked pixel values. openShop clicks, runs pending main-looper work, then
 * returns the latest dialog.
 */
package com.obmeto;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.customComponents.ShopDialog;
import com.obmeto.helpers.BlurHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopTest extends AppTestBase {

    /**
     * ShadowDialog.getLatestDialog gives the last dialog shown, so if a click showed none this
     * returns an earlier one or null and the caller's asserts catch it.
     */
    static Dialog openShop(MainActivity home, int button) {
        home.findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void shopAndDailyRewardButtonsOpenShopOverBlurredScreen() {
        MainActivity home = startHome().get();
        View screen = ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int button : new int[]{R.id.rlShop, R.id.rlDailyReward}) {
            // Cleared each round so the bitmap read below comes from this click and not from the
            // previous button's round.
            UIApplication.blurredScreen = null;
            Dialog shop = openShop(home, button);
            assertTrue(shop instanceof ShopDialog);
            assertTrue(shop.isShowing());
            Bitmap blurred = UIApplication.blurredScreen;
            assertEquals(screen.getWidth(), blurred.getWidth());
            assertEquals(screen.getHeight(), blurred.getHeight());
            // assertSame requires the background to hold that very bitmap object, not an equal
            // copy.
            assertSame(blurred, ((BitmapDrawable) shop.findViewById(R.id.rlRoot).getBackground()).getBitmap());

            shop.findViewById(R.id.btnClose).performClick();
            assertFalse(shop.isShowing());
            advance(600);
        }
    }

    @Test
    public void videoWithoutAdPlaysNoHintsSoundAndToasts() throws Exception {
        Dialog shop = openShop(startHome().get(), R.id.rlShop);
        for (int video : new int[]{R.id.rlWatchVideo1, R.id.rlWatchVideo2}) {
            // Sound log and toasts are reset per button so each button's asserts see only its own
            // output.
            sounds().clearPlayed();
            ShadowToast.reset();
            shop.findViewById(video).performClick();
            assertTrue(sounds().wasResourcePlayed(R.raw.no_hints));
            assertEquals(app().getString(R.string.rewardVideoUnavailable), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shop.isShowing());
        // 5 is the hint count the first start stores, so this shows neither button granted a
        // reward.
        assertEquals(5, prefs().getInt(GameConstants.hintsKey, 0));
    }

    @Test
    public void blurAveragesEachPixelWithItsNeighbours() {
        // One white pixel at the centre of a black 5x5 image; with radius 1 the centre and its
        // neighbour (1,1) each average 9 pixels, one white, giving about 255/9 = 28, 0x1C, while
        // (0,0) has no white pixel within 1 and stays black.
        Bitmap dot = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        dot.eraseColor(0xFF000000);
        dot.setPixel(2, 2, 0xFFFFFFFF);
        Bitmap blurred = BlurHelper.blur(app(), dot, 1);
        assertEquals(0xFF1C1C1C, blurred.getPixel(2, 2));
        assertEquals(0xFF1C1C1C, blurred.getPixel(1, 1));
        assertEquals(0xFF000000, blurred.getPixel(0, 0));
        // The source stays white at the centre, so blur writes into a new bitmap instead of
        // changing its input.
        assertEquals(0xFFFFFFFF, dot.getPixel(2, 2));
    }
}
