/*
 * Three outcomes of one purchase request: pending, done, or failed with a response code.
 */
package com.bralevio.rc.core.billing;

/**
 * Hears how a purchase asked of a BillingHandler ends. Calls may come on any thread.
 */
public interface BillingListener {
	public void onPurchasePending();

	public void onPurchaseDone();

	public void onPurchaseFailed(Consts.ResponseCode errorCode);
}
