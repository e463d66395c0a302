// Stand-in for Samsung Apps in-app purchase (Plasma) purchase data
// (com.samsungapps.plasma.PurchasedItemInformation), which cannot be had here. The stand-in
// Plasma never makes one: no purchase is granted.
package com.samsungapps.plasma;

public class PurchasedItemInformation {
	private final String paymentId;

	public PurchasedItemInformation(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getPaymentId() {
		return paymentId;
	}
}
