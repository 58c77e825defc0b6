/*
 * Solves a level, taps Share and waits for the share task, then checks the result in two setups.
 * With one activity registered to receive image sends, a chooser is started for result with
 * request code 300. It wraps a send intent aimed at that activity, and the intent's stream URI
 * uses the app's package as authority and names a square PNG in the cache dir whose side equals
 * the board's width. With no receiver, nothing is started and the share-error toast shows. A
 * @Before hook empties FileProvider's static root cache so no test reuses roots from an earlier
 * cache dir.
 */
package com.obmeto;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.Fit.Sweet.Candy.Block.Puzzles.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: Share on a solved level. */
public class ShareTest extends AppTestBase {

    /** FileProvider caches its roots per process; each test here has a new cache dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reaches a private static field by name; if the support library has no field called
        // sCache, getDeclaredField throws NoSuchFieldException and every test here fails in setup.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Places every piece, taps Share and waits (bounded) for the share task to end. */
    private PlayActivity solveAndShare() throws Exception {
        PlayActivity play = startPlay(startHome().get()).get();
        solve();
        advance(1000);
        // performClick runs the listener whether or not the view is shown, so the button's
        // visibility after solving is asserted separately.
        assertTrue(shown(play.findViewById(R.id.btnShare)));
        play.findViewById(R.id.btnShare).performClick();
        // Gives up after 1000 rounds of a 10 ms sleep, about 10 seconds, so a task that never ends
        // fails the assert below instead of hanging the run.
        for (int i = 0; i < 1000 && play.shareTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, play.shareTask.getStatus());
        return play;
    }

    @Test
    public void shareStartsChooserWithSquarePngOfTheBoard() throws Exception {
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(target, filter);

        PlayActivity play = solveAndShare();

        ShadowActivity.IntentForResult started = shadowOf(play).getNextStartedActivityForResult();
        assertEquals(300, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, and the test requires that
        // inner intent to name the registered target explicitly.
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(target, send.getComponent());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app().getPackageName(), uri.getAuthority());
        // The file is looked up directly under the cache dir by the URI's last segment, so the
        // image must be written at the top of that dir.
        byte[] png = Files.readAllBytes(new File(app().getCacheDir(), uri.getLastPathSegment()).toPath());
        // A PNG file starts with the byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3
        // identify the format.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds the decode only fills outWidth and outHeight and allocates no
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, size);
        int width = play.findViewById(R.id.rlBoardContent).getWidth();
        // A positive width keeps an unlaid-out board of width 0 from matching an empty image.
        assertTrue(width > 0);
        assertEquals(width, size.outWidth);
        assertEquals(width, size.outHeight);
    }

    @Test
    public void shareWithNoTargetToastsError() throws Exception {
        PlayActivity play = solveAndShare();

        assertNull(shadowOf(play).getNextStartedActivityForResult());
        assertEquals(play.getString(R.string.sharedImageError), ShadowToast.getTextOfLatestToast());
    }
}
