/*
 * Subclasses supply run. start builds a fresh single-thread executor named after the subclass and
 * schedules this object on it; stopTimer shuts the executor down. Both lock the instance, so
 * racing calls leave at most one timer.
 */
package com.bralevio.rc.core.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A reading that a timer the client features start repeats (a status and an interval in seconds),
 * shared by LocationDataManager and CellInfoManager.
 */
abstract class PeriodicReader implements Runnable {
	private final String _name;
	private ScheduledExecutorService _timer;

	PeriodicReader(String name) {
		_name = name;
	}

	/**
	 * A status of 0 leaves the timer off. Otherwise the reading is taken now and then every
	 * interval seconds (only once when the interval is 0 or less). A running timer is replaced.
	 */
	public synchronized void start(int status, int interval) {
		stopTimer();
		if (status == 0) {
			return;
		}
		_timer = Executors.newSingleThreadScheduledExecutor(new NobexThreadFactory(_name));
		if (interval > 0) {
			// A reading that outlasts the interval delays the next one, and readings never
			// overlap. An exception escaping run cancels all later readings.
			_timer.scheduleAtFixedRate(this, 0, interval, TimeUnit.SECONDS);
		} else {
			_timer.execute(this);
		}
	}

	public synchronized void stopTimer() {
		if (_timer != null) {
			_timer.shutdownNow();
			_timer = null;
		}
	}
}
