// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView), which cannot be had here.
// It loads no ads: the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * The size is ignored here; the real view sizes its banner by it.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** No ad service here: the request ends in "no fill" and there is no listener to tell. */
	public void loadAd(AdRequest request) {
		Log.i("AdView", "no fill for " + adUnitId);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
