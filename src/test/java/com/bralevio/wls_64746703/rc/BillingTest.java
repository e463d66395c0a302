/*
 * Starts the app through Host on catalog variants made by Host.catalog from pairs of texts, then
 * checks banner ads and purchase attempts. Each purchase test starts station 1005, waits for a
 * popup with the expected message and ends with assertNothingBought. tearDown resets the static
 * purchase flag so later tests start from its default.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.core.AdType;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.InAppPurchase;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.wls_64746703.rc.utils.AdBannerGbaView;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;


/**
 * Ads and in-app purchase from the app's start, on a catalog with banner ads on (source Google):
 * station 1005 answers GetStreams with an InAppPurchase. No store is here, so nothing is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private Host host;

	@After
	public void tearDown() {
		// The flag is static, so it is reset here even when a test failed midway.
		InAppPurchase.USE_SAMSUNG_IAP = false;
		if (host != null) {
			host.stop();
		}
	}

	private void start() throws Exception {
		// This variant changes the BannerAds feature status in the catalog from 0 to 1.
		host = new Host(Host.catalog("<Feature name=\"BannerAds\"><Status>0</Status>", "<Feature name=\"BannerAds\"><Status>1</Status>"));
		assertTrue(host.startTo("me@example.com", NowPlayingActivity.class, 30000));
	}

	private void assertNothingBought() {
		// STOPPED shows that the premium station never started playing.
		assertEquals(Streamer.UiState.STOPPED, StreamingService.getInstance().getUiState());
		assertEquals(0, host.backend.requestCount("ReportInAppPurchasing"));
		assertTrue(host.backend.payments().isEmpty());
	}

	@Test
	public void unsupportedPurchaseShowsAltMessage() throws Exception {
		start();
		// The splash's interstitial went the Google way: no fill, then on to the main screen.
		assertTrue(ShadowLog.getLogsForTag("Radio").stream()
				.anyMatch(l -> l.msg.equals("AdUtils: displayGoogleInterstitialAd: onAdFailedToLoad")));
		ViewGroup ads = host.front.findViewById(R.id.player_ads_layout);
		assertEquals(View.VISIBLE, ads.getVisibility());
		// With ads on and the Google source, the banner slot's first child is the library's
		// AdView.
		assertTrue(ads.getChildAt(0) instanceof AdView);

		StreamingService.getInstance().start("1005", "PREMIUM", "PREMIUM", false);
		assertTrue(host.runUntil(10000, () -> Host.popup("Subscriptions are not available on this device.") != null));
		ViewGroup buttons = Host.popup("Subscriptions are not available on this device.").findViewById(R.id.popup_buttons_layout);
		// Only Button children of the button row are counted; other views in it are ignored.
		int n = 0;
		for (int i = 0; i < buttons.getChildCount(); i++) {
			n += buttons.getChildAt(i) instanceof Button ? 1 : 0;
		}
		assertEquals(2, n); // the AltUrl and Close
		assertNothingBought();
	}

	@Test
	public void serverBannerShowsTextAndImageAndOpensItsLink() throws Exception {
		// The ad HTML holds an escaped link to /adclick with an image and a text. The click
		// assertion below expects $SERVER$ to end up as the backend's base URL.
		host = new Host(Host.catalog("<GoogleAdUnitID>test-banner</GoogleAdUnitID>", "", "<Feature name=\"BannerAds\"><Status>0</Status>",
				"<Feature name=\"BannerAds\"><Status>1</Status><AdHtmlBaseUrl>$SERVER$/</AdHtmlBaseUrl>"
				+ "<AdHtml>&lt;a href=\"$SERVER$/adclick\"&gt;&lt;img src=\"image/ad.png\"/&gt;Tune in to KJAZ&lt;/a&gt;</AdHtml>"));
		assertTrue(host.startTo("me@example.com", NowPlayingActivity.class, 30000));
		AdBannerGbaView ad = (AdBannerGbaView) ((ViewGroup) host.front.findViewById(R.id.player_ads_layout)).getChildAt(0);
		View decor = host.front.getWindow().getDecorView(); Object vri = decor.getParent();
		// Waits until both the banner and its image view are visible before reading their content.
		assertTrue(host.runUntil(5000, () -> ad.getVisibility() == View.VISIBLE && ad.findViewById(R.id.ad_image).getVisibility() == View.VISIBLE));
		assertEquals("Tune in to KJAZ", ((TextView) ad.findViewById(R.id.ad_text)).getText().toString());
		assertNotNull(((ImageView) ad.findViewById(R.id.ad_image)).getDrawable());
		ad.performClick();
		// host.outside is checked for the intent the click produced, whose data must be the ad
		// link.
		assertTrue(host.runUntil(3000, () -> host.outside != null));
		assertEquals(host.backend.getBaseURL() + "/adclick", host.outside.getDataString());
	}

	@Test
	public void samsungInterstitialHandsOnToTheMainScreen() throws Exception {
		host = new Host(Host.catalog("<Feature name=\"BannerAds\"><Status>0</Status>", "<Feature name=\"BannerAds\"><Status>1</Status><SamsungPlayInvID>play-inv</SamsungPlayInvID>"));
		AppletApplication.getInstance().init();
		AppletApplication.getInstance().getAppletCustomization().adType = AdType.SAMSUNG;
		// This only checks that the start still reaches the player with this ad source.
		assertTrue(host.startTo("me@example.com", NowPlayingActivity.class, 30000));
	}

	@Test
	public void refusedPlasmaPurchaseShowsErrMessage() throws Exception {
		// The flag is set before start, so the purchase path for station 1005 is the one it
		// selects.
		InAppPurchase.USE_SAMSUNG_IAP = true;
		start();
		StreamingService.getInstance().start("1005", "PREMIUM", "PREMIUM", false);
		assertTrue(host.runUntil(10000, () -> Host.popup("This station needs a subscription.") != null));
		ViewGroup buttons = Host.popup("This station needs a subscription.").findViewById(R.id.popup_buttons_layout);
		Button ok = null;
		// Walking from the last child down to index 0 leaves ok at the first Button in the row.
		for (int i = buttons.getChildCount() - 1; i >= 0; i--) {
			ok = buttons.getChildAt(i) instanceof Button ? (Button) buttons.getChildAt(i) : ok;
		}
		assertNotNull(ok);
		ok.performClick();
		assertTrue(host.runUntil(10000, () -> Host.popup("The purchase failed.") != null));
		assertTrue(Host.popup("This station needs a subscription.") == null);
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification with this ticker text must have been posted for the failure.
		assertEquals(1, shadowOf(nm).getAllNotifications().stream()
				.filter(x -> "Purchase failed.".equals(String.valueOf(x.tickerText))).count());
		assertNothingBought();
	}
}
