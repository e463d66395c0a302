/*
 * start and stop own one scheduled executor, guarded by the instance lock, and refresh runs only
 * on that executor's thread. Each run reads the banner settings from the shared preferences again,
 * so changed settings take effect on the next run without a restart. refresh turns one HTML string
 * into an image URL, text and click URL and passes all three to the listener in a single call.
 */
package com.bralevio.rc.core.utils;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source of the server banner, from the BannerAds client feature. The ad is a piece of HTML:
 * fetched from the feature's AdUrl (GET with ZoneID, TestMode, the screen size and the client's
 * ids, sent with the browser's user agent) or, with no AdUrl, the feature's AdHtml. Its first
 * image's src (resolved against AdHtmlBaseUrl, else the AdUrl) is the image, its first link's href
 * the click target, and its text without tags the text. A GBAMode of 0 turns the server banner
 * off. While started, the ad is fetched again every REFRESH_SECONDS on a background thread, and
 * each answer goes to the listener from there; a failed fetch leaves the last ad in place.
 */
public class AdBannerManager {
	/**
	 * When true, each ad's HTML is written to the verbose log.
	 */
	public static boolean debug = false;

	private static final int REFRESH_SECONDS = 60;
	/**
	 * Captures the quoted value of the first src in an img tag, quoted with single or double
	 * quotes and in any letter case; an unquoted src does not match, and the image URL is then
	 * null.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("<img\\s[^>]*?src\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
	private static final Pattern A_HREF = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

	private final AdBannerGbaListener listener;
	private final int width;
	private final int height;
	private final String userAgent;
	private ScheduledExecutorService executor;

	public AdBannerManager(AdBannerGbaListener listener, int width, int height, String userAgent) {
		this.listener = listener;
		this.width = width;
		this.height = height;
		this.userAgent = userAgent;
	}

	public synchronized void start() {
		// A second start while running does nothing. The GBA mode is checked only here, so a mode
		// change while running does not stop the refresh.
		if (executor == null && User.getInstance().getBannerAdsGbaMode() != 0) {
			executor = Executors.newSingleThreadScheduledExecutor(new NobexThreadFactory("AdBannerManager"));
			// The initial delay of 0 fetches at once. Fixed delay counts from the end of the
			// previous run, so slow fetches never overlap. refresh catches its own exceptions;
			// that matters because an exception escaping run would cancel all later runs.
			executor.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					refresh();
				}
			}, 0, REFRESH_SECONDS, TimeUnit.SECONDS);
		}
	}

	public synchronized void stop() {
		if (executor != null) {
			// shutdownNow interrupts a fetch in progress. Clearing the field lets a later start
			// create a new executor.
			executor.shutdownNow();
			executor = null;
		}
	}

	public void destroy() {
		stop();
	}

	private void refresh() {
		SharedPreferences prefs = AppletApplication.getInstance().getPreferences();
		String adUrl = prefs.getString("clientFeatures.BannerAdsUrl", null);
		String base = prefs.getString("clientFeatures.BannerAdsHtmlBaseUrl", null);
		String html = prefs.getString("clientFeatures.BannerAdsHtml", null);
		try {
			if (!TextUtils.isEmpty(adUrl)) {
				// appendParmsToUrl adds the client ids first, then the Uri builder appends ZoneID,
				// TestMode, Width and Height encoded. An int missing from the preferences is sent
				// as 0.
				String url = Uri.parse(Utils.appendParmsToUrl(adUrl)).buildUpon()
						.appendQueryParameter("ZoneID", String.valueOf(prefs.getInt("clientFeatures.BannerAdsZoneID", 0)))
						.appendQueryParameter("TestMode", String.valueOf(prefs.getInt("clientFeatures.BannerAdsTestMode", 0)))
						.appendQueryParameter("Width", String.valueOf(width))
						.appendQueryParameter("Height", String.valueOf(height)).build().toString();
				html = fetch(url);
				// With no configured base, relative image and link URLs resolve against the AdUrl.
				// With only AdHtml and no base, they are used exactly as written.
				if (TextUtils.isEmpty(base)) {
					base = adUrl;
				}
			}
			if (debug) {
				Logger.logV("ABM: ad html: " + html);
			}
			// With neither an AdUrl nor AdHtml, the empty HTML still reaches the listener, as a
			// null image, a null click URL and empty text.
			html = (html == null) ? "" : html;
			Matcher img = IMG_SRC.matcher(html);
			Matcher a = A_HREF.matcher(html);
			String imageUrl = img.find() ? resolve(base, img.group(1)) : null;
			String clickUrl = a.find() ? resolve(base, a.group(1)) : null;
			// img tags are removed first, so no image placeholder character lands in the text.
			// Runs of whitespace then collapse to one space; the ends are not trimmed.
			String text = Html.fromHtml(html.replaceAll("(?is)<img[^>]*>", "")).toString().replaceAll("\\s+", " ");
			listener.onUpdate(imageUrl, text, clickUrl);
		} catch (Exception e) {
			Logger.logW("ABM: failed getting the banner ad", e);
		}
	}

	private String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (userAgent != null) {
				c.setRequestProperty("User-Agent", userAgent);
			}
			// Any status other than 200 fails the fetch. refresh logs the failure and does not
			// call the listener, so the previous ad stays.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + c.getResponseCode() + " from " + url);
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads to the end of the stream and decodes the body as UTF-8, whatever charset the
			// server names.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}

	private static String resolve(String base, String url) throws Exception {
		// An absolute url ignores the base, while a relative path replaces the base's last path
		// segment. A malformed base throws and fails the whole refresh.
		return TextUtils.isEmpty(base) ? url : new URL(new URL(base), url).toString();
	}

	/**
	 * onUpdate is called on the executor's background thread, so view changes must be handed to
	 * the main thread.
	 */
	public interface AdBannerGbaListener {
		public void onUpdate(String imageUrl, String text, String clickUrl);
	}
}
