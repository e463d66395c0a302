/*
 * Hides which store sells the upgrade; callers learn the outcome only through registered
 * listeners, never from a return value.
 */
package com.bralevio.rc.core.billing;

import org.w3c.dom.Element;

/**
 * A store that can sell the upgrade. A purchase is asked either with the social URL (its query
 * names the item) or with the InAppPurchase element of a server answer; the outcome goes to the
 * registered listeners.
 */
public interface BillingHandler {
	public void addBillingListener(BillingListener listener);

	public void removeBillingListener(BillingListener listener);

	public boolean isBillingSupported();

	public void requestPurchase(String socialUrl);

	public void requestPurchase(Element inAppPurchaseElement);
}
