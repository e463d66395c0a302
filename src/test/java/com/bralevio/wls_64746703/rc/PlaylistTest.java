/*
 * Robolectric tests of the now-playing playlist pane. Before starts the app on the now-playing
 * screen and answers Yes to the carrier popup. It then waits for playback, switches the player to
 * playlist mode and keeps the ListView. Rows are read from the adapter's items rather than from
 * the views, so waitRows can compare titles and image state as plain strings while images load.
 * The tests check row order for two stations, a timed refresh after the stub backend gains an
 * item, and the URLs the info and get-it buttons open.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.streaming.Streamer.UiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The now-playing playlist (issue 6): station 1001 plays, the player is in playlist mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private Host host;
	/**
	 * Looked up once in Before, after the mode button has switched the player to the playlist.
	 */
	private ListView list;

	@Before
	public void start() throws Exception {
		host = new Host("stubs/server/catalog.xml");
		assertTrue(host.startTo("me@example.com", NowPlayingActivity.class, 30000));
		// Auto-start asks about the carrier: yes.
		assertTrue(host.runUntil(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog carrier = ShadowDialog.getLatestDialog();
		((ViewGroup) carrier.findViewById(R.id.popup_buttons_layout)).getChildAt(0).performClick();
		assertTrue(host.runUntil(10000, () -> StreamingService.getInstance().getUiState() == UiState.PLAYING));
		host.front.findViewById(R.id.player_button_mode).performClick();
		list = host.front.findViewById(R.id.playlist_list);
	}

	@After
	public void stop() {
		if (StreamingService.getInstance() != null) {
			StreamingService.getInstance().stopService();
		}
		host.stop();
	}

	/** Titles of the rows, top first; a title gets "+" once the row has its image. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (PlaylistPaneItem item : ((PlaylistAdapter) list.getAdapter()).getItems()) {
			// A row titled Blue Morning whose image has loaded reads Blue Morning+; before the
			// image arrives it reads Blue Morning.
			rows.add(item.getItem().getTitle() + (item.doesHaveOwnImage() ? "+" : ""));
		}
		return rows;
	}

	private void waitRows(String... titles) throws Exception {
		// List.equals compares in order, so rows must match this exact top-to-bottom sequence; the
		// failure message shows the rows last read.
		List<String> want = List.of(titles);
		assertTrue(rows().toString(), host.runUntil(10000, () -> rows().equals(want)));
	}

	private String song() {
		return ((TextView) host.front.findViewById(R.id.song_name)).getText().toString();
	}

	@Test
	public void listFollowsStation() throws Exception {
		// Newest on top, each with the image the backend serves; the player shows the newest song.
		waitRows("Blue Morning+", "Corner Bakery+", "Sine Waves+", "Square Dance+");
		// The song name view can lag behind the list, so it gets its own wait.
		assertTrue(song(), host.runUntil(5000, () -> song().equals("Blue Morning")));
		host.screenshot("playlist-1001");

		StreamingService.getInstance().play(new Station("1002", "KJAZ", "88.5 FM", "KJAZ", "Jazz and blues", "Riverton", 1, 1));
		// After the switch the list holds only the new station's items; none of the first
		// station's rows remain.
		waitRows("Late Set+", "Slow Train+");
		host.screenshot("playlist-1002");
	}

	@Test
	public void refreshesWhenBackendAddsItem() throws Exception {
		waitRows("Blue Morning+", "Corner Bakery+", "Sine Waves+", "Square Dance+");
		// The stub backend gains a song for station 1001; the app sees nothing until its next
		// refresh.
		host.backend.addItem("1001", "5005", "Song", "New Tune", "The Tones");
		// The station's RefreshTime is 30 s.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		// Once 31 s of main-looper time passes the 30 s refresh, the new item is expected on top
		// and the song name follows it.
		waitRows("New Tune+", "Blue Morning+", "Corner Bakery+", "Sine Waves+", "Square Dance+");
		assertTrue(song(), host.runUntil(5000, () -> song().equals("New Tune")));
	}

	@Test
	public void itemButtonsRunActions() throws Exception {
		waitRows("Blue Morning+", "Corner Bakery+", "Sine Waves+", "Square Dance+");
		// The top row's click opens its buttons; the half-second run with a never-true condition
		// only lets the UI settle before the screenshot.
		list.getChildAt(0).performClick();
		host.runUntil(500, () -> false);
		host.screenshot("playlist-open");

		list.getChildAt(0).findViewById(R.id.playlist_item_button_info).performClick();
		// getNextStartedActivity removes the intent it returns, so each button is checked against
		// its own intent.
		Intent web = shadowOf(host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Both buttons open ACTION_VIEW intents on the backend's base URL: info with a path,
		// get-it with station, type and aux id as query parameters.
		assertEquals(host.backend.getBaseURL() + "/info/5004", web.getDataString());

		list.getChildAt(0).findViewById(R.id.playlist_item_button_get_it).performClick();
		Intent getIt = shadowOf(host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, getIt.getAction());
		assertEquals(host.backend.getBaseURL() + "/getit?station=1001&type=Song&auxID=A5004", getIt.getDataString());
	}
}
