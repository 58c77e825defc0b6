/*
 * Shared helpers for the game's screens: a lazily created singleton that caches one
 * SharedPreferences file and reads display and network state, plus static helpers for activity
 * transitions, time text, reward coins, the sound toggle and enlarged toasts. The coin and sound
 * helpers read and write through the cached preferences, and the sound toggle also pushes the new
 * state into the SoundManager singleton, so stored setting and live playback stay in step.
 */
package com.obmeto.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.obmeto.UIApplication;
import com.obmeto.GameConstants;

public class AppUtils
{
    private static AppUtils instance;
    private AppUtils ()
    {
    }
    /**
     * Lazy creation with no locking, so it assumes calls come from one thread.
     */
    public static AppUtils getInstance ()
    {
        if (instance == null)
        {
            instance = new AppUtils();
        }
        return instance;
    }

    /**
     * Cached after the first call; the context passed on later calls is ignored.
     */
    private SharedPreferences prefs;

    public SharedPreferences getPrefs(Context context)
    {
        if (this.prefs == null)
        {
            // The file name is the package name joined directly to a fixed suffix, giving one
            // private preferences file per app install.
            this.prefs = context.getSharedPreferences(context.getPackageName() + "block_puzzle_game_shared_prefs", Context.MODE_PRIVATE);
        }

        return this.prefs;
    }

    /**
     * Takes a color without its leading '#', which is added here before parsing.
     */
    public static int parseHexColor (String hexColor)
    {
        return Color.parseColor("#" + hexColor);
    }

    public int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels;
    }


    /**
     * Converts the pixel size to inches by dividing by densityDpi and returns the diagonal; for
     * example 1080x1920 at 480 dpi gives 2.25 by 4 inches and sqrt(5.0625 + 16) ≈ 4.59.
     */
    public double getScreenDiagonal(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens=dm.densityDpi;
        double wi=(double)width/(double)dens;
        double hi=(double)height/(double)dens;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);

        return Math.sqrt(x+y);
    }

    public boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // No active network at all counts as unavailable.
        if (netInfo == null)
        {
            return false;
        }
        return netInfo.isConnectedOrConnecting();
    }

    public static void slideInFromRight(Activity activity)
    {
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
    }

    public static void slideInFromLeft(Activity activity)
    {
        activity.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);
    }

    /**
     * Formats into the given view: scoring always shows HH:MM:SS, otherwise an hour or more shows
     * HH:MM and less shows MM:SS; for example 3,725,000 ms gives "01:02" or "01:02:05", and
     * 125,000 ms gives "02:05".
     */
    public static void formatTime(long millis, TextView textView, boolean scoring)
    {
        long seconds = millis / 1000;

        if (!scoring)
        {
            if (millis >= (60 * 60 * 1000))
            {
                long hours = seconds / 3600;
                long minutes = (seconds % 3600) / 60;

                String diffString = String.format("%02d:%02d", hours, minutes);
                textView.setText(diffString);
            }
            else
            {
                long minutes = (seconds % 3600) / 60;
                seconds = seconds % 60;

                String diffString = String.format("%02d:%02d", minutes, seconds);
                textView.setText(diffString);
            }
        }
        else
        {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            seconds = seconds % 60;

            String diffString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            textView.setText(diffString);
        }
    }

    /**
     * Adds coins to the count stored under the hints key, and for a rewarded grant also turns ads
     * off and shows a confirmation toast after one second.
     */
    public static void addRewardCoins(final Context context, boolean rewarded, int coins)
    {
        //add reward coins
        int currentCoins = getInstance().getPrefs(context).getInt(GameConstants.hintsKey, 0);

        currentCoins += coins;
        getInstance().getPrefs(context).edit().putInt(GameConstants.hintsKey, currentCoins).apply();

        if(rewarded)
        {
            UIApplication.adsEnabled = false;
            // The Handler is bound to the calling thread's looper, so this must be called from a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context, context.getString(R.string.rewardVideoWatched), Toast.LENGTH_SHORT).show();
                }
            }, 1000);
        }
    }

    public static void toggleSound(Context context, ImageView soundButton)
    {
        // Sound counts as on when nothing is stored yet, so the first toggle turns it off.
        boolean soundOn = !AppUtils.getInstance().getPrefs(context).getBoolean(GameConstants.soundKey, true);

        soundButton.setImageResource(soundOn ? R.drawable.sound_on : R.drawable.sound_off);
        AppUtils.getInstance().getPrefs(context).edit().putBoolean(GameConstants.soundKey, soundOn).apply();
        //set sound manager
        SoundManager soundManager = SoundManager.getInstance(context);
        soundManager.setSoundEnabled(soundOn);
    }


    /**
     * Shorthand for a centered toast with 30-unit text and duration 2.
     */
    public void showToast(Context context, String message)
    {
        showCustomToast(context, message, 30, 2, true);
    }

    public void showCustomToast(Context context, String message, int textSize, int duration, boolean isCentered )
    {
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        // Assumes the toast's default view is a LinearLayout whose first child is the TextView.
        TextView toastTextView = (TextView)((LinearLayout)toast.getView()).getChildAt(0);
        toastTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // A size of 0 falls back to 30.
        toastTextView.setTextSize(textSize != 0 ? textSize : 30);

        if(isCentered)
        {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        if(duration > 1)
        {
            toast.show();
            // The timer runs for duration minus one milliseconds with 1000 ms ticks, and onFinish
            // shows the same toast again; with the default 2 it finishes after 1 ms.
            new CountDownTimer(duration - 1, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {

                }

                @Override
                public void onFinish()
                {
                    toast.show();
                }
            }.start();
        }
        else
        {
            toast.show();
        }

    }


}
