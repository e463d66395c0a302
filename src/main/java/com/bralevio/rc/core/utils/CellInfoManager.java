package com.bralevio.rc.core.utils;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a text description of the serving cell, read by a timer the client features start
 * (CellInfo status and interval). Utils.getTelephonyInfo reports it as cellInfo.
 */
public class CellInfoManager implements Runnable {
	private static CellInfoManager instance;

	private volatile String _cellInfo = "";
	private ScheduledExecutorService _timer;

	public static synchronized CellInfoManager getInstance() {
		if (instance == null) {
			instance = new CellInfoManager();
		}
		return instance;
	}

	public String getCellInfo() {
		return _cellInfo;
	}

	/**
	 * A status of 0 leaves the timer off. Otherwise the cell is read now and then every interval
	 * seconds (only once when the interval is 0 or less). A running timer is replaced.
	 */
	public synchronized void start(int status, int interval) {
		stopTimer();
		if (status == 0) {
			return;
		}
		_timer = Executors.newSingleThreadScheduledExecutor(new NobexThreadFactory("CellInfoManager"));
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

	public static synchronized void stop() {
		if (instance != null) {
			instance.stopTimer();
			instance = null;
		}
	}

	/**
	 * Describes the first registered (serving) cell by its identity.
	 */
	@Override
	public void run() {
		TelephonyManager tm = (TelephonyManager) AppletApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return;
		}
		try {
			List<CellInfo> cells = tm.getAllCellInfo();
			if (cells != null) {
				for (CellInfo cell : cells) {
					if (cell.isRegistered()) {
						_cellInfo = String.valueOf(cell.getCellIdentity());
						return;
					}
				}
			}
		} catch (SecurityException e) {
			Logger.logW("CIM: cell info not allowed.");
		}
	}
}
