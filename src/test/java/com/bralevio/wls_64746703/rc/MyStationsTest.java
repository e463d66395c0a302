/*
 * Launches the app to the now-playing screen with a new Host in each test, then works My Stations
 * through clicks and synthetic touch events, comparing the User's favourites and recently played
 * lists with the item views the pane shows, in order. touch dispatches single MotionEvents to the
 * front activity at window coordinates that centre computes, and drag builds a long-press drag out
 * of them that waits for the pane's edit mode and for its end. restart closes every activity and
 * clears the application so a test can check that the lists outlast a relaunch. The station ids
 * 1001 to 1003 are the catalog's first favourites.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * My Stations from the app's start: favourites (first from the backend's $Featured$ list), the
 * player's favourite button, the pane's drag to reorder and to the trash bin, the recent list.
 */
@RunWith(RobolectricTestRunner.class)
public class MyStationsTest {
	private Host host;

	@After
	public void tearDown() {
		// host stays null when a test fails before start, and then there is nothing to stop.
		if (host != null) {
			host.stop();
		}
	}

	private void start() throws Exception {
		host = new Host("stubs/server/catalog.xml");
		// on Wi-Fi: playing asks nothing
		Host.onWifi();
		// startTo fills in the registration email if asked and must reach the player within 30 s.
		assertTrue(host.startTo("me@example.com", NowPlayingActivity.class, 30000));
	}

	/** Stops the app as AppletApplication.clear does and launches it again. */
	private void restart() throws Exception {
		// The activities close first so their panes leave the static registries before clear; the
		// relaunch then waits straight for the player, so it expects no registration screen this
		// time.
		host.closeAll();
		AppletApplication.getInstance().clear();
		host.launch(SplashActivity.class, null);
		assertTrue(host.runUntilFront(15000, NowPlayingActivity.class));
	}

	private void openMyStations() throws Exception {
		host.front.findViewById(R.id.nav_my_stations).performClick();
		assertTrue(host.runUntilFront(5000, MyStationsActivity.class));
		// The wait's result is not asserted; an empty list shows up in the comparisons that
		// follow.
		host.runUntil(3000, () -> !shown().isEmpty());
	}

	private static List<String> ids(List<Station> stations) {
		List<String> r = new ArrayList<String>();
		for (Station s : stations) {
			r.add(s.getID());
		}
		return r;
	}

	private static List<String> favourites() {
		return ids(User.getInstance().getFavoritesList().getList());
	}

	private static List<String> recent() {
		return ids(User.getInstance().getRecentlyPlayedList().getList());
	}

