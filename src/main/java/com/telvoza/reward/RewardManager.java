/*
 * Runs a daily-reward cycle kept in SharedPreferences: an availability flag, a deadline stored as
 * an elapsedRealtime timestamp under "deadline_alarm", and notification settings. scheduleReward
 * stores the delay, arms an alarm through AlarmHelper and starts a CountDownTimer whose ticks and
 * finish go to the registered observers. activateReward and markRewardAvailable set the flag and
 * clear the deadline; claimReward clears the flag and schedules again. restoreAlarm re-arms a
 * pending deadline, or sends the notification broadcast at once if the deadline has passed. The
 * instance from getInstance holds the timer, observer list and cached preferences; the public
 * constructor creates a separate instance with its own.
 */
package com.telvoza.reward;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvoza.receivers.DRBroadcastReceivers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class RewardManager {
    /**
     * Non-null while a countdown runs. startCountdown returns early in that case, and onFinish
     * sets it back to null.
     */
    public CountDownTimer countDownTimer;
    /**
     * Milliseconds reported by the last tick. It is 0 before any tick and reset to 0 whenever a
     * new countdown is attempted.
     */
    public long remainingTime = 0L;
    private static RewardManager instance;
    private List<RewardListener> observers;
    private SharedPreferences prefs;

    public static synchronized RewardManager getInstance() {
        if (RewardManager.instance == null) {
            RewardManager.instance = new RewardManager();
        }
        return RewardManager.instance;
    }

    public RewardManager() {
        observers = new ArrayList<RewardListener>();
    }

    public SharedPreferences getPrefs(final Context context) {
        if (prefs == null) {
            // Cached on first use, so later calls ignore their context. The file name is the
            // package name with a fixed suffix.
            prefs = context.getSharedPreferences(context.getPackageName() + "DRPref", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Akcija koja planira sledecu dodelu savki
     *
     * @param context Context x
     */
    public void scheduleReward(final Context context, long initialRewardTime) {
        // The delay is stored on every call, even when no new deadline is set. restoreAlarm reads
        // it back with a one-day default (86,400,000 ms).
        getInstance().getPrefs(context).edit().putLong("initial_reward_time", initialRewardTime).apply();

        // A deadline is created only when none is stored and the reward is not yet available, so
        // repeated calls never move an existing deadline.
        if (getInstance().getPrefs(context).getLong("deadline_alarm", 0) == 0 && !getPrefs(context).getBoolean("isDailyRewardAvailable", false)) {

            getPrefs(context).edit().putBoolean("isDailyRewardAvailable", false).apply();

            // The deadline uses elapsedRealtime. For example, a current uptime of 5,000,000 ms
            // plus a delay of 86,400,000 ms stores 91,400,000.
            long time = SystemClock.elapsedRealtime() + initialRewardTime;

            AlarmHelper.cancelAlarm(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
            AlarmHelper.setAlarm(context, time);

            // this.prefs is already loaded here, because the condition's second operand called
            // getPrefs on this instance.
            prefs.edit().putLong("deadline_alarm", time).apply();
        }

        if (!getPrefs(context).getBoolean("isDailyRewardAvailable", false)) {
            // startCountdown also runs when a deadline already existed; it ignores the call if a
            // timer is running.
            startCountdown(context);
        }
    }

    public void restoreAlarm(final Context context) {
        if (!getPrefs(context).getBoolean("isDailyRewardAvailable", false)) {
            long alarmTimeStamp = getInstance().getPrefs(context).getLong("deadline_alarm", 0);
            long initialRewardTime = getInstance().getPrefs(context).getLong("initial_reward_time", 1000 * 60 * 60 * 24);

            if ((alarmTimeStamp > initialRewardTime)) {
                getInstance().logDebug(context, "DRAlarmService", "extreman slucaj neregularnog pozivanja evenata, vrxcamo na inicijalno vreme: " + initialRewardTime);
                getInstance().getPrefs(context).edit().putLong("deadline_alarm", initialRewardTime).apply();
                alarmTimeStamp = initialRewardTime;
            }

            // A deadline still in the future is re-armed. Otherwise the notification broadcast is
            // sent now and the deadline is cleared to 0.
            if (alarmTimeStamp > SystemClock.elapsedRealtime()) {
                AlarmHelper.cancelAlarm(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
                AlarmHelper.setAlarm(context, alarmTimeStamp);
            } else {
                // Prosla je vremenska deoba, opali notifikaciju
                getInstance().logDebug(context, "TELVOZA", "opaljuje notifikaciju iz receivera jer je vec proslo vreme");
                // An explicit intent to the receiver class, using the same action name the alarm
                // is cancelled under.
                Intent intent = new Intent(context, DRBroadcastReceivers.class);
                intent.setAction(context.getApplicationContext().getPackageName() + "opali_notifikaciju");
                context.sendBroadcast(intent);
                getInstance().getPrefs(context).edit().putLong("deadline_alarm", 0).apply();
            }
        }
    }

    public void registerObserver(Object observer) {
        if (observer == null) throw new NullPointerException("Null Observer");

        // remainingTime starts at 0, so an observer registered before any tick receives
        // onCountdownTick(0) at once. The observer must implement RewardListener, or this cast
        // throws ClassCastException.
        if (remainingTime >= 0) {
            ((RewardListener) observer).onCountdownTick(remainingTime);
        }

        // Only Activity, Fragment and Dialog observers are stored. The contains check keeps duplicates
        // out.
        if (observer instanceof Activity) {
            if (!observers.contains(observer)) {
                observers.add((RewardListener) observer);
            }

            // When the reward is already available, the observer is told the countdown finished
            // and all of this app's notifications are cancelled.
            if (isRewardAvailable((Activity) observer)) {
                ((RewardListener) observer).onCountdownFinish();
                ((NotificationManager) ((Activity) observer).getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }
        } else if (observer instanceof Fragment) {
            if (!observers.contains(observer)) {
                observers.add((RewardListener) observer);
            }

            if (isRewardAvailable((((Fragment) observer).getActivity()))) {
                ((RewardListener) observer).onCountdownFinish();
                ((NotificationManager) ((Fragment) observer).getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }
        } else if (observer instanceof Dialog) {
            if (!observers.contains(observer)) {
                observers.add((RewardListener) observer);
            }

            if (isRewardAvailable(((Dialog) observer).getContext())) {
                ((RewardListener) observer).onCountdownFinish();
                ((NotificationManager) ((Dialog) observer).getContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            }
        }
    }

    public void unregisterObserver(Object o) {
        // Removes by equality; an object that was never stored leaves the list unchanged.
        observers.remove(o);
    }

    public void startCountdown(final Context context) {
        if (countDownTimer != null) {
            return;
        }

        remainingTime = 0;

        // For example, a deadline of 91,400,000 at an uptime of 91,390,000 gives a 10,000 ms
        // countdown ticking every second. A stored deadline of 0 makes this negative.
        long initMillis = getPrefs(context).getLong("deadline_alarm", 0) - SystemClock.elapsedRealtime();

        // When the deadline is past or unset, observers get onCountdownFinish at once instead of
        // a countdown.
        if (initMillis > 0) {
            countDownTimer = new CountDownTimer(initMillis, 1000) {
                public void onTick(long millisUntilFinished) {
                    remainingTime = millisUntilFinished;

                    if (observers != null) {
                        for (RewardListener listener : observers) {
                            if (listener != null) listener.onCountdownTick(millisUntilFinished);
                        }
                    }
                }

                public void onFinish() {
                    // Cleared first so a later startCountdown is not blocked by the finished
                    // timer.
                    countDownTimer = null;

                    for (RewardListener o : observers) {
                        if (getInstance().getPrefs(context).getLong("deadline_alarm", 0) != 0) {
                            // Resetting the deadline to 0 lets scheduleReward create a new
                            // deadline on its next call.
                            getInstance().getPrefs(context).edit().putLong("deadline_alarm", 0).apply();
                        }

                        if (o != null) o.onCountdownFinish();
                    }
                }
            }.start();
        } else {
            // Only observers are notified here; the availability flag is not changed.
            for (RewardListener o : observers) {
                if (o != null) o.onCountdownFinish();
            }
        }
    }

    public void saveNotificationConfig(Context context, int iconResourceId, String contentTitle, String contentText, String actionTitle, int soundResourceId) {
        // showNotification reads these exact keys. The sound key ends in "ID", unlike
        // "iconResourceId", so both spellings must stay in step.
        getPrefs(context).edit().putInt("iconResourceId", iconResourceId).putString("contentTitle", contentTitle)
                .putString("contentText", contentText).putString("actionTitle", actionTitle).putInt("soundResourceID", soundResourceId).apply();
    }

    /**
     * Inicijalizacija DailyReward-a
     *
     * @param context          Context
     * @param initialRewardDelay Initial_reward_time
     */
    public void configure(Context context, long initialRewardDelay, int iconResourceId, String contentTitle,
                          String contentText, String actionTitle, int soundResourceId) {
        getInstance().getPrefs(context);
        // The reward is scheduled before the notification settings are saved.
        getInstance().scheduleReward(context, initialRewardDelay);
        saveNotificationConfig(context, iconResourceId, contentTitle, contentText, actionTitle, soundResourceId);
    }

    public void addObserver(Object observer) {
        registerObserver(observer);
    }

    public void removeObserver(Object observer) {
        unregisterObserver(observer);
    }

    public void claimReward(final Context context, long initialRewardTime) {
        // Clearing the flag first lets scheduleReward store a new deadline when none is pending,
        // and start the countdown.
        getPrefs(context).edit().putBoolean("isDailyRewardAvailable", false).apply();
        logDebug(context, "DRUpdate", "IS_DAILY_REWARD_AVAILABLE je false");
        scheduleReward(context, initialRewardTime);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public void markRewardAvailable(Context context) {
        // Unlike activateReward, this runs unconditionally and posts no notification; it only sets
        // the flag, cancels the alarm, clears the deadline and removes notifications.
        getInstance().getPrefs(context.getApplicationContext()).edit().putBoolean("isDailyRewardAvailable", true).apply();
        AlarmHelper.cancelAlarm(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
        getInstance().getPrefs(context).edit().putLong("deadline_alarm", 0).apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public boolean isRewardAvailable(Context context) {
        return getPrefs(context).getBoolean("isDailyRewardAvailable", false);
    }

    public void logDebug(Context c, String tag, String msg) {
        // Log output appears only for installs not made by the Play Store installer.
        if (!isInstalledFromPlayStore(c)) {
            Log.i(tag, msg);
        }
    }

    /**
     * Check if the app was installed from PlayStore or not
     */
    public static boolean isInstalledFromPlayStore(Context context) {
        try {
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer, as with sideloaded installs, counts as not from the store. Any
            // exception returns true, which suppresses logging.
            return installerPackageName != null && installerPackageName.startsWith("com.android.vending");
        } catch (Exception ex) {
            return true;
        }
    }

    public static void activateReward(final Context context) {
        // The guard shows the notification once per cycle; later triggers do nothing until
        // claimReward clears the flag.
        if (!getInstance().getPrefs(context.getApplicationContext()).getBoolean("isDailyRewardAvailable", false)) {
            showNotification(context.getApplicationContext());
            getInstance().logDebug(context, "DRUpdate", "Notifikacija");
            getInstance().getPrefs(context.getApplicationContext()).edit().putBoolean("isDailyRewardAvailable", true).apply();
            getInstance().logDebug(context, "DRUpdate", "IS_DAILY_REWARD_AVAILABLE je true");
            getInstance().logDebug(context, "DRUpdate", context.getApplicationContext() == null ? "CONTEXT JE NULL" : "NIJE NULL");
            AlarmHelper.cancelAlarm(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
            getInstance().getPrefs(context).edit().putLong("deadline_alarm", 0).apply();
        }
    }


    public static void showNotification(Context context) {
        Intent notificationIntent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        // NEW_TASK with CLEAR_TASK launches the app's entry activity in a fresh task.
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it each
        // time.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(getInstance().getPrefs(context).getString("contentTitle", ""))
                .setContentText(getInstance().getPrefs(context).getString("contentText", ""))
                .setAutoCancel(true);

        // Sound only between 10:00 and 22:00
        try {
            // Sound plays only between hours 10 and 21 inclusive. For example, 21:59 plays sound,
            // while 22:00 and 9:59 do not.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 10 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 22) {
                if (getInstance().getPrefs(context).getInt("soundResourceID", 0) > 0) {
                    mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + getInstance().getPrefs(context).getInt("soundResourceID", 0)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            getInstance().logDebug(context, "DRUpdateService", "Problem sa zvukom notifikacije, usao u catch");
        }

        // A positive stored id is used both as the small icon and as the action icon.
        if (getInstance().getPrefs(context).getInt("iconResourceId", 0) > 0) {
            mBuilder.setSmallIcon(getInstance().getPrefs(context).getInt("iconResourceId", 0));
            mBuilder.addAction(getInstance().getPrefs(context).getInt("iconResourceId", 0), getInstance().getPrefs(context).getString("actionTitle", ""), contentIntent);
        }

        if (getInstance().getPrefs(context).getInt("soundResourceID", 0) > 0 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 10 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 22) {
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + getInstance().getPrefs(context).getInt("soundResourceID", 0)));
        }

        mBuilder.setContentIntent(contentIntent);
        // The id is drawn from 0 to 4512, so successive notifications usually appear side by side
        // instead of replacing one another.
        notificationManager.notify(new Random().nextInt(4513), mBuilder.build());
    }
}
