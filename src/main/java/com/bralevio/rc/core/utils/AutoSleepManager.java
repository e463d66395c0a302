/*
 * setAutoSleepIn and cancelAutoSleep post or remove one runnable on a main-looper Handler and keep
 * sleepTime as the wall-clock deadline. Each set replaces any earlier timer. When the timer runs
 * out, the runnable clears the deadline, stops the streaming service if one exists, and reports
 * the stop.
 */
package com.bralevio.rc.core.utils;

import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.streaming.StreamingService;

/**
 * The sleep timer: once set, it stops playback after the given minutes. One listener hears it
 * start and stop; calls run on the main looper when the timer runs out.
 */
public class AutoSleepManager {

	public interface SleepTimerListener {
		void onSleepTimerStarted();

		void onSleepTimerStopped();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable sleepRunner = new Runnable() {
		public void run() {
			Logger.logI("sleep timer ran out");
			// Cleared before the stop, so isSet already reads false when the listener hears about
			// it.
			sleepTime = 0;
			StreamingService service = StreamingService.getInstance();
			if (service != null) {
				service.stop();
			}
			notifyListener(false);
		}
	};
	private volatile long sleepTime;
	private volatile SleepTimerListener listener;

	public boolean isSet() {
		return sleepTime != 0;
	}

	/** The wall-clock time (ms) at which playback stops, or 0 when no timer is set. */
	public long getSleepTime() {
		return sleepTime;
	}

	public synchronized void setAutoSleepIn(int minutes) {
		handler.removeCallbacks(sleepRunner);
		// The multiplication is done in long, so large minute counts do not overflow int. The
		// deadline uses the wall clock, while postDelayed counts uptime, so a clock change moves
		// getSleepTime but not the actual stop. With 0 minutes, the stop runs on the next
		// main-loop turn.
		sleepTime = System.currentTimeMillis() + minutes * 60000L;
		handler.postDelayed(sleepRunner, minutes * 60000L);
		// Unlike the timeout path, this notifies on the caller's thread.
		notifyListener(true);
	}

	public synchronized void cancelAutoSleep() {
		handler.removeCallbacks(sleepRunner);
		sleepTime = 0;
		notifyListener(false);
	}

	public void setSleepTimerListener(SleepTimerListener listener) {
		this.listener = listener;
	}

	public void removeSleepTimerListener() {
		listener = null;
	}

	private void notifyListener(boolean started) {
		SleepTimerListener l = listener;
		if (l != null) {
			if (started) {
				l.onSleepTimerStarted();
			} else {
				l.onSleepTimerStopped();
			}
		}
	}
}
