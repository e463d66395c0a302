// Stand-in for Millennial Media's banner view (com.millennialmedia.android.MMAdView), which cannot
// be had here. It loads no ads: each time it is attached its ad request fails ("no fill") and the
// listener hears MMAdFailed on the main thread.
package com.millennialmedia.android;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Hashtable;

public class MMAdView extends FrameLayout {
	private MMAdListener listener;

	public MMAdView(Context context, String apid, String adType, int refreshInterval,
			Hashtable<String, String> metaMap) {
		super(context);
	}

	public void setListener(MMAdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.MMAdFailed(MMAdView.this);
				}
			}
		});
	}

	public interface MMAdListener {
		void MMAdReturned(MMAdView adView);

		void MMAdFailed(MMAdView adView);

		void MMAdClickedToOverlay(MMAdView adView);

		void MMAdOverlayLaunched(MMAdView adView);

		void MMAdRequestIsCaching(MMAdView adView);

		void MMAdCachingCompleted(MMAdView adView, boolean success);
	}
}
