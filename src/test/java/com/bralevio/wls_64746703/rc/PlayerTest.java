/*
 * Robolectric tests that start the app on the now-playing screen against a stub backend catalog.
 * They drive the streaming service through the carrier question, play, stop, station switches, a
 * failing stream, the sleep timer, and Wi-Fi-only and paid stations. Each test builds a Host in
 * start. The After method stops the service before the host, so no stream outlives the test.
 * Popups are read from Robolectric's latest dialog by their message view, and every wait goes
 * through host.runUntil, whose boolean result the assertions check.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer.UiState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import java.util.List;
import java.util.concurrent.TimeUnit;

/** Playing a station (issue 5), from the app's start; the device's network is mobile data. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Set only by start, so it stays null when a test fails before starting; stop checks for that.
	 */
	private Host host;

	/**
	 * Fails the test right here when NowPlayingActivity is not in front within 30 s of
	 * registering, rather than at some later wait.
	 */
	private void start(String catalog) throws Exception {
		host = new Host(catalog);
		assertTrue(host.startTo("me@example.com", NowPlayingActivity.class, 30000));
	}

	@After
	public void stop() {
		if (host == null) {
			return;
		}
		// The service singleton may not exist if the start failed early; stopping it first ends
		// playback and its notification before the host goes.
		if (service() != null) {
			service().stopService();
		}
		host.stop();
	}

	private static StreamingService service() {
		return StreamingService.getInstance();
	}

	/** Waits for the popup whose message starts with text and returns it. */
	private Dialog popup(String text) throws Exception {
		// The failure message holds the awaited text, the message actually shown and the dialog,
		// so a timeout shows which popup was up instead.
		assertTrue(text + " / " + message() + " / " + ShadowDialog.getLatestDialog(), host.runUntil(10000, () -> message().startsWith(text)));
		return ShadowDialog.getLatestDialog();
	}

	private static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A missing or dismissed dialog counts as no message, giving the empty string, which never
		// starts with a non-empty text.
		TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.popup_message);
		return t == null ? "" : t.getText().toString();
	}

	/** Answers the carrier question with Yes (0) or No (1). */
	private void answerCarrier(int button) throws Exception {
		// Button index 0 is Yes and 1 is No; waiting for the dialog to hide keeps a later popup()
		// call from matching this same dialog.
		Dialog d = popup("Streaming over your mobile network");
		((ViewGroup) d.findViewById(R.id.popup_buttons_layout)).getChildAt(button).performClick();
		assertTrue(host.runUntil(5000, () -> !d.isShowing()));
	}

	private boolean runUntilState(UiState state) throws Exception {
		// Gives up after 10 s and returns false; enum constants compare by identity.
		return host.runUntil(10000, () -> service().getUiState() == state);
	}

	private List<Notification> notifications() {
		// Robolectric's shadow lists the notifications currently posted, so a stopped stream
		// should leave it empty.
		return shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void autoStartPlayStopAndSwitch() throws Exception {
		start("stubs/server/catalog.xml");
		// Auto-start plays the current station once the carrier question is answered.
		Dialog carrier = popup("Streaming over your mobile network");
		((android.widget.CheckBox) carrier.findViewById(R.id.popup_carrier_acceptable_popup_dont_show_again)).setChecked(true);
		((ViewGroup) carrier.findViewById(R.id.popup_buttons_layout)).getChildAt(0).performClick();
		assertTrue(runUntilState(UiState.PLAYING));
		// Playing posts exactly one notification, whose ticker text starts with the station name.
		assertEquals(1, notifications().size());
		assertTrue(notifications().get(0).tickerText.toString().startsWith("Wave 101"));

		host.front.findViewById(R.id.player_button_play_pause).performClick();
		// Stopping takes effect within the click, so unlike starting it needs no wait.
		assertEquals(UiState.STOPPED, service().getUiState());
		assertTrue(notifications().isEmpty());

		// The play button plays it again, and no longer asks about the carrier.
		host.front.findViewById(R.id.player_button_play_pause).performClick();
		// Ticking don't show again before Yes is what lets this second play skip the carrier
		// popup.
		assertTrue(runUntilState(UiState.PLAYING));

		service().play(new Station("1002", "KJAZ", "88.5 FM", "KJAZ", "Jazz and blues", "Riverton", 1, 1));
		// The switch keeps one notification, now for the new station, rather than adding a second.
		assertTrue(host.runUntil(10000, () -> service().getUiState() == UiState.PLAYING && notifications().size() == 1
				&& notifications().get(0).tickerText.toString().startsWith("KJAZ")));
		assertEquals("", message());
	}

	@Test
	public void failingStreamShowsPopupAndStops() throws Exception {
		start("stubs/server/catalog.xml");
		// No to the auto-start's question leaves nothing playing; the explicit play then asks
		// again and gets Yes.
		answerCarrier(1);
		service().play(new Station("1004", "TALK 1240", "1240 AM", "TALK 1240", "News and talk", "Lakeside", 1, 0));
		answerCarrier(0);
		// The expected text comes from Localization, so the test follows whatever string the app
		// loaded for that key.
		popup(Localization.getString("LABEL_PLAY_FAILED_OTHER"));
		assertEquals(UiState.STOPPED, service().getUiState());
		assertTrue(notifications().isEmpty());
		// A single GetStreams request shows the stream was looked up once and not retried after
		// failing.
		assertEquals(1, host.backend.requestCount("GetStreams"));
	}

	@Test
	public void sleepTimerStopsPlayback() throws Exception {
		start("stubs/server/catalog.xml");
		answerCarrier(0);
		assertTrue(runUntilState(UiState.PLAYING));
		// The idles show the unit is a minute: playback still runs at 59 s and has stopped by 61
		// s.
		service().getAutoSleepManager().setAutoSleepIn(1);
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertEquals(UiState.PLAYING, service().getUiState());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(UiState.STOPPED, service().getUiState());
		// Firing the timer also clears it.
		assertFalse(service().getAutoSleepManager().isSet());
	}

	@Test
	public void messageWifiOnlyAndPurchase() throws Exception {
		// Each (old, new) pair swaps text in the shared catalog: Wi-Fi-only goes from 0 to 1 and
		// the empty message on use gets a text.
		start(Host.catalog("<WiFiOnly>0</WiFiOnly><MessageOnUse></MessageOnUse>", "<WiFiOnly>1</WiFiOnly><MessageOnUse>Enjoy the music</MessageOnUse>"));
		// Auto-start on mobile data: the streaming message, then the Wi-Fi-only refusal.
		popup("Enjoy the music").dismiss();
		popup("Streaming is available over Wi-Fi only").dismiss();
		// The Wi-Fi-only refusal comes before any stream lookup, so GetStreams is never sent.
		assertEquals(0, host.backend.requestCount("GetStreams"));

		// On Wi-Fi the paid station asks no carrier question; its purchase offer takes the billing
		// path, which has no store here.
		Host.onWifi();
		// On Wi-Fi no carrier popup is expected, but the message on use still shows before the
		// purchase path.
		service().play(new Station("1005", "PREMIUM", "Online", "PREMIUM", "Paid classical channel", "Online", 1, 1));
		popup("Enjoy the music").dismiss();
		popup("Subscriptions are not available on this device.");
		// Without a store the purchase ends with playback stopped and no payment recorded at the
		// backend.
		assertEquals(UiState.STOPPED, service().getUiState());
		assertTrue(host.backend.payments().isEmpty());
	}
}
