/*
 * Checks the daily reward countdown under Robolectric. The home screen arms an elapsed-realtime
 * wake-up alarm three hours ahead and keeps that deadline in the reward preferences. When the
 * alarm fires, or a boot broadcast finds the deadline already passed, the reward is flagged as
 * available and a notification is posted. The private helpers read the shadowed alarm and
 * notification managers and the reward preferences file. assertAlarmAt checks the next alarm's
 * type, time and window, and the broadcast it would send.
 */
package com.obmeto;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.Fit.Sweet.Candy.Block.Puzzles.R;
import com.telvoza.receivers.DRBroadcastReceivers;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DailyRewardTest extends AppTestBase {

    /**
     * Countdown length in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000. This is the gap the tests
     * expect between arming the alarm and its trigger time.
     */
    private static final long THREE_HOURS = 3 * 60 * 60 * 1000L;

    /**
     * Shadow of the application's alarm manager, so tests can inspect and pop scheduled alarms.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The reward state lives in its own preferences file, named by the package name followed by a
     * fixed suffix.
     */
    private SharedPreferences rewardPrefs() {
        return app().getSharedPreferences(app().getPackageName() + "DRPref", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false, so a missing key reads as a reward that is not yet available.
     */
    private boolean available() {
        return rewardPrefs().getBoolean("isDailyRewardAvailable", false);
    }

    /**
     * Returns the drawable resource id the view's background was created from, which tells the
     * collect and countdown states apart.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Looks at the next scheduled alarm without removing it. It must be an elapsed-realtime
     * wake-up at exactly the deadline, with a delivery window of at most ten minutes. Its pending
     * intent must carry the package-prefixed action and target the receiver class.
     */
    private void assertAlarmAt(long deadline) {
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(deadline, alarm.getTriggerAtMs());
        // Accepts a zero-length window as well as one up to 10 * 60 * 1000 = 600,000 ms.
        assertTrue(alarm.getWindowLengthMs() >= 0 && alarm.getWindowLengthMs() <= 10 * 60 * 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(app().getPackageName() + "opali_notifikaciju", intent.getAction());
        assertEquals(DRBroadcastReceivers.class.getName(), intent.getComponent().getClassName());
    }

    private void sendBootCompleted() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void countdownEndsWithTheAlarmAndTheRewardIsCollected() {
        // With auto-schedule on, the shadow fires alarms once the looper clock passes their
        // trigger time, so idling three hours delivers this one.
        ShadowAlarmManager.setAutoSchedule(true);
        // Read before startHome with no clock advance in between, so start + THREE_HOURS equals
        // the deadline the activity arms.
        long start = SystemClock.elapsedRealtime();
        MainActivity home = startHome().get();
        assertAlarmAt(start + THREE_HOURS);
        advance(1000);
        // One second into the countdown, 10,799 s remain. The home timer shows only hours and
        // minutes, so it reads 02:59.
        assertEquals("02:59", ((TextView) home.findViewById(R.id.txtDailyRewardTimer)).getText().toString());
        Dialog shop = ShopTest.openShop(home, R.id.rlDailyReward);
        TextView shopTimer = shop.findViewById(R.id.txtDailyRewardTimer);
        String shown = shopTimer.getText().toString();
        advance(1000);
        // The shop timer adds seconds: it starts with 02:59: and its text must change within one
        // more second.
        assertTrue(shown.startsWith("02:59:") && !shown.equals(shopTimer.getText().toString()));

        // Idling the main looper for the full three hours passes the deadline, so the
        // auto-scheduled alarm fires and its receiver runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(THREE_HOURS));
        assertTrue(available());
        assertEquals(1, shadowOf(notifications()).size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.notificationTitle), shadowOf(notification).getContentTitle());
        // Once the reward is available, both reward buttons, on home and in the shop, switch to
        // the collect background.
        assertEquals(R.drawable.daily_award_collect, background(home.findViewById(R.id.rlDailyReward)));
        assertEquals(R.drawable.daily_award_collect, background(shop.findViewById(R.id.llDailyReward)));

        // Collecting raises hints to 8, three above the 5 that a click during the countdown
        // leaves. It also clears the flag and arms a new alarm.
        shop.findViewById(R.id.llDailyReward).performClick();
        assertEquals(8, prefs().getInt(GameConstants.hintsKey, 0));
        assertFalse(available());
        // The new deadline is measured from the current time, not from the old deadline.
        assertAlarmAt(SystemClock.elapsedRealtime() + THREE_HOURS);
        advance(1000);
        // The shop timer restarted, so one second later it reads 02:59:5x. The first shown text
        // serves as the failure message.
        assertTrue(shown, shopTimer.getText().toString().startsWith("02:59:5"));
    }

    @Test
    public void secondStartKeepsTheDeadline() {
        // The first start fixes this deadline. A second start one minute later must not move it to
        // now + 3 h.
        long deadline = SystemClock.elapsedRealtime() + THREE_HOURS;
        startHome();
        advance(60000);
        startHome();
        assertEquals(deadline, rewardPrefs().getLong("deadline_alarm", 0));
        // After both starts only one alarm is scheduled, not two.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertAlarmAt(deadline);
    }

    @Test
    public void bootCompletedReachesTheReceiverWhichRearmsTheAlarm() {
        // Resolves the boot action within this package and checks that the first matching receiver
        // is the reward receiver.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName());
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(DRBroadcastReceivers.class.getName(), receivers.get(0).activityInfo.name);
        long deadline = SystemClock.elapsedRealtime() + THREE_HOURS;
        startHome();
        // With the alarm popped no alarm remains, so any alarm seen after the broadcast was set by
        // the receiver.
        alarms().getNextScheduledAlarm(); // a reboot drops the alarms

        sendBootCompleted();
        long rearmed = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        // The re-armed trigger lies in the future, no later than the original deadline, and equals
        // the stored deadline.
        assertTrue(rearmed > SystemClock.elapsedRealtime() && rearmed <= deadline);
        assertAlarmAt(rewardPrefs().getLong("deadline_alarm", 0));
        assertFalse(available());
    }

    @Test
    public void deadlinePastAtBootMakesTheRewardAvailableAtOnce() {
        startHome();
        // Puts the stored deadline one millisecond in the past. commit writes synchronously, so
        // the receiver reads the expired value.
        rewardPrefs().edit().putLong("deadline_alarm", SystemClock.elapsedRealtime() - 1).commit();
        sendBootCompleted();
        assertTrue(available());
        assertEquals(1, shadowOf(notifications()).size());
        // An expired deadline makes the reward available and posts the notification at once, with
        // no new alarm.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void theRewardNotificationIsSilentAtNight() {
        // Saved so the finally block can restore the default zone.
        TimeZone zone = TimeZone.getDefault();
        // Picks the whole-hour offset that makes local time fall in the 3 o'clock hour. At UTC
        // hour 20, (3 - 20) mod 24 = 7, which gives GMT+7. At UTC hour 5 the offset is 22, and
        // since 22 > 12 it becomes 22 - 24 = -2, giving GMT-2.
        int offset = Math.floorMod(3 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 12 ? offset - 24 : "+" + offset))); // 3 o'clock here
        try {
            startHome();
            rewardPrefs().edit().putLong("deadline_alarm", SystemClock.elapsedRealtime() - 1).commit();
            sendBootCompleted();
            // A notification posted in that local hour carries no sound.
            assertNull(shadowOf(notifications()).getAllNotifications().get(0).sound);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void collectingDuringTheCountdownOnlyPlaysASound() throws Exception {
        MainActivity home = startHome().get();
        long deadline = rewardPrefs().getLong("deadline_alarm", 0);
        // The shop is opened from the shop button while the countdown is still running.
        Dialog shop = ShopTest.openShop(home, R.id.rlShop);
        // Cleared so the next assertion sees only sounds played by the click.
        sounds().clearPlayed();
        shop.findViewById(R.id.llDailyReward).performClick();
        // A click during the countdown only plays the no-hints sound. Hints stay at 5, the
        // deadline and alarm are unchanged, and the button keeps its countdown background.
        assertTrue(sounds().wasResourcePlayed(R.raw.no_hints));
        assertEquals(5, prefs().getInt(GameConstants.hintsKey, 0));
        assertEquals(deadline, rewardPrefs().getLong("deadline_alarm", 0));
        assertAlarmAt(deadline);
        assertEquals(R.drawable.daily_award_countdown, background(shop.findViewById(R.id.llDailyReward)));
    }
}
