// Stand-in for Google Mobile Ads (com.google.android.gms.ads.InterstitialAd), which cannot be had
// here. It loads no ads: every load reports "no fill" to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * There is no ad unit id check here; the real class throws without one.
	 */
	public void loadAd(AdRequest request) {
		final AdListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
		}
	}

	/** Nothing is ever loaded, so there is nothing to show. */
	public void show() {
	}
}
