// Stand-in for Google Play services (com.google.android.gms.common), which cannot be had here.
// Never thrown by the stand-ins: Play services is absent, not repairable.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
	public GooglePlayServicesRepairableException(String message) {
		super(message);
	}
}
