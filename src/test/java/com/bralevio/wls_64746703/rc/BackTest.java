/*
 * Drives the app through Host from registration to the player and opens screens through the nav
 * bar. After each Back it checks three things: the closed activity is destroyed, the one below is
 * in front again, and it still draws and opens screens. Each test builds its own Host, and setUp
 * and tearDown end the app around it.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bralevio.rc.core.AppletApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device's Back from the app's start (phone): each screen closed with Back is destroyed, and
 * the screen below it comes back, draws (Host.screenshot) and works.
 */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
	private Host host;

	@Before
	public void setUp() {
		// The call passes null because no Host exists yet for this test.
		Host.endApp(null);
	}

	@After
	public void tearDown() {
		Host.endApp(host);
		host.stop();
	}

	private Activity open(int navButton, Class<? extends Activity> screen) throws Exception {
		// Taps a nav button on the front activity and waits up to 5 s for the wanted screen. It
		// then takes a screenshot and returns the activity so a later back() can expect it.
		host.front.findViewById(navButton).performClick();
		assertTrue(host.runUntilFront(5000, screen));
		host.screenshot(screen.getSimpleName());
		return host.front;
	}

	private void back(Activity below) throws Exception {
		Activity closed = host.front;
		host.back();
		// The closed activity must already be destroyed right after host.back() returns.
		assertTrue(closed.isDestroyed());
		assertSame(below, host.front);
		// A condition that is never true makes runUntil simply run the app for 500 ms, so the
		// returned screen can redraw before the screenshot.
		host.runUntil(500, () -> false);
		host.screenshot("back-to-" + below.getClass().getSimpleName());
	}

	@Test
	public void backReturnsToScreensThatDrawAndWork() throws Exception {
		host = new Host("stubs/server/catalog.xml");
		Host.onWifi();
		assertTrue(host.startTo("me@example.com", NowPlayingActivity.class, 30000));
		Activity player = host.front;
		Activity options = open(R.id.nav_options, OptionsActivity.class);
		open(R.id.nav_browse, BrowseSearchActivity.class);
		// Back closes Browse once its list has loaded and shown (during a load it cancels the load)
		assertTrue(host.runUntil(5000, () -> host.front.findViewById(R.id.search_button_back).isEnabled()));
		back(options);
		back(player);
		// it works: its nav bar opens My Stations again, and Back returns to it once more
		open(R.id.nav_my_stations, MyStationsActivity.class);
		back(player);

		// leaving with Back closes the app's last screen; a new start draws the main screen
		host.back();
		assertTrue(player.isDestroyed());
		// With no activity left, host.front is null. The relaunch below must still reuse the same
		// application instance, which the last assertion checks.
		assertNull(host.front);
		host.launch(SplashActivity.class, null);
		assertTrue(host.runUntilFront(15000, NowPlayingActivity.class));
		host.runUntil(500, () -> false);
		host.screenshot("started-again");
		assertSame(AppletApplication.getInstance(), host.app());
	}

	@Test
	public void feedScreenOpenedAgainAfterBackDraws() throws Exception {
		host = new Host("stubs/server/catalog.xml");
		Host.onWifi();
		AppletApplication.getInstance().init();
		// the nav bar has room for the feed tabs only without the home screen
		AppletApplication.getInstance().getAppletCustomization().showHomeScreen = false;
		assertTrue(host.startTo("me@example.com", NowPlayingActivity.class, 30000));
		Activity player = host.front;
		open(R.id.nav_generic_list1, FeedActivity.class);
		// Gives the feed two seconds to load before leaving it.
		host.runUntil(2000, () -> false);
		back(player);
		// the feed's images come from the image cache again
		open(R.id.nav_generic_list1, FeedActivity.class);
		host.runUntil(2000, () -> false);
		host.screenshot("feed-again");
	}
}
