package com.bralevio.rc.core.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the device's last known location, read by a timer the client features start (Location
 * status and interval). The last constructed instance is the one getInstance returns.
 */
public class LocationDataManager implements Runnable {
	private static LocationDataManager instance;

	private volatile Location _lastKnownLocation;
	private ScheduledExecutorService _timer;

	public LocationDataManager() {
		instance = this;
	}

	public static LocationDataManager getInstance() {
		return instance;
	}

	public Location getLastKnownLocation() {
		return _lastKnownLocation;
	}

	/**
	 * A status of 0 leaves the timer off. Otherwise the location is read now and then every
	 * interval seconds (only once when the interval is 0 or less). A running timer is replaced.
	 */
	public synchronized void start(int status, int interval) {
		stopTimer();
		if (status == 0) {
			return;
		}
		_timer = Executors.newSingleThreadScheduledExecutor(new NobexThreadFactory("LocationDataManager"));
		if (interval > 0) {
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

	public void stop() {
		stopTimer();
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Takes the most recent fix any enabled provider holds.
	 */
	@Override
	public void run() {
		LocationManager lm = (LocationManager) AppletApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			Logger.logW("LDM: location not allowed.");
		}
		if (best != null) {
			_lastKnownLocation = best;
		}
	}
}
