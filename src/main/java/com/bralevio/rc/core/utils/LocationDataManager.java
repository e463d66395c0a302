/*
 * The constructor registers the instance itself, so each new manager replaces the one getInstance
 * returns. stop clears the static reference only while it still points at this object, so stopping
 * an older manager leaves a newer one reachable. run executes on PeriodicReader's timer thread and
 * publishes through a volatile field.
 */
package com.bralevio.rc.core.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;


/**
 * Keeps the device's last known location, read by a timer the client features start (Location
 * status and interval). The last constructed instance is the one getInstance returns.
 */
public class LocationDataManager extends PeriodicReader {
	private static LocationDataManager instance;

	private volatile Location _lastKnownLocation;

	public LocationDataManager() {
		super("LocationDataManager");
		instance = this;
	}

	public static LocationDataManager getInstance() {
		return instance;
	}

	public Location getLastKnownLocation() {
		return _lastKnownLocation;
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
				// Keeps the newest fix by its time, across all enabled providers.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			Logger.logW("LDM: location not allowed.");
		}
		// A pass with no fix keeps the previous location instead of clearing it. If permission
		// fails partway, fixes read before the failure still count.
		if (best != null) {
			_lastKnownLocation = best;
		}
	}
}
