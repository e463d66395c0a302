// Stand-in for Samsung AdHub's banner view (com.sec.android.ad.AdHubView), which cannot be had
// here. It loads no ads: the view stays empty.
package com.sec.android.ad;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.sec.android.ad.info.AdSize;

public class AdHubView extends FrameLayout {
	private String inventoryId;

	public AdHubView(Context context) {
		super(context);
	}

	public void init(Context context, String inventoryId, AdSize adSize) {
		this.inventoryId = inventoryId;
	}

	/** No ad service here: the request ends in "no fill" and there is no listener to tell. */
	public void startAd() {
		Log.i("AdHubView", "no fill for " + inventoryId);
	}
}
