package com.telvoza.reward;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvoza.receivers.DRBroadcastReceivers;

/**
 * Schedules the reward alarm: a broadcast to DRBroadcastReceivers with the action package name +
 * "opali_notifikaciju", at an elapsedRealtime time.
 */
public class AlarmHelper {

    public static void setAlarm(Context context, long elapsedRealtimeMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = pendingIntent(context, context.getApplicationContext().getPackageName() + "opali_notifikaciju");
        // set() is inexact and may come hours after the countdown ends; a short window keeps the
        // alarm at the deadline (from API 31 the system widens it to 10 minutes).
        alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtimeMillis, 60 * 1000, operation);
    }

    public static void cancelAlarm(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context, action));
    }

    static PendingIntent pendingIntent(Context context, String action) {
        Intent intent = new Intent(context, DRBroadcastReceivers.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
