// Stand-in for Google Play services' advertising id client
// (com.google.android.gms.ads.identifier.AdvertisingIdClient), which cannot be had here.
// Google Play services is not on this machine, so asking for the id says so.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
	private static final int SERVICE_MISSING = 1;

	public static Info getAdvertisingIdInfo(Context context) throws IOException,
			IllegalStateException, GooglePlayServicesNotAvailableException,
			GooglePlayServicesRepairableException {
		// There is no main-thread check here; the real call throws IllegalStateException when made
		// on the main thread.
		throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
	}

	/** Never made here: without Play services there is no id, and no tracking is allowed. */
	public static final class Info {
		public String getId() {
			return "";
		}

		public boolean isLimitAdTrackingEnabled() {
			return true;
		}
	}
}
