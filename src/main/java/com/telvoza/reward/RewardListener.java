/*
 * Callbacks through which a reward countdown reports remaining milliseconds and completion.
 */
package com.telvoza.reward;

public interface RewardListener {
    void onCountdownTick(long remainingTime);
    void onCountdownFinish();
}
