/*
 * Renders the home, play and shop screens at 360x640 dp and xhdpi. Native graphics mode makes
 * drawing produce real pixels, and each screen is saved as a PNG.
 */
package com.obmeto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.Fit.Sweet.Candy.Block.Puzzles.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: the README's run command. Starts the app as Android does and writes what a player
 * sees to target/screens/: home, play, and the shop.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun extends AppTestBase {

    @Test
    public void run() throws Exception {
        MainActivity home = startHome().get();
        save(home.getWindow().getDecorView(), "home");

        PlayActivity play = startPlay(home).get();
        save(play.getWindow().getDecorView(), "play");

        // The shop opens as a dialog over home, so its window comes from the latest dialog rather
        // than from an activity.
        home.findViewById(R.id.rlShop).performClick();
        idle();
        save(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "shop");
    }

    /**
     * The view must already be laid out, since the bitmap takes its current width and height.
     * mkdirs creates target/screens when needed, and each run overwrites the file of the same
     * name.
     */
    static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
