/*
 * Robolectric tests of the ad paths when no ad is reported unless a test calls the callbacks
 * itself. Back and exit close their screens at once, the level waits out the banner delay, and
 * native ads are handed to NativeAdsPager with ads(...). Images load through the image loader's
 * worker threads, so recordLoads swaps its decoder to log each URI, and loadsStop and
 * waitForAdImage poll the main looper between sleeps. Each test starts from the state that
 * AppTestBase resets after the one before.
 */
package com.obmeto;

import android.app.Activity;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: ads through the plain stand-in (it serves none). */
public class AdsTest extends AppTestBase {

    /**
     * Every ad points at the bundled logo drawable, so each image load decodes.
     */
    private static ArrayList<NativeAd> ads(int count) {
        String[] imageUrls = new String[count];
        Arrays.fill(imageUrls, "drawable://" + R.drawable.logo);
        return ads(imageUrls);
    }

    /**
     * Titles run "Ad 0", "Ad 1", … in order, because the index comes from the list size before
     * each add; apart from "Install", only the image URL is set.
     */
    private static ArrayList<NativeAd> ads(String... imageUrls) {
        ArrayList<NativeAd> ads = new ArrayList<>();
        for (String imageUrl : imageUrls)
            ads.add(new NativeAd("Ad " + ads.size(), "Install", null, null, imageUrl, null, null, null));
        return ads;
    }

    /**
     * Synchronized because the decoder appends from the loader's worker threads while the test
     * thread reads the list.
     */
    private final List<String> loaded = Collections.synchronizedList(new ArrayList<>());

