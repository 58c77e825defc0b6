package com.obmeto;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.kovacnicaCmsLibrary.models.NativeAd;
import com.obmeto.board.BoardView;
import com.obmeto.helpers.AppConfig;
import com.obmeto.helpers.NativeAdsPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: ads through the plain stand-in (it serves none). */
public class AdsTest extends AppTestBase {

    private static ArrayList<NativeAd> ads(int count) {
        ArrayList<NativeAd> ads = new ArrayList<>();
        for (int i = 0; i < count; i++)
            ads.add(new NativeAd("Ad " + i, "Install", null, null, "drawable://" + R.drawable.logo, null, null, null));
        return ads;
    }

    /** Idles until the pager's first page shows its loaded ad image (bounded). */
    private void waitForAdImage(NativeAdsPager pager) throws Exception {
        for (int i = 0; i < 1000; i++) {
            View root = pager.getChildCount() > 0 ? pager.getChildAt(0).findViewById(R.id.llNativeItemRoot) : null;
            if (root != null && shown(root)) return;
            Thread.sleep(10);
            idle();
        }
        fail("native ad image never loaded");
    }

    /** No back or exit ad is available: both screens close at once (PlayTest covers home's level). */
    @Test
    public void backInPlayAndHomeFinishAtOnceWithNoAd() throws Exception {
        MainActivity home = startHome().get();
        PlayActivity play = startPlay(home).get();

        play.findViewById(R.id.btnBack).performClick();

        assertTrue(play.isFinishing());
        assertEquals(GameConstants.playRequestCode, shadowOf(play).getResultCode());
        assertEquals(R.anim.enter_from_left, shadowOf(play).getPendingTransitionEnterAnimationResourceId());
        assertTrue(sounds().wasResourcePlayed(R.raw.back));

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    private PlayActivity openPlayWithoutWaiting() {
        MainActivity home = startHome().get();
        home.findViewById(R.id.rlStartGame).performClick();
        return Robolectric.buildActivity(PlayActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The stand-in never reports a banner, so the level starts after the 4 s wait. */
    @Test
    public void withNoBannerTheLevelStartsAfterTheAdWaitWithoutMargin() {
        PlayActivity play = openPlayWithoutWaiting();

        advance(1500);
        assertNull(PlayActivity.gameBoard);
        advance(2600);
        assertNotNull(PlayActivity.gameBoard);
        assertEquals(0, BoardView.getBannerHeight());
        assertEquals(0, ((ViewGroup) play.findViewById(R.id.rlAdViewHolder)).getChildCount());
    }

    /** A banner reported loaded, as the ad service would, goes into the holder and leaves its margin. */
    @Test
    public void aBannerThatArrivesStartsTheLevelWithItsMargin() {
        PlayActivity play = openPlayWithoutWaiting();
        play.onBannerLoaded(play.getString(R.string.cms_banner));

        advance(1500);
        assertEquals(1, ((ViewGroup) play.findViewById(R.id.rlAdViewHolder)).getChildCount());
        assertNotNull(PlayActivity.gameBoard);
        assertEquals(2 * GameConstants.cellSize, BoardView.getBannerHeight());
    }

    @Test
    public void homeNativesReplaceLogoAndScrollUntilTouched() throws Exception {
        AppConfig.getInstance().setValue("nativesHome", "YES");
        ActivityController<MainActivity> controller = startHome();
        MainActivity home = controller.get();
        NativeAdsPager pager = home.findViewById(R.id.nativeAdsPager);
        assertFalse(shown(home.findViewById(R.id.imgLogo)));
        assertTrue(shown(pager));

        pager.setAds(home, ads(3));
        waitForAdImage(pager);
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals(NativeAdsPager.ItemType.NATIVE_AD.ordinal(), adapter.getItemViewType(0));
        assertEquals(0, pager.getActualCurrentPosition());
        advance(4500);
        assertEquals(1, pager.getActualCurrentPosition());

        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        advance(5000);
        assertEquals(1, pager.getActualCurrentPosition());

        controller.pause().stop();
        controller.start().resume();
        idle();
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals(NativeAdsPager.ItemType.LOGO.ordinal(), pager.getAdapter().getItemViewType(0));
    }

    @Test
    public void finishScreenCrossFadesToHandedNativeAds() throws Exception {
        PlayActivity play = startPlay(startHome().get()).get();
        play.nativeAdList = ads(2);
        play.nativeAdsPager.setAds(play, (ArrayList<NativeAd>) play.nativeAdList.clone());

        solve();
        advance(1500);

        View holder = play.findViewById(R.id.nativeAdsPagerHolder);
        assertTrue(shown(holder));
        assertEquals(1f, holder.getAlpha(), 0.01f);
        assertFalse(shown(play.findViewById(R.id.rlBoardContent)));
        waitForAdImage(play.nativeAdsPager);
        assertEquals(2, play.nativeAdsPager.getAdapter().getItemCount());
    }
}
