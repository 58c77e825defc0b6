/*
 * Startup code that runs before any activity. It seeds first-run preferences, applies the stored
 * sound setting, and sizes the puzzle grid from the screen's width, height and diagonal. It then
 * parses settings, preloads sounds and configures the image loader. The grid values and
 * thumbnailSize go into shared statics that MainActivity and the level screens read.
 */
package com.obmeto;

import android.app.Application;
import android.graphics.Bitmap;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.helpers.AppUtils;
import com.obmeto.helpers.SoundManager;
import com.obmeto.parsers.SettingsParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class UIApplication extends Application {

    public static boolean adsEnabled =false;
    public static int thumbnailSize=300;
    /**
     * Blurred screenshot stored by MainActivity.showBlurredDialog just before it opens the shop
     * dialog.
     */
    public static Bitmap blurredScreen;
    public static boolean analyticsEnabled=false;

    @Override
    public void onCreate() {
        super.onCreate();
        initSettings();
    }

    private void initSettings(){

        SoundManager.getInstance(this).setSoundEnabled(AppUtils.getInstance().getPrefs(this).getBoolean(GameConstants.soundKey,true));

        // A -1 default marks a missing key. Max and last level start at 1 and hints at
        // defaultHints (5); existing values are never overwritten.
        if(AppUtils.getInstance().getPrefs(this).getInt(GameConstants.maxLevelKey,-1) ==-1) {
            AppUtils.getInstance().getPrefs(this).edit().putInt(GameConstants.maxLevelKey,1).apply();
        }

        if(AppUtils.getInstance().getPrefs(this).getInt(GameConstants.lastLevelKey,-1)==-1) {
            AppUtils.getInstance().getPrefs(this).edit().putInt(GameConstants.lastLevelKey,1).apply();
        }

        if(AppUtils.getInstance().getPrefs(this).getInt(GameConstants.hintsKey,-1)==-1) {
            AppUtils.getInstance().getPrefs(this).edit().putInt(GameConstants.hintsKey, GameConstants.defaultHints).apply();
        }

        // One fifth of the screen width, rounded; a 1080 px wide screen gives 216.
        UIApplication.thumbnailSize= Math.round(AppUtils.getInstance().getScreenWidth(this)/5f);

        // grid size depends on the screen diagonal
        if(AppUtils.getInstance().getScreenDiagonal(this)<6) {
            // Under 6: 14 columns, so a 1080 px wide screen gets cellSize 1080/14 = 77 after
            // integer division, and gapSize 2 replaces the initial 60.
            GameConstants.gridColumns = 14;
            GameConstants.cellSize = AppUtils.getInstance().getScreenWidth(getApplicationContext()) / GameConstants.gridColumns;
            GameConstants.gapSize = 2;
        }else if(AppUtils.getInstance().getScreenDiagonal(this)>=6 && AppUtils.getInstance().getScreenDiagonal(this)<9){
            // From 6 up to 9: 20 columns and gap 3; 1080/20 gives 54.
            GameConstants.gridColumns=20;
            GameConstants.cellSize= AppUtils.getInstance().getScreenWidth(getApplicationContext())/GameConstants.gridColumns;
            GameConstants.gapSize=3;
        }else{
            // 9 and above keeps 20 columns but uses gap 2.
            GameConstants.gridColumns=20;
            GameConstants.cellSize= AppUtils.getInstance().getScreenWidth(getApplicationContext())/GameConstants.gridColumns;
            GameConstants.gapSize=2;
        }
        
        // Whole cells that fit, rounded down; with cellSize 77, a 1920 px height gives 24 and a
        // 1080 px width gives 14.
        GameConstants.screenHeightInCells= AppUtils.getInstance().getScreenHeight(getApplicationContext())/GameConstants.cellSize;
        GameConstants.screenWidthInCells = AppUtils.getInstance().getScreenWidth(getApplicationContext())/GameConstants.cellSize;

        // Settings are parsed and sounds loaded before onCreate returns, because the first screen
        // reads both at once. A parse failure is only logged, and sounds are still loaded afterwards.
        try {
            (new SettingsParser(getApplicationContext())).loadSettings();
        }catch(Exception e){
            e.printStackTrace();
        }

        // The pool is prepared before the eight sound resources are loaded.
        SoundManager.getInstance(getApplicationContext()).prepare(5);
        SoundManager.getInstance(getApplicationContext()).loadSounds(R.raw.forward,
                R.raw.reward_ready,
                R.raw.collect_reward,
                R.raw.click,
                R.raw.no_hints,
                R.raw.use_hint,
                R.raw.popup_in,
                R.raw.popup_out);

        initImageLoader();
    }

    /**
     * Five loader threads, one cached size per image in memory, and the newest requests served
     * first (LIFO).
     */
    private void initImageLoader() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        config.threadPoolSize(5);
        config.denyCacheImageMultipleSizesInMemory();
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());
    }
}