    /** From here on, records the URL of each image load (each one decodes, or fails in the decoder). */
    private void recordLoads() {
        // Destroying first lets init take the new configuration instead of keeping the one the app
        // set up.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app()).imageDecoder(new BaseImageDecoder(false) {
            @Override
            public Bitmap decode(ImageDecodingInfo info) throws IOException {
                // The URI is logged before decoding, so a URI that then fails in super.decode
                // still counts as a load.
                loaded.add(info.getOriginalImageUri());
                return super.decode(info);
            }
        }).build());
    }

    /** Lets the loads in flight end, then tells whether any more start. */
    private boolean loadsStop() throws Exception {
        // 200 rounds of a 5 ms sleep plus a looper idle take about a second. The count is sampled
        // at round 100 and compared at the end, so loads begun in the first half may finish, and
        // any new load in the second half gives false. For example, if 2 URIs are logged by round
        // 100 and none after, the size stays 2 and the result is true.
        int settled = -1;
        for (int i = 0; i < 200; i++) {
            if (i == 100) settled = loaded.size();
            Thread.sleep(5);
            idle();
        }
        return loaded.size() == settled;
    }

    /** Idles until the pager's first page shows its loaded ad image (bounded). */
    private void waitForAdImage(NativeAdsPager pager) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s. Sleeping lets the loader's threads finish, and
        // idle runs the main-thread work that shows the result.
        for (int i = 0; i < 1000; i++) {
            // Only the first child is checked; its item root turning VISIBLE is taken as the image
            // having loaded.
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

        // With no ad ready, back finishes play at once, with play's request code as the result and
        // the enter-from-left transition.
        play.findViewById(R.id.btnBack).performClick();

        assertTrue(play.isFinishing());
        assertEquals(GameConstants.playRequestCode, shadowOf(play).getResultCode());
        assertEquals(R.anim.enter_from_left, shadowOf(play).getPendingTransitionEnterAnimationResourceId());
        assertTrue(sounds().wasResourcePlayed(R.raw.back));

        // Home's back also finishes at once when there is no exit ad.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Unlike startPlay, this does not advance the clock, so the test can watch the time before the
     * level starts.
     */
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

        // At 1.5 s there is no board yet; at 4.1 s in total it exists. With no banner, the banner
        // height stays 0 and the holder stays empty.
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
        // The banner callback is called before any time passes; the level then starts within 1.5 s
        // instead of the full wait, and the banner height becomes two cells.
        play.onBannerLoaded(play.getString(R.string.cms_banner));

        advance(1500);
        assertEquals(1, ((ViewGroup) play.findViewById(R.id.rlAdViewHolder)).getChildCount());
        assertNotNull(PlayActivity.gameBoard);
        assertEquals(2 * GameConstants.cellSize, BoardView.getBannerHeight());
    }

    @Test
    public void homeNativesReplaceLogoAndScrollUntilTouched() throws Exception {
        // Set before startHome so the home screen reads it while it is built: the logo is hidden
        // and the pager shown.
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
        // Auto-scroll moves from page 0 to page 1 within 4.5 s.
        advance(4500);
        assertEquals(1, pager.getActualCurrentPosition());

        long now = SystemClock.uptimeMillis();
        // A down and up at the same point stops the auto-scroll: 5 s later the position is still
        // 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        advance(5000);
        assertEquals(1, pager.getActualCurrentPosition());

        // After a stop and restart the pager is back to a single logo page, so ads given earlier
        // are not kept across the stop.
        controller.pause().stop();
        controller.start().resume();
        idle();
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals(NativeAdsPager.ItemType.LOGO.ordinal(), pager.getAdapter().getItemViewType(0));

        // A one-element array lets the anonymous subclass record the activity it is given.
        Activity[] registered = new Activity[1];
        ArrayList<NativeAd> fresh = new ArrayList<>();
        fresh.add(new NativeAd("Ad", "Install", null, null, "drawable://" + R.drawable.logo, null, null, null) {
            @Override
            public void registerViewForInteraction(Activity activity, View view) {
                registered[0] = activity;
            }
        });
        pager.setAds(home, fresh);
        waitForAdImage(pager);
        // The ad must be registered for interaction with the same activity that was passed to
        // setAds.
        assertSame(home, registered[0]);
    }

    @Test
    public void withTheLogoPageASingleAdShowsOnItsOwnPage() throws Exception {
        AppConfig.getInstance().setValue("nativesHome", "YES");
        MainActivity home = startHome().get();
        NativeAdsPager pager = home.findViewById(R.id.nativeAdsPager);
        // With a logo placeholder configured, the single ad ends up at position 1 rather than 0.
        pager.setupDefault(NativeAdsPager.CreativeType.HORIZONTAL, NativeAdsPager.Orientation.HORIZONTAL,
                NativeAdsPager.PlaceholderType.LOGO, R.drawable.logo, true, 0, 0);

        pager.setAds(home, ads(1));
        waitForAdImage(pager);
        assertEquals(1, pager.getActualCurrentPosition());
    }

    @Test
    public void adImagesLoadUntilOneShowsAndThenStop() throws Exception {
        // Called before startHome so that every image load from the home screen on is logged.
        recordLoads();
        AppConfig.getInstance().setValue("nativesHome", "YES");
        MainActivity home = startHome().get();
        NativeAdsPager pager = home.findViewById(R.id.nativeAdsPager);

        // Both URIs point at an asset that is not there, so each decode fails; loadsStop checks
        // that the loads do not repeat without end.
        pager.setAds(home, ads("assets://missing.png", "assets://missing.png"));
        assertTrue(loadsStop());
        pager.setAds(home, ads(3));
        waitForAdImage(pager);
        String last = "drawable://" + R.drawable.brick2;
        // The ads are replaced without waiting. While only earlier pages are shown, the third ad's
        // image must not load.
        pager.setAds(home, ads("drawable://" + R.drawable.brick1, "drawable://" + R.drawable.logo, last)); // without a stop
        assertTrue(loadsStop());
        assertFalse(loaded.contains(last)); // nothing shows or preloads the last ad yet
    }

    @Test
    public void finishScreenCrossFadesToHandedNativeAds() throws Exception {
        PlayActivity play = startPlay(startHome().get()).get();
        // The pager gets its own clone of the list, separate from play's nativeAdList.
        play.nativeAdList = ads(2);
        play.nativeAdsPager.setAds(play, (ArrayList<NativeAd>) play.nativeAdList.clone());

        // solve places every piece and triggers the solve check. After 1.5 s the ad holder must be
        // fully faded in and the board content hidden.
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
