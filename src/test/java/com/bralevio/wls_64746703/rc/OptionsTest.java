/*
 * Tests the options and about screens, each from a fresh launch: setUp clears static app state
 * left by earlier tests before starting a Host, and tearDown resets the store flag, closes
 * activities, clears that state again and stops the backend. launch waits for either the player or
 * a registration screen and registers when needed; click and text reach the front activity's views
 * by id. The checks read the backend's request and analytics counters, the User and the saved
 * preferences, the shown dialogs found by their message, and the latest toast.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.InAppPurchase;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.wls_64746703.rc.utils.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The options and about screens from the app's start (phone). */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		// A null host: no activities of this class exist yet, but static state left by another
		// test class, such as one whose teardown only stops its Host, is cleared.
		Host.endApp(null);
		host = new Host("stubs/server/catalog.xml");
	}

	@After
	public void tearDown() {
		// The flag is static, so a test that set it to true must not carry it into the next one.
		InAppPurchase.USE_SAMSUNG_IAP = false;
		Host.endApp(host);
		host.stop();
	}

	/**
	 * Launches the app on Wi-Fi (auto-start asks no carrier question that would outlive the test),
	 * registering when asked; ends on the now-playing screen.
	 */
	private void launch() throws Exception {
		Host.onWifi();
		host.launch(SplashActivity.class, null);
		// && binds tighter than ||, so the wait ends at an unfinished player or at a registration
		// screen whose email field shows.
		assertTrue(host.runUntil(15000, () -> host.front instanceof NowPlayingActivity && !host.front.isFinishing()
				|| host.front instanceof RegisterActivity && host.front.findViewById(R.id.register_email).getVisibility() == View.VISIBLE));
		if (host.front instanceof RegisterActivity) {
			((EditText) host.front.findViewById(R.id.register_email)).setText("me@example.com");
			click(R.id.register_ok);
			assertTrue(host.runUntilFront(15000, NowPlayingActivity.class));
		}
	}

	private void openOptions() throws Exception {
		click(R.id.nav_options);
		assertTrue(host.runUntilFront(5000, OptionsActivity.class));
	}

	private void click(int id) {
		host.front.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) host.front.findViewById(id)).getText().toString();
	}

	private boolean playing() {
		return StreamingService.getInstance() != null && StreamingService.getInstance().getUiState() == Streamer.UiState.PLAYING;
	}

	@Test
	public void emailChangeSendsValidAddressOnly() throws Exception {
		launch();
		openOptions();
		// The count taken here is the baseline, so later checks count only the requests this test
		// causes.
		int sent = host.backend.requestCount("RegisterClient");
		assertEquals("me@example.com", text(R.id.options_email_box));
		((TextView) host.front.findViewById(R.id.options_email_box)).setText("not an address");
		// An invalid address shows the validation message and sends no request.
		click(R.id.options_email_button);
		host.runUntil(1000, () -> false);
		assertEquals(Localization.getString("LABEL_DETAILS_VALID_EMAIL"), text(R.id.options_email_message));
		assertEquals(sent, host.backend.requestCount("RegisterClient"));

		((TextView) host.front.findViewById(R.id.options_email_box)).setText(" new@example.com ");
		click(R.id.options_email_button);
		assertTrue(host.runUntil(10000, () -> "Email successfully changed.".equals(text(R.id.options_email_message))));
		assertEquals(sent + 1, host.backend.requestCount("RegisterClient"));
		assertEquals("new@example.com", User.getInstance().getEmailAddress());
		assertEquals("new@example.com", AppletApplication.getInstance().getPreferences().getString("user.emailAddress", null));

		// No store: the upgrade row stays hidden. Help (no URL_HELP) shows its text.
		assertEquals(View.GONE, host.front.findViewById(R.id.options_upgrade_layout).getVisibility());
		click(R.id.options_button_help);
		assertTrue(host.runUntil(3000, () -> Host.popup(Localization.getString("LABEL_HELP_TEXT")) != null));
	}

	@Test
	public void sleepTimerChoiceStartsAndStopsPlayerTimer() throws Exception {
		launch();
		openOptions();
		// The sleep timer starts at one hour.
		assertEquals("01:00:00", text(R.id.options_sleep_timer_time));
		click(R.id.options_sleep_timer_set_button);
		assertTrue(host.runUntil(3000, () -> Host.popup(Localization.getString("LABEL_STOPPLAYINGAFTER")) != null));
		Dialog timer = Host.popup(Localization.getString("LABEL_STOPPLAYINGAFTER"));
		TimePicker picker = (TimePicker) timer.findViewById(R.id.popup_sleep_timer_time);
		View ok = ((ViewGroup) timer.findViewById(R.id.popup_buttons_layout)).getChildAt(0);
		// A zero duration is refused: OK leaves the dialog open; five minutes is accepted and
		// closes it.
		picker.setCurrentHour(0);
		picker.setCurrentMinute(0);
		ok.performClick();
		assertTrue(timer.isShowing());
		picker.setCurrentMinute(5);
		ok.performClick();
		assertFalse(timer.isShowing());
		assertTrue(host.runUntil(2000, () -> "00:05:00".equals(text(R.id.options_sleep_timer_time))));

		// ON starts the timer the player shows; OFF stops it.
		SwitchButton sw = (SwitchButton) host.front.findViewById(R.id.options_sleep_timer_switch_button);
		// Holding the switch at its left edge turns it ON, at its right edge OFF, as the asserts
		// below show.
		sw.onHold(sw, 0, 0);
		assertTrue(StreamingService.getInstance().getAutoSleepManager().isSet());
		// The countdown is running: within 3 s the label drops below 00:05:00 to 00:04:5x.
		assertTrue(host.runUntil(3000, () -> text(R.id.options_sleep_timer_time).startsWith("00:04:5")));
		click(R.id.nav_playlist);
		assertTrue(host.runUntilFront(5000, NowPlayingActivity.class));
		assertEquals(View.VISIBLE, host.front.findViewById(R.id.player_sleep_timer_indication).getVisibility());
		openOptions();
		sw = (SwitchButton) host.front.findViewById(R.id.options_sleep_timer_switch_button);
		sw.onHold(sw, sw.getWidth() - 1, 0);
		assertFalse(StreamingService.getInstance().getAutoSleepManager().isSet());
		// After OFF the label shows the chosen five minutes again, not the time left.
		assertEquals("00:05:00", text(R.id.options_sleep_timer_time));
	}

	@Test
	public void upgradeWithRefusingStoreShowsFailureAndBuysNothing() throws Exception {
		// Set before launching so the options screen shows the upgrade row.
		InAppPurchase.USE_SAMSUNG_IAP = true;
		launch();
		openOptions();
		assertEquals(View.VISIBLE, host.front.findViewById(R.id.options_upgrade_layout).getVisibility());
		click(R.id.options_upgrade_button);
		assertTrue(host.runUntil(5000, () -> Localization.getString("LABEL_PURCHASE_FAILED").equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.front.findViewById(R.id.options_upgrade_button).isEnabled());
		// The refusal reports no purchase to the backend.
		assertEquals(0, host.backend.requestCount("ReportInAppPurchasing"));
	}

	@Test
	public void autoStartSwitchDecidesNextLaunchPlays() throws Exception {
		launch();
		// On at first: the launch plays the current station and reports it by name.
		String name = User.getInstance().getCurrentStation().getDisplayName().replace(" ", "%20");
		assertTrue(host.runUntil(5000, () -> host.backend.analyticsCount("/rc/analytics?event=StationAtLaunch&name=" + name + "&device=android&version=1.0") == 1));
		assertTrue(host.runUntil(10000, this::playing));
		openOptions();
		CheckBox autoPlay = (CheckBox) host.front.findViewById(R.id.options_auto_play);
		assertTrue(autoPlay.isChecked());
		// Unchecks auto start; it takes effect at the next launch.
		autoPlay.performClick();

		// The user stops and leaves; the app's teardown; the next launch does not play.
		StreamingService.getInstance().stop();
		Host.endApp(host);
		launch();
		// The result is not asserted; it gives playback 3 s to start if it were going to.
		host.runUntil(3000, this::playing);
		assertTrue(User.getInstance().getCurrentStation() != null);
		assertFalse(playing());
		// Still one: the second launch reported no station.
		assertEquals(1, host.backend.analyticsCount("event=StationAtLaunch"));
	}

	@Test
	public void aboutScreenOpensPagesAndReportsThem() throws Exception {
		launch();
		// Set after launch so the About button opens the CBC about screen.
		AppletApplication.getInstance().getAppletCustomization().appletId = "CBCRADIO";
		openOptions();
		click(R.id.options_button_about);
		assertTrue(host.runUntilFront(5000, CBCAboutActivity.class));
		assertEquals("Version 1.0", text(R.id.cbcAppVersionTextView));
		assertEquals(Localization.getString("PRODUCT_COPYRIGHT"), text(R.id.cbcAboutCopyright));
		for (int id : new int[] {R.id.cbcContactUsButton, R.id.cbcLearnMoreButton, R.id.cbcTermOfUseButton, R.id.cbcPrivacyButton, R.id.cbcFAQButton}) {
			click(id);
			// Each page's intent is taken from the activity's shadow right after its click and
			// must be a view action on an http address.
			Intent page = shadowOf(host.front).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.getDataString().startsWith("http://"));
		}
		for (String event : new String[] {"Settings", "About", "ContactUs", "TermsOfUse", "Privacy", "FAQ"}) {
			// Each screen and page is reported exactly once; the event name is the assertion
			// message when it fails.
			assertTrue(event, host.runUntil(5000, () -> host.backend.analyticsCount("/rc/analytics?event=" + event + "&device=android&version=1.0") == 1));
		}
	}
}
