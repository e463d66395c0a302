// Stand-in for Samsung AdHub's banner sizes (com.sec.android.ad.info.AdSize), which cannot be had here.
package com.sec.android.ad.info;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
