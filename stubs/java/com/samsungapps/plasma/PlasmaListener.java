// Stand-in for Samsung Apps in-app purchase (Plasma) callbacks
// (com.samsungapps.plasma.PlasmaListener), which cannot be had here.
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener {
	void onItemInformationListReceived(int transactionId, int statusCode,
			ArrayList<ItemInformation> itemInformationList);

	void onPurchaseItemFinished(int transactionId, int statusCode,
			PurchasedItemInformation purchasedItemInformation);

	void onPurchasedItemInformationListReceived(int transactionId, int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemInformationList);
}
