/*
 * Runs the app from launch through registration to the player, then exercises the browse pane,
 * search and feed screens against the stub backend. rows() reads the result views only while the
 * pane's back button is enabled, treating a disabled one as busy, and shows() polls it until the
 * expected list appears. The feed tests read FeedView rows from the ListView and check times,
 * images and worker threads. tearDown stops any streaming and closes every activity before
 * stopping the Host.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.wls_64746703.rc.feed.FeedView;
import com.bralevio.wls_64746703.rc.feed.PlaylistFeedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browse, search and feed lists from the app's start on the shared catalog: root list "Browse"
 * (Music, Talk, Wave 101), free-text search, and the client features' generic lists News and Playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Row texts of the root browse list in the shared catalog, in the order shown.
	 */
	private static final List<String> ROOT = Arrays.asList("Music", "Talk", "Wave 101");
	private Host host;

	@Before
	public void setUp() throws Exception {
		Host.endApp(null);
	}

	@After
	public void tearDown() {
		// StreamingService may not exist if a test failed before the app started.
		if (StreamingService.getInstance() != null) {
			StreamingService.getInstance().stop();
		}
		if (host != null) {
			host.closeAll();
			host.stop();
		}
	}

	/** From the launcher through registration to the player, on Wi-Fi (no carrier question when playing). */
	private void start(String catalog, boolean homeScreen) throws Exception {
		host = new Host(catalog);
		host.launch(SplashActivity.class, null);
		// The flag is set after launch but before the player opens, since the feed tests expect
		// its nav bar to follow it.
		AppletApplication.getInstance().getAppletCustomization().showHomeScreen = homeScreen;
		Host.onWifi();
		// Waits until the registration screen shows its email field, not just until the screen is
		// in front.
		assertTrue(host.runUntil(15000, () -> host.front instanceof RegisterActivity
				&& host.front.findViewById(R.id.register_email).getVisibility() == View.VISIBLE));
		((EditText) host.front.findViewById(R.id.register_email)).setText("me@example.com");
		host.front.findViewById(R.id.register_ok).performClick();
		assertTrue(host.runUntilFront(15000, NowPlayingActivity.class));
	}

	/**
	 * Always uses the shared catalog with a home screen, then taps one nav button and waits up to
	 * 10 s for its screen.
	 */
	private void startTo(Class<? extends android.app.Activity> screen, int navButton) throws Exception {
		start("stubs/server/catalog.xml", true);
		host.front.findViewById(navButton).performClick();
		assertTrue(host.runUntilFront(10000, screen));
	}

	/** The texts of the shown rows, once the pane is idle (its back button is enabled then). */
	private List<String> rows() {
		List<String> texts = new ArrayList<String>();
		// A disabled back button means the pane is busy, so an empty list is returned and shows()
		// keeps polling.
		if (!host.front.findViewById(R.id.search_button_back).isEnabled()) {
			return texts;
		}
		ViewGroup results = host.front.findViewById(R.id.search_results);
		for (int i = 0; i < results.getChildCount(); i++) {
			View row = results.getChildAt(i);
			// Station rows keep their name in main_text and other rows in text. Views that are not
			// SearchResult rows are skipped, and the no-results row becomes "(none)".
			TextView t = row.findViewById(row instanceof SearchStationItem ? R.id.main_text : R.id.text);
			if (row instanceof SearchResult) {
				texts.add(row instanceof SearchNoResultsItem ? "(none)" : t.getText().toString());
			}
		}
		return texts;
	}

	private boolean shows(List<String> expected) throws Exception {
		// Polls for up to 10 s. equals needs the same texts in the same order.
		return host.runUntil(10000, () -> rows().equals(expected));
	}

	private View row(int i) {
		return ((ViewGroup) host.front.findViewById(R.id.search_results)).getChildAt(i);
	}

	private String title() {
		return ((TextView) host.front.findViewById(R.id.search_title_text)).getText().toString();
	}

	@Test
	public void rootToSubListPlaysAndBack() throws Exception {
		startTo(BrowseSearchActivity.class, R.id.nav_browse);
		// The last station (1001) starts at launch; another is tapped while it plays (issue 23).
		assertTrue(host.runUntil(10000, () -> StreamingService.getInstance().getUiState() == Streamer.UiState.PLAYING));
		// The current rows are the failure message, so a failure shows what was on screen.
		assertTrue(rows().toString(), shows(ROOT));
		String rootTitle = title(); // the root list has no text of its own: the browse label
		host.screenshot("browse-root");

		// Row 0 of the root is Music, whose sub-list holds three stations.
		row(0).performClick();
		assertTrue(rows().toString(), shows(Arrays.asList("KJAZ", "ROCK 99", "PREMIUM")));
		assertEquals("Music", title());
		host.screenshot("browse-music");
		// A person reads the list before tapping; meanwhile its scroll bar fades (issue 23: under the
		// LEGACY graphics that was the default, that fade never ended and the looper never returned).
		host.runUntil(1000, () -> false);

		row(0).performClick();
		// The tap changes the current station at once, before streaming follows.
		assertEquals("1002", User.getInstance().getCurrentStation().getID());
		// The notification text is the new station's once its start has stopped the old one.
		assertTrue(host.runUntil(10000, () -> StreamingService.getInstance().getNotificationShortText().startsWith("KJAZ")
				&& StreamingService.getInstance().getUiState() == Streamer.UiState.PLAYING));
		// Exactly one StationFromList event for the tapped station is expected, and the analytics
		// list is the failure message.
		assertTrue(host.backend.analytics().toString(), host.runUntil(5000, () -> host.backend.analyticsCount("event=StationFromList&name=KJAZ") == 1));
		// The tapped station's row is marked as selected.
		assertTrue(row(0).isSelected());

		host.back();
		assertTrue(rows().toString(), shows(ROOT));
		assertEquals(rootTitle, title());
	}

	@Test
	public void failedSubListStaysOnPage() throws Exception {
		// The backend cannot answer for list Talk: it names a station it does not have.
		start(Host.catalog("<StationRef id=\"1004\"/>", "<StationRef id=\"9999\"/>"), true);
		host.front.findViewById(R.id.nav_browse).performClick();
		assertTrue(host.runUntilFront(10000, BrowseSearchActivity.class));
		assertTrue(shows(ROOT));
		String rootTitle = title();
		// Row 1 is Talk, the list the backend cannot answer.
		row(1).performClick();
		assertTrue(host.runUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The list could not be retrieved."));
		assertTrue(rows().toString(), shows(ROOT));
		assertEquals(rootTitle, title());
		// The pane is not stuck: another sub-list still opens.
		row(0).performClick();
		assertTrue(rows().toString(), shows(Arrays.asList("KJAZ", "ROCK 99", "PREMIUM")));

		// The failure again, and the person switches to another app just as it arrives.
		host.back();
		assertTrue(shows(ROOT));
		ShadowToast.reset();
		// Counting GetGenericList requests before the tap lets the loop below see when the app has
		// asked again.
		int asked = host.backend.requestCount("GetGenericList");
		row(1).performClick();
		// Waits in real time, checking every 20 ms for up to 10 s, until the app has sent its
		// request.
		for (long end = System.currentTimeMillis() + 10000; host.backend.requestCount("GetGenericList") == asked && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		Thread.sleep(1000); // the app reads the answer and posts its result to the main thread
		// An ACTION_MAIN intent puts another activity in front while the failure result is still
		// on its way.
		host.cover(new android.content.Intent(android.content.Intent.ACTION_MAIN));
		host.runUntil(500, () -> false);
		// The failure toast still appears although the pane is no longer in front.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The list could not be retrieved."));
		host.back();
		// Back returns to the pane, which the late failure must not have finished.
		assertTrue(host.runUntil(500, () -> host.front instanceof BrowseSearchActivity && !host.front.isFinishing()));
	}

	/**
	 * Types the phrase as given, without trimming, and presses the search button.
	 */
	private void search(String phrase) {
		((EditText) host.front.findViewById(R.id.search_box)).setText(phrase);
		host.front.findViewById(R.id.search_button).performClick();
	}

	@Test
	public void searchFindsOrShowsNoResults() throws Exception {
		startTo(BrowseSearchActivity.class, R.id.nav_browse);
		assertTrue(shows(ROOT));
		// The phrase keeps its surrounding spaces, and only one station is expected to match.
		search("  rock ");
		assertTrue(rows().toString(), shows(Arrays.asList("ROCK 99")));
		host.screenshot("search-rock");

		search("springfield");
		assertTrue(rows().toString(), shows(Arrays.asList("Wave 101", "ROCK 99")));

		search("no such station");
		// A search with no match shows a single placeholder row, which rows() reads as "(none)".
		assertTrue(rows().toString(), shows(Arrays.asList("(none)")));
		assertEquals("The list is empty.", ((TextView) row(0).findViewById(R.id.text)).getText().toString());
		host.screenshot("search-none");

		// Back from a search returns to the browse list it started from.
		host.back();
		assertTrue(rows().toString(), shows(ROOT));
	}

	/** The shown feed rows of the ListView once its adapter holds count items. */
	private List<FeedView> feedRows(int count) throws Exception {
		ListView list = host.front.findViewById(R.id.feed_items_list);
		// Waits until the list is visible, its adapter holds exactly count items and more than one
		// row view is laid out.
		assertTrue(host.runUntil(10000, () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() == count && list.getChildCount() > 1));
		List<FeedView> views = new ArrayList<FeedView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every child is cast to FeedView, so any other row type fails the test here.
			views.add((FeedView) list.getChildAt(i));
		}
		return views;
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void feedListsOpenFromNavigationBar() throws Exception {
		// On a phone the generic-list tabs get the places of browse and my stations: no home screen.
		start("stubs/server/catalog.xml", false);
		View tab = host.front.findViewById(R.id.nav_generic_list1_layout);
		assertEquals(View.VISIBLE, tab.getVisibility());
		assertEquals("News", text(tab, R.id.nav_text_generic_list1));
		host.front.findViewById(R.id.nav_generic_list1).performClick();
		assertTrue(host.runUntilFront(10000, FeedActivity.class));

		List<FeedView> news = feedRows(3);
		assertEquals("Bridge reopens", text(news.get(0), R.id.postContentTextView));
		assertEquals("10 min ago", text(news.get(0), R.id.postTimeTextView));
		assertEquals("20 min ago", text(news.get(1), R.id.postTimeTextView));
		assertEquals("1 hour ago", text(news.get(2), R.id.postTimeTextView));
		assertEquals(View.GONE, news.get(1).getImageView().getVisibility()); // the tweet has no image
		ImageView image = news.get(0).getImageView();
		// The first post's image loads later; once it is a BitmapDrawable, its bitmap must be 160
		// pixels wide.
		assertTrue(host.runUntil(10000, () -> image.getDrawable() instanceof BitmapDrawable));
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals("News", title());
		host.screenshot("feed-news");

		// The second tab may reuse FeedActivity, so the test waits for the Playlist title rather
		// than for a new activity class.
		host.front.findViewById(R.id.nav_generic_list2).performClick();
		assertTrue(host.runUntil(10000, () -> host.front instanceof FeedActivity
				&& "Playlist".equals(title())));
		List<FeedView> played = feedRows(5);
		assertTrue(played.get(0) instanceof PlaylistFeedView);
		assertEquals("Blue Morning", text(played.get(0), R.id.playlistFeedTitleView));
		assertEquals("The Tones", text(played.get(0), R.id.postContentTextView));
		// Only the fixed 10-character prefix is compared, not the time that follows it.
		assertEquals("Played at ", text(played.get(0), R.id.postTimeTextView).substring(0, 10));
		host.screenshot("feed-playlist");
	}

	/** The worker threads of unnamed pools (the feed adapters' schedulers) that are alive. */
	private static java.util.Set<Thread> poolThreads() {
		// Threads made by the default executor thread factory are named pool-N-thread-M, which
		// this prefix matches; other threads are ignored.
		java.util.Set<Thread> r = new java.util.HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getName().startsWith("pool-")) {
				r.add(t);
			}
		}
		return r;
	}

	@Test
	public void feedLeftByBackEndsItsWorkerThread() throws Exception {
		start("stubs/server/catalog.xml", false);
		// The snapshot is taken on the player before the feed opens, so threads already running
		// are not counted against the feed.
		java.util.Set<Thread> before = poolThreads();
		host.front.findViewById(R.id.nav_generic_list1).performClick();
		assertTrue(host.runUntilFront(10000, FeedActivity.class));
		feedRows(3);
		host.back();
		assertTrue(host.runUntilFront(5000, NowPlayingActivity.class));
		// Passes once, within 3 s, no pool thread remains that was not alive before the feed
		// opened.
		assertTrue(host.runUntil(3000, () -> before.containsAll(poolThreads())));
	}
}
