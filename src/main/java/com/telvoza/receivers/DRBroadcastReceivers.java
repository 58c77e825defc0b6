package com.telvoza.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvoza.reward.RewardManager;

/**
 * Receives the reward alarm, which makes the reward available, and the boot broadcast, after
 * which the alarm is set again.
 */
public class DRBroadcastReceivers extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context.getApplicationContext().getPackageName() + "opali_notifikaciju").equals(intent.getAction())) {
            RewardManager.activateReward(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            RewardManager.getInstance().restoreAlarm(context);
        }
    }
}
