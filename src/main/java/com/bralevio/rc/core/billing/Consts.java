/*
 * Holds the billing response codes and the store's identifiers; BillingService combines the action
 * and package to test whether the store's billing service is installed.
 */
package com.bralevio.rc.core.billing;

public class Consts {
	/** How a billing request ended. */
	public enum ResponseCode {
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_ERROR
	}

	/** The store's in-app billing service, as a client binds to it. */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";
}
