/*
 * A lazily created singleton. run is called on PeriodicReader's timer thread and overwrites a
 * volatile string that other threads read through getCellInfo. stop shuts the timer and drops the
 * instance, so the next getInstance builds a fresh manager whose info starts empty.
 */
package com.bralevio.rc.core.utils;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;

import java.util.List;

/**
 * Keeps a text description of the serving cell, read by a timer the client features start
 * (CellInfo status and interval). Utils.getTelephonyInfo reports it as cellInfo.
 */
public class CellInfoManager extends PeriodicReader {
	private static CellInfoManager instance;

	/**
	 * Readers get "" before the first reading, and also when no registered cell has ever been
	 * seen.
	 */
	private volatile String _cellInfo = "";

	private CellInfoManager() {
		super("CellInfoManager");
	}

	public static synchronized CellInfoManager getInstance() {
		if (instance == null) {
			instance = new CellInfoManager();
		}
		return instance;
	}

	public String getCellInfo() {
		return _cellInfo;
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
						// Only a registered cell replaces the text. A null list, or a pass with no
						// registered cell, keeps the previous description.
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
