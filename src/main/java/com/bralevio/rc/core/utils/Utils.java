/*
 * Stateless helpers that read from the application context, the current User and CellInfoManager.
 * Platform nulls and most failures are logged and become "", 0 or null instead of exceptions;
 * indexOf on a null array and the account lookup are not guarded.
 */
package com.bralevio.rc.core.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;

import java.util.regex.Pattern;

/**
 * Static helpers for device, package and string details.
 */
public class Utils {
	private static final Pattern EMAIL_PATTERN =
			Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * Device and network identity as the telephony service reports it. A value the device does
	 * not give (or does not allow reading) is an empty string.
	 */
	public static class TelephonyInfo {
		public String deviceID = "";
		public String androidID = "";
		public String networkName = "";
		public String networkMCC = "";
		public String networkMNC = "";
		public String cellInfo = "";
	}

	public static TelephonyInfo getTelephonyInfo() {
		TelephonyInfo info = new TelephonyInfo();
		Context context = AppletApplication.getInstance();
		// defaultString turns every null the platform returns into "", which keeps the
		// empty-string rule of TelephonyInfo.
		info.androidID = defaultString(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			try {
				// Only the device id read is guarded; a SecurityException leaves deviceID as "".
				info.deviceID = defaultString(tm.getDeviceId());
			} catch (SecurityException e) {
				Logger.logW("Utils: device id not readable.");
			}
			info.networkName = defaultString(tm.getNetworkOperatorName());
			// The operator is the MCC (3 digits) followed by the MNC (2 or 3 digits).
			String operator = defaultString(tm.getNetworkOperator());
			// For example, "12345" gives MCC "123" and MNC "45". An operator of 3 characters or
			// fewer leaves both fields empty.
			if (operator.length() > 3) {
				info.networkMCC = operator.substring(0, 3);
				info.networkMNC = operator.substring(3);
			}
		}
		// getInstance creates the singleton if none exists, so after CellInfoManager.stop this
		// reads "" until a timer runs again.
		CellInfoManager cellInfoManager = CellInfoManager.getInstance();
		info.cellInfo = defaultString(cellInfoManager.getCellInfo());
		return info;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String defaultString(String s) {
		return s == null ? "" : s;
	}

	private static PackageInfo getPackageInfo() throws Exception {
		Context context = AppletApplication.getInstance();
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/**
	 * The app's version code, or 0 when the package manager cannot tell it.
	 */
	public static int getVersionCode() {
		try {
			return getPackageInfo().versionCode;
		} catch (Exception e) {
			Logger.logE("Utils: no version code.", e);
			return 0;
		}
	}

	public static String getVersionName() {
		try {
			return defaultString(getPackageInfo().versionName);
		} catch (Exception e) {
			Logger.logE("Utils: no version name.", e);
			return "";
		}
	}

	public static boolean isEmailAddressValid(String email) {
		// The name is trimmed only for the match; getDefaultEmailFromDevice returns the name
		// untrimmed.
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/**
	 * The first account on the device whose name is an email address, or "" when there is none.
	 */
	public static String getDefaultEmailFromDevice(Context context) {
		// Accounts are tried in the order AccountManager returns them.
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (isEmailAddressValid(account.name)) {
				return account.name;
			}
		}
		return "";
	}

	public static boolean areWeWifi() {
		ConnectivityManager cm = (ConnectivityManager) AppletApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network counts, so Wi-Fi that is connected but not the active network
		// gives false.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Replaces every literal occurrence of find (no regular expression).
	 */
	public static String replaceAll(String s, String find, String replacement) {
		return s == null ? null : s.replace(find, replacement);
	}

	public static int indexOf(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			// Null entries match a null value, and the first match wins.
			if (array[i] == null ? value == null : array[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The value of a query parameter of url, or null when it is absent.
	 */
	public static String getURLParam(String url, String name) {
		// Returns the decoded value of the first occurrence when the name repeats.
		return url == null ? null : Uri.parse(url).getQueryParameter(name);
	}

	/**
	 * Adds the registered client's ClientID and ClientGUID to url's query.
	 */
	public static String appendParmsToUrl(String url) {
		User user = User.getInstance();
		if (url == null || user == null) {
			return url;
		}
		// The separator is "?" or "&", by whether url already has a query. The ClientGUID is
		// URI-encoded and a null GUID becomes empty, while the ClientID is appended as-is. Calling
		// this twice repeats both parameters.
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "ClientID=" + user.getClientID()
				+ "&ClientGUID=" + Uri.encode(defaultString(user.getClientGUID()));
	}
}
