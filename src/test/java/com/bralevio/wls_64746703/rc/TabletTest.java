/*
 * Robolectric tests of the tablet start, using xlarge landscape qualifiers on Wi-Fi, where
 * MainActivity shows player, playlist, browse, search, my stations and options panes at once as
 * fragments. start writes a copy of the edited catalog with KJAZ removed from the featured list.
 * It then sets the home-screen flag and the default station's show-items value before registration
 * and waits for MainActivity. Tests reach panes through the fragment manager and search them with
 * find, a recursive walk over visible views by class and text. They check playback, favourites,
 * paging, analytics, search and the about screen. Host.endApp runs before each test with no host
 * and after it with this one.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The start on a tablet (xlarge, landscape, on Wi-Fi): MainActivity holds every pane at once.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletTest {
	private Host host;

	@Before
	public void setUp() {
		// No host exists yet, so null is passed.
		Host.endApp(null);
	}

	@After
	public void tearDown() {
		// endApp comes before stop and gets null if start never made a host.
		Host.endApp(host);
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * Starts on the shared catalog with the (from, to) edits, its featured list without KJAZ (1002);
	 * home screen as given. Without it the first favourite is the settings' default station, whose
	 * show-items value is given.
	 */
	private void start(boolean homeScreen, int showItems, String... edits) throws Exception {
		// Qualifiers are set before launch so resources resolve as an xlarge landscape device.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		Host.onWifi();
		// Host.catalog returns a file path, read back here as UTF-8 text.
		String catalog = new String(Files.readAllBytes(new File(Host.catalog(edits)).toPath()), "UTF-8");
		int featured = catalog.indexOf("<List id=\"$Featured$\"");
		// The search starts at the featured list, so only its first 1002 reference goes and
		// earlier ones stay; without that list indexOf gives -1 and substring throws.
		catalog = catalog.substring(0, featured) + catalog.substring(featured).replaceFirst("<StationRef id=\"1002\"/>", "");
		// The edited text goes to a temp file because Host takes a catalog path.
		File f = File.createTempFile("tablet", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), catalog.getBytes("UTF-8"));
		host = new Host(f.getPath());
		host.launch(SplashActivity.class, null);
		// The waits order the steps: customization is changed once it exists and before the email
		// is sent.
		assertTrue(host.runUntil(5000, () -> AppletApplication.getInstance().getAppletCustomization() != null));
		AppletApplication.getInstance().getAppletCustomization().showHomeScreen = homeScreen;
		Station d = AppletApplication.getInstance().getAppletCustomization().defaultStation;
		// The station's own values go back in except the last, so only show-items changes.
		d.update(d.getName(), d.getFrequency(), d.getDisplayName(), d.getDescription(), d.getPrimaryLocation(), d.getStreamable(), showItems);
		// A visible email field means email registration rather than silent.
		assertTrue(host.runUntil(15000, () -> host.front instanceof RegisterActivity
				&& host.front.findViewById(R.id.register_email).getVisibility() == View.VISIBLE));
		((EditText) host.front.findViewById(R.id.register_email)).setText("me@example.com");
		host.front.findViewById(R.id.register_ok).performClick();
		assertTrue(host.runUntilFront(15000, MainActivity.class));
	}

	private static boolean shows(View v, String text) {
		return find(v, TextView.class, text) != null;
	}

	private View pane(int id) {
		// Throws a NullPointerException when no fragment has that id.
		return ((MainActivity) host.front).getSupportFragmentManager().findFragmentById(id).getView();
	}

	private boolean playing(String stationId) {
		// Both the stream state and the user's current station must agree.
		return StreamingService.getInstance().getUiState() == Streamer.UiState.PLAYING
				&& stationId.equals(User.getInstance().getCurrentStation().getID());
	}

	@Test
	public void tabletStartOpensMainActivityWithPanesWorkingTogether() throws Exception {
		start(true, 1);
		// The launch plays the first favourite; player, playlist and my stations show it.
		assertTrue(host.runUntil(10000, () -> playing("1001") && shows(pane(R.id.main_player), "Wave 101")
				&& shows(pane(R.id.main_playlist), "Blue Morning") && shows(pane(R.id.main_my_stations), "Wave 101")));

		// Browse: Music, then KJAZ plays in the player pane and the playlist pane follows.
		host.front.findViewById(R.id.nav_browse).performClick();
		// Back while the playlist pane hides for browse is ignored, as other input is then
		host.back();
		assertTrue(host.runUntil(5000, () -> shows(pane(R.id.main_browse), "Music")));
		View music = find(pane(R.id.main_browse), SearchSubMenuItem.class, "Music");
		music.performClick();
		assertTrue(host.runUntil(5000, () -> find(pane(R.id.main_browse), SearchStationItem.class, "KJAZ") != null));
		// KJAZ starts as no favourite because start removed it from the featured list.
		assertNull(find(pane(R.id.main_my_stations), MyStationItem.class, "KJAZ"));
		find(pane(R.id.main_browse), SearchStationItem.class, "KJAZ").performClick();
		assertTrue(host.runUntil(10000, () -> playing("1002") && shows(pane(R.id.main_player), "KJAZ")));
		host.front.findViewById(R.id.nav_playlist).performClick();
		assertTrue(host.runUntil(10000, () -> shows(pane(R.id.main_playlist), "Late Set")));

		// The player's favourite button adds it; my stations shows it.
		pane(R.id.main_player).findViewById(R.id.player_button_fav).performClick();
		assertTrue(host.runUntil(5000, () -> find(pane(R.id.main_my_stations), MyStationItem.class, "KJAZ") != null));
		assertTrue(User.getInstance().getFavoritesList().isFavorite(User.getInstance().getCurrentStation()));
		// A tap in my stations plays that favourite; each pick reached analytics with its name.
		find(pane(R.id.main_my_stations), MyStationItem.class, "Wave 101").performClick();
		assertTrue(host.runUntil(10000, () -> playing("1001") && shows(pane(R.id.main_player), "Wave 101")));
		// Each event must be counted exactly once; names are URL-encoded, so Wave 101 appears with
		// %20, and a trailing & where given stops a longer name from matching.
		for (String event : new String[] {"GenericList&name=Music&", "StationFromList&name=KJAZ", "StationFromFavorites&name=Wave%20101&"}) {
			assertTrue(host.backend.analytics().toString(), host.runUntil(3000, () -> host.backend.analyticsCount("event=" + event) == 1));
		}
	}

	@Test
	public void aNewRecentStationLeavesMyStationsOnItsPage() throws Exception {
		// 14 favourites: two pages of my stations
		String stations = "", refs = "";
		// i from 10 to 21 gives twelve stations, ids 2010 to 2021 named EXTRA 10 to EXTRA 21,
		// which join the featured list's own entries.
		for (int i = 10; i < 22; i++) {
			stations += "<Station id=\"20" + i + "\" name=\"EXTRA " + i + "\" frequency=\"1" + i + " FM\" description=\"More\" location=\"Here\"/>";
			refs += "<StationRef id=\"20" + i + "\"/>";
		}
		// The stations go right after the Stations tag and the references right after the Featured
		// list's opening, so the extras come first and 2010 is the favourite that auto-plays.
		start(true, 1, "<Stations>", "<Stations>" + stations, "text=\"Featured\">", "text=\"Featured\">" + refs);
		View next = host.front.findViewById(R.id.my_stations_button_page_next);
		View previous = host.front.findViewById(R.id.my_stations_button_page_prev);
		assertTrue(host.runUntil(10000, () -> next.isEnabled() && playing("2010")));
		next.performClick();
		assertTrue(host.runUntil(3000, () -> previous.isEnabled() && !next.isEnabled()));
		// KJAZ, no favourite, plays from browse and becomes the newest recent station
		host.front.findViewById(R.id.nav_browse).performClick();
		assertTrue(host.runUntil(5000, () -> shows(pane(R.id.main_browse), "Music")));
		find(pane(R.id.main_browse), SearchSubMenuItem.class, "Music").performClick();
		assertTrue(host.runUntil(5000, () -> find(pane(R.id.main_browse), SearchStationItem.class, "KJAZ") != null));
		find(pane(R.id.main_browse), SearchStationItem.class, "KJAZ").performClick();
		// Index 0 of the recently played list is the newest.
		assertTrue(host.runUntil(10000, () -> playing("1002") && "1002".equals(User.getInstance().getRecentlyPlayedList().getList().get(0).getID())));
		host.runUntil(500, () -> false);
		// After the recent list changed, the pager still shows the second page.
		assertTrue(previous.isEnabled());
		assertFalse(next.isEnabled());
	}

	@Test
	public void searchBoxResultsShowInTheSearchPane() throws Exception {
		start(true, 1);
		// Each pair is a query and a text expected in the search pane; an unmatched query shows
		// the empty-list text.
		String[][] searches = {{"rock", "ROCK 99"}, {"no such station", "The list is empty."}};
		for (String[] search : searches) {
			((EditText) host.front.findViewById(R.id.search_box)).setText(search[0]);
			host.front.findViewById(R.id.search_button).performClick();
			assertTrue(search[0], host.runUntil(10000, () -> shows(pane(R.id.main_search), search[1])));
			// Results must not appear in the second generic list pane.
			assertFalse(shows(pane(R.id.main_generic_list2), search[1]));
			// the search pane has no tab of its own: none of the others is selected
			for (int tab : new int[] {R.id.nav_browse, R.id.nav_generic_list1, R.id.nav_generic_list2, R.id.nav_playlist}) {
				assertFalse(host.front.findViewById(tab).isSelected());
			}
		}
		host.screenshot("tablet-search");
	}

	@Test
	public void aboutAndItsLinkCloseWithBackAndLeaveTheMainScreenDrawable() throws Exception {
		start(true, 1);
		android.app.Activity main = host.front;
		// The about button is expected to open the about activity awaited below once this applet
		// id is set.
		AppletApplication.getInstance().getAppletCustomization().appletId = "CBCRADIO";
		main.findViewById(R.id.nav_options).performClick();
		main.findViewById(R.id.options_button_about).performClick();
		assertTrue(host.runUntilFront(5000, CBCAboutActivity.class));
		android.app.Activity about = host.front;
		about.findViewById(R.id.cbcFAQButton).performClick();
		// The link sets host.outside; the first Back clears it and leaves the about screen open.
		assertTrue(host.runUntil(3000, () -> host.outside != null));
		host.back();
		assertNull(host.outside);
		host.screenshot("about-after-link");
		host.back();
		// The second Back destroys the about screen and returns to the same MainActivity instance.
		assertTrue(about.isDestroyed());
		assertSame(main, host.front);
		host.runUntil(500, () -> false);
		host.screenshot("main-after-about");
	}

	@Test
	public void noHomeScreenOpensOneStationLayout() throws Exception {
		start(false, 1);
		// No my-stations drawer marks the one-station layout.
		assertNull(host.front.findViewById(R.id.main_my_stations_drawer));
		assertNotNull(pane(R.id.main_player));
		assertEquals("1001", User.getInstance().getCurrentStation().getID());
	}

	@Test
	public void noHomeScreenAndAStationWithoutItemsOpensOptions() throws Exception {
		start(false, 0);
		View options = pane(R.id.main_options).findViewById(R.id.pane_drawer);
		// With show-items 0 and no home screen, the options drawer is expected to open by itself.
		assertTrue(host.runUntil(5000, () -> options.isShown() && ((android.widget.SlidingDrawer) options).isOpened()));
		host.screenshot("one-station-options");
	}

	/** The first visible view of the class under v that shows text (a TextView with it). */
	private static View find(View v, Class<?> cls, String text) {
		// An invisible view hides its whole subtree, so nothing under it can match.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// A TextView matches on its own text; any other view of the class matches when a visible
		// TextView below it shows the text, as a browse row matches KJAZ through its label.
		if (cls.isInstance(v) && (v instanceof TextView ? text.equals(((TextView) v).getText().toString()) : shows(v, text))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			// Depth first in child order, so the first match in layout order wins.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
