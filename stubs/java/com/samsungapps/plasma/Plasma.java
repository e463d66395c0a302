// Stand-in for Samsung Apps in-app purchase (com.samsungapps.plasma.Plasma), which cannot be had
// here. The Samsung Apps store is absent, so every purchase request is refused: the listener
// hears "service unavailable" on the main thread and no item is ever granted.
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Plasma {
	private static final int STATUS_CODE_SERVICE_UNAVAILABLE = 9200;

	private PlasmaListener listener;

	public Plasma(String itemGroupId, Activity activity) {
	}

	public void setPlasmaListener(PlasmaListener listener) {
		this.listener = listener;
	}

	/** Accepts the request and answers it, refused, once the caller has returned. */
	public boolean requestPurchaseItem(final int transactionId, String itemId) {
		final PlasmaListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					l.onPurchaseItemFinished(transactionId, STATUS_CODE_SERVICE_UNAVAILABLE, null);
				}
			});
		}
		return true;
	}
}
