// Stand-in for Samsung AdHub's interstitial (com.sec.android.ad.AdHubInterstitial), which cannot
// be had here. It loads no ads, so nothing is ever shown.
package com.sec.android.ad;

import android.content.Context;
import android.util.Log;

public class AdHubInterstitial {
	private final String inventoryId;

	public AdHubInterstitial(Context context, String inventoryId) {
		this.inventoryId = inventoryId;
	}

	/** No ad service here: the request ends in "no fill" and there is no listener to tell. */
	public void startAd() {
		Log.i("AdHubInterstitial", "no fill for " + inventoryId);
	}
}
