/*
 * Acts as a process-wide singleton. onCreate checks once whether the store's billing service
 * resolves and then publishes the instance, which getInstance returns until stop or onDestroy
 * clears it. Both requestPurchase overloads ignore their argument and share one failure path,
 * which posts to the main looper.
 */
package com.bralevio.rc.core.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bralevio.rc.core.global.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * Started service that stands for the store's in-app billing. Billing is supported only when the
 * store's billing service is installed on the device; where it is not, every purchase request
 * fails with RESULT_BILLING_UNAVAILABLE. This build holds no client for the store's billing
 * protocol, so even with the store present a request ends in RESULT_SERVICE_UNAVAILABLE: no
 * purchase is ever reported done. Results reach the listeners on the main thread, after the
 * request call has returned.
 */
public class BillingService extends Service implements BillingHandler {
	/**
	 * Set only in onCreate, so the service must have been started and created before getInstance
	 * returns non-null.
	 */
	private static BillingService instance;

	/**
	 * Copy-on-write, so listeners may be added or removed from any thread, even while a posted
	 * callback is iterating.
	 */
	private final List<BillingListener> listeners = new CopyOnWriteArrayList<BillingListener>();
	private boolean billingSupported;

	/**
	 * Returns null before the service has been created and after stop().
	 */
	public static BillingService getInstance() {
		return instance;
	}

	public static void stop() {
		if (instance != null) {
			instance.stopSelf();
			instance = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent store = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		// Decided once at creation; a store installed later changes nothing until the service is
		// created again.
		billingSupported = getPackageManager().resolveService(store, 0) != null;
		Logger.logD("BS: billing supported=" + billingSupported);
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not sticky: the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Clears the field only if it still points to this service, so a newer instance stays
		// published.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void addBillingListener(BillingListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeBillingListener(BillingListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean isBillingSupported() {
		return billingSupported;
	}

	@Override
	public void requestPurchase(String socialUrl) {
		requestPurchase();
	}

	@Override
	public void requestPurchase(Element inAppPurchaseElement) {
		requestPurchase();
	}

	private void requestPurchase() {
		// The store's presence only picks which failure is reported.
		final Consts.ResponseCode result = billingSupported ? Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE
				: Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE;
		Logger.logE("BS: purchase not possible: " + result);
		// Posting puts the callbacks on the main thread after this call returns; listeners added
		// before the post runs are told as well.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (BillingListener l : listeners) {
					l.onPurchaseFailed(result);
				}
			}
		});
	}
}