	/** The items My Stations shows, in their order. */
	private List<MyStationItem> shown() {
		// Items are placed by their own index field, not by child order, so the list follows
		// display order even when child views sit elsewhere: children with index 2, 0, 1 come out
		// as 0, 1, 2. Hidden items and ones without a station are left out and their slots
		// dropped; each shown index has to be below the child count.
		ViewGroup c = (ViewGroup) host.front.findViewById(R.id.my_stations_items_container);
		MyStationItem[] items = new MyStationItem[c.getChildCount()];
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = c.getChildAt(i);
			if (v instanceof MyStationItem && v.getVisibility() == View.VISIBLE && ((MyStationItem) v).getStation() != null) {
				items[((MyStationItem) v).index] = (MyStationItem) v;
			}
		}
		List<MyStationItem> r = new ArrayList<MyStationItem>();
		for (MyStationItem item : items) {
			if (item != null) {
				r.add(item);
			}
		}
		return r;
	}

	private List<String> shownIds() {
		List<String> r = new ArrayList<String>();
		for (MyStationItem item : shown()) {
			r.add(item.getStation().getID());
		}
		return r;
	}

	/**
	 * Window coordinates, the ones dispatchTouchEvent on the activity expects: a view at (10, 200)
	 * sized 100 by 50 gives (60, 225).
	 */
	private static int[] centre(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		return new int[] {p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2};
	}

	private void touch(int action, int[] p) {
		// Down and event time are both now and the meta state is 0; the event is recycled once
		// dispatched, since the activity has handled it by then.
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, p[0], p[1], 0);
		host.front.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Holds an item until the pane enters edit mode, moves the finger to p and lets go. */
	private void drag(MyStationItem item, int[] p) throws Exception {
		int[] from = centre(item);
		View trash = host.front.findViewById(R.id.my_stations_trash_bin);
		touch(MotionEvent.ACTION_DOWN, from);
		assertTrue(host.runUntil(3000, () -> trash.getVisibility() == View.VISIBLE));
		touch(MotionEvent.ACTION_MOVE, new int[] {(from[0] + p[0]) / 2, (from[1] + p[1]) / 2});
		touch(MotionEvent.ACTION_MOVE, p);
		touch(MotionEvent.ACTION_UP, p);
		View surface = host.front.findViewById(R.id.drag_surface);
		assertTrue(host.runUntil(3000, () -> surface.getVisibility() == View.GONE && !MyStationsPane.isLocked()));
	}

	/** Taps a favourite or recent station in My Stations; the player opens and plays it. */
	private void tapInMyStations(String id, boolean recentTab) throws Exception {
		openMyStations();
		if (recentTab) {
			// The Recent tab is chosen by a tap on the switch's option1_text, then the wait holds
			// until the pane lists exactly the recently played ids.
			int[] p = centre(host.front.findViewById(R.id.option1_text));
			touch(MotionEvent.ACTION_DOWN, p);
			touch(MotionEvent.ACTION_UP, p);
			assertTrue(host.runUntil(3000, () -> shownIds().equals(recent())));
			host.screenshot("recent");
		}
		// Every item with the id is clicked, one when ids are unique.
		for (MyStationItem item : shown()) {
			if (item.getStation().getID().equals(id)) {
				item.performClick();
			}
		}
		assertTrue(host.runUntilFront(5000, NowPlayingActivity.class));
		assertEquals(id, User.getInstance().getCurrentStation().getID());
		// Tapping sets the current station at once; playback then has up to 5 s to reach PLAYING.
		assertTrue(host.runUntil(5000, () -> StreamingService.getInstance().getUiState() == Streamer.UiState.PLAYING));
	}

	@Test
	public void favouritesFromFeaturedShowAndRecentFollowsPlays() throws Exception {
		start();
		assertEquals(Arrays.asList("1001", "1002", "1003"), favourites());
		openMyStations();
		host.screenshot("favourites");
		assertEquals(favourites(), shownIds());
		// Two plays from Favourites, then 1002 again from the Recent tab, where 1003 was played
		// last.
		tapInMyStations("1002", false);
		tapInMyStations("1003", false);
		tapInMyStations("1002", true);
		// played again, 1002 moves to the front, once
		List<String> recent = recent();
		assertEquals(Arrays.asList("1002", "1003"), recent.subList(0, 2));
		assertEquals(1, Collections.frequency(recent, "1002"));
		// The same recent list must come back after the relaunch.
		restart();
		assertEquals(recent, recent());
	}

	@Test
	public void favouritesAddRemoveReorderSurviveRestart() throws Exception {
		start();
		// 1001 is a favourite, so the first click on the player's button removes it and the second
		// adds it back at the end.
		assertEquals("1001", User.getInstance().getCurrentStation().getID());
		View fav = host.front.findViewById(R.id.player_button_fav);
		fav.performClick();
		assertEquals(Arrays.asList("1002", "1003"), favourites());
		fav.performClick();
		assertEquals(Arrays.asList("1002", "1003", "1001"), favourites());
		openMyStations();
		assertEquals(favourites(), shownIds());
		// 1003 dropped on the cell before it goes first
		drag(shown().get(1), centre(shown().get(0)));
		assertEquals(Arrays.asList("1003", "1002", "1001"), favourites());
		assertEquals(favourites(), shownIds());
		// After the reorder, position 1 holds 1002, which is dropped on the trash bin and leaves
		// the favourites.
		drag(shown().get(1), centre(host.front.findViewById(R.id.my_stations_trash_bin)));
		assertEquals(Arrays.asList("1003", "1001"), favourites());
		// The pane redraws after the list changes, so the views are waited for rather than read at
		// once.
		assertTrue(host.runUntil(3000, () -> shownIds().equals(favourites())));
		host.screenshot("edited");
		restart();
		assertEquals(Arrays.asList("1003", "1001"), favourites());
		openMyStations();
		assertEquals(favourites(), shownIds());
	}

	@Test
	public void orderChangedBehindMyStationsShowsOnBackAndDragsFromIt() throws Exception {
		start();
		openMyStations();
		// From 1001, 1002, 1003, the third item dropped on the first goes first: 1003, 1001, 1002.
		drag(shown().get(2), centre(shown().get(0)));
		assertEquals(Arrays.asList("1003", "1001", "1002"), shownIds());
		// A short down and up on the first item is a plain tap, which opens the player on 1003.
		int[] tap = centre(shown().get(0));
		touch(MotionEvent.ACTION_DOWN, tap);
		touch(MotionEvent.ACTION_UP, tap);
		assertTrue(host.runUntilFront(5000, NowPlayingActivity.class));
		// the player's favourite button off and on: 1003 goes last
		View fav = host.front.findViewById(R.id.player_button_fav);
		fav.performClick();
		fav.performClick();
		assertEquals(Arrays.asList("1001", "1002", "1003"), favourites());
		// Back returns to the My Stations screen below, which has to show the order changed while
		// it was stopped.
		host.back();
		assertTrue(host.runUntilFront(3000, MyStationsActivity.class));
		host.runUntil(500, () -> false);
		host.screenshot("back-to-my-stations");
		assertEquals(favourites(), shownIds());
		// 1002 at position 1 dropped on position 0 gives 1002, 1001, 1003, checking that a drag
		// works on the resumed screen.
		drag(shown().get(1), centre(shown().get(0)));
		assertEquals(Arrays.asList("1002", "1001", "1003"), favourites());
		assertEquals(favourites(), shownIds());
	}

	@Test
	public void handleDraggedShortAndReleasedSlowlyKeepsFavourites() throws Exception {
		start();
		openMyStations();
		com.bralevio.wls_64746703.rc.utils.SwitchButton sw = host.front.findViewById(R.id.my_stations_switch_button);
		// The handle is held for a second after the short move before release, and the switch has
		// half a second to settle; it must stay on option 0, Favourites.
		int[] p = centre(sw.findViewById(R.id.handle));
		touch(MotionEvent.ACTION_DOWN, p);
		p[0] += 15; // toward Recent, far less than half the way
		touch(MotionEvent.ACTION_MOVE, p);
		host.runUntil(1000, () -> false);
		touch(MotionEvent.ACTION_UP, p);
		host.runUntil(500, () -> false);
		assertEquals(0, sw.getSelectedOption());
		assertEquals(favourites(), shownIds());
	}
}
