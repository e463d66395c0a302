// Stand-in for Millennial Media's SDK settings (com.millennialmedia.android.MMAdViewSDK), which
// cannot be had here.
package com.millennialmedia.android;

public class MMAdViewSDK {
	public static int logLevel;
}
