// Stand-in for Google Play services (com.google.android.gms.common), which cannot be had here.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available (" + errorCode + ")");
		this.errorCode = errorCode;
	}
}
