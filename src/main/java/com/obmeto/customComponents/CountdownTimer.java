/*
 * Counts down to a fixed end time, calling onTick about every countDownInterval and onFinish once
 * the time is up. start fixes the end against the elapsed-realtime clock and posts the first
 * message. Each handled message recomputes the time left from that clock, so ticks do not drift
 * with scheduling delays. start and the handler share finishTimeMillis under the object's lock,
 * and cancel removes the pending message and sets a flag that stops rescheduling.
 */
package com.obmeto.customComponents;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountdownTimer {

	private final long millisInFuture;

	private final long countDownInterval;

	/**
	 * Absolute end time in SystemClock.elapsedRealtime milliseconds, set by start. That clock
	 * keeps counting through deep sleep and ignores wall-clock changes.
	 */
	private long finishTimeMillis;

	private boolean cancelled = false;

	public CountdownTimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
	}

	public final void cancel() {
		handler.removeMessages(1);
		cancelled = true;
	}

	public abstract void onTick(long millisUntilFinished);
	public abstract void onFinish();

	public final synchronized CountdownTimer start() {
		// A zero or negative duration calls onFinish at once, in the calling thread, with no tick
		// and no message.
		if (millisInFuture <= 0) {
			onFinish();
		} else {
			this.finishTimeMillis = SystemClock.elapsedRealtime() + millisInFuture;
			handler.sendMessage(handler.obtainMessage(1));
			cancelled = false;
		}
		return this;
	}

	/**
	 * Created with the looper of the thread that constructs the timer, so onTick and onFinish run
	 * on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			synchronized (CountdownTimer.this) {
				final long millisLeft = finishTimeMillis - SystemClock.elapsedRealtime();

				// With less than one interval left, no tick fires and the rest is waited out. For
				// example, interval 1000 with 400 ms left schedules the finish check 400 ms later.
				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < countDownInterval) {
					// no tick, just delay until done
					sendMessageDelayed(obtainMessage(1), millisLeft);
				} else {
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);

					// take into account user's onTick taking time to execute
					long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

					// special case: user's onTick took more than interval to
					// complete, skip to next interval
					while (delay < 0) {
						// Example: with interval 1000 and an onTick that took 1300 ms, delay is
						// -300. One pass gives 700, so the next tick lands on the next interval
						// boundary.
						delay += countDownInterval;
					}

					// cancel may have run inside onTick, and removeMessages cannot remove a
					// message posted after it, so the flag is checked here.
					if (!cancelled) {
						sendMessageDelayed(obtainMessage(1), delay);
					}
				}
			}
		}
	};
}
