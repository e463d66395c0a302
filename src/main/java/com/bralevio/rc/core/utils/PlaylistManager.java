/*
 * refresh sends a request with this object as its listener. onRequestPhaseChange hands the
 * finished request to the main thread, where onAnswer drops stale answers, merges the items with
 * the held ones, and schedules the next refresh. The items and the station id are guarded by the
 * instance lock. The listener list has its own lock and is copied before each notification. After
 * stop, requests and answers are ignored for good.
 */
package com.bralevio.rc.core.utils;

import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetLastStationItemsServerRequest;
import com.bralevio.rc.core.server.ServerRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the current station's recent items (in the server's order, the newest last) and refreshes
 * them: on demand, on a station change, and, while auto refresh is on, again after each answer's
 * refresh time (seconds). Listeners are called on the main thread.
 */
public class PlaylistManager implements ServerRequest.ChangeListener, User.StationChangedListener
{
	public interface PlayListChangedListener
	{
		void onPlaylistChanged();
	}

	/**
	 * Number of items asked for in each request.
	 */
	public static final int MAX_COUNT = 20;
	/**
	 * Used when an answer fails or gives no positive refresh time.
	 */
	private static final int DEFAULT_REFRESH_SECONDS = 60;

	/**
	 * Set by the newest constructor and never cleared, not even by stop.
	 */
	private static PlaylistManager _instance;

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final List<PlayListChangedListener> _listeners = new ArrayList<PlayListChangedListener>();
	private PlaylistItem[] _items;
	private String _stationID;
	/**
	 * _autoRefresh decides whether onAnswer schedules another request. _stopped makes refresh and
	 * onAnswer do nothing.
	 */
	private boolean _autoRefresh;
	private boolean _stopped;
	// the user it listens to; AppletApplication.clear() stops the user before this manager
	private final User _user = User.getInstance();

	private final Runnable _refreshRunnable = new Runnable() {
		public void run() {
			refresh();
		}
	};

	public PlaylistManager()
	{
		_instance = this;
		// Records the current station, so a first onStationChanged for that same station is
		// ignored.
		Station station = User.getInstance().getCurrentStation();
		_stationID = station == null ? null : station.getID();
		// Removed only in stop.
		_user.addStationChangedListener(this);
	}

	public static PlaylistManager getInstance()
	{
		return _instance;
	}

	public synchronized PlaylistItem[] getPlaylistItems()
	{
		return _items;
	}

	public void addChangeListener(PlayListChangedListener listener)
	{
		synchronized (_listeners) {
			if (!_listeners.contains(listener))
				_listeners.add(listener);
		}
	}

	public void removeChangeListener(PlayListChangedListener listener)
	{
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	/**
	 * Asks the server now for the current station's items; a pending timed refresh is dropped.
	 */
	public void refresh()
	{
		// Removing the pending runnable first means an on-demand refresh replaces the timed one.
		// The next timer is set only by an answer, so at most one stays pending.
		_handler.removeCallbacks(_refreshRunnable);
		Station station = User.getInstance().getCurrentStation();
		if (_stopped || station == null)
			return;
		GetLastStationItemsServerRequest request = new GetLastStationItemsServerRequest(station.getID(), MAX_COUNT);
		// Each request carries its own listener registration, so answers from overlapping requests
		// can both arrive; onAnswer filters them by station only.
		request.addChangeListener(this);
		request.send();
	}

	public void enableAutoRefresh(boolean enable)
	{
		boolean was = _autoRefresh;
		_autoRefresh = enable;
		// Turning auto refresh on from off starts the cycle with an immediate request, while
		// turning it on again does nothing. Turning it off cancels only the pending timer; an
		// answer still in flight then schedules nothing, because _autoRefresh is false.
		if (!enable)
			_handler.removeCallbacks(_refreshRunnable);
		else if (!was)
			refresh();
	}

	public void stop()
	{
		_stopped = true;
		_autoRefresh = false;
		_handler.removeCallbacks(_refreshRunnable);
		// Listeners are dropped as well, but _instance still points here.
		_user.removeStationChangedListener(this);
		synchronized (_listeners) {
			_listeners.clear();
		}
	}

	@Override
	public void onStationChanged(Station newStation)
	{
		String id = newStation == null ? null : newStation.getID();
		synchronized (this) {
			// Null-safe comparison: the same station, including null to null, is ignored, so
			// repeated notices do not clear the items.
			if (id == null ? _stationID == null : id.equals(_stationID))
				return;
			_stationID = id;
			// Items are cleared and listeners told before the new request, so views show nothing
			// rather than the old station's items.
			_items = null;
		}
		notifyListeners();
		refresh();
	}

	/**
	 * Called off the UI thread. An answer for a station that is no longer current is dropped.
	 */
	@Override
	public void onRequestPhaseChange(ServerRequest serverRequest)
	{
		// Only the DONE phase is handled; whether the result succeeded is checked in onAnswer.
		if (serverRequest.getPhase() != ServerRequest.Phase.DONE)
			return;
		final GetLastStationItemsServerRequest request = (GetLastStationItemsServerRequest) serverRequest;
		_handler.post(new Runnable() {
			public void run() {
				onAnswer(request);
			}
		});
	}

	private void onAnswer(GetLastStationItemsServerRequest request)
	{
		Station station = User.getInstance().getCurrentStation();
		// An answer for a station that is no longer current also sets no timer, since the station
		// change already sent its own request.
		if (_stopped || station == null || !station.getID().equals(request.getStationID()))
			return;
		int refreshTime = DEFAULT_REFRESH_SECONDS;
		if (request.getResult() == ServerRequest.Result.RESPONSE) {
			boolean changed;
			synchronized (this) {
				_stationID = station.getID();
				// keepHeld replaces entries in the answer's own array.
				PlaylistItem[] items = keepHeld(_items, request.getPlaylistItems());
				// Listeners are told only when Arrays.equals, using the items' equals, finds a
				// difference.
				changed = !Arrays.equals(_items, items);
				if (changed)
					_items = items;
			}
			// For example, a refresh time of 30 schedules the next request in 30 s; 0 or less
			// keeps 60 s.
			if (request.getRefreshTime() > 0)
				refreshTime = request.getRefreshTime();
			if (changed)
				notifyListeners();
		} else {
			Logger.logW("PlaylistManager: no items for station " + request.getStationID());
		}
		// This also runs after a failed answer, so a failure is retried after the default time.
		if (_autoRefresh) {
			_handler.removeCallbacks(_refreshRunnable);
			_handler.postDelayed(_refreshRunnable, refreshTime * 1000L);
		}
	}

	/**
	 * Items of the new answer that were held before (same detection ID) are replaced by the held
	 * objects, so views and pending image requests keep matching them.
	 */
	private static PlaylistItem[] keepHeld(PlaylistItem[] held, PlaylistItem[] items)
	{
		// If several held items share a detection ID, the last one in held wins.
		if (held != null && items != null)
			for (int i = 0; i < items.length; i++)
				for (PlaylistItem h : held)
					if (h.getDetectionID() == items[i].getDetectionID())
						items[i] = h;
		return items;
	}

	private void notifyListeners()
	{
		// The notification is posted even when already on the main thread, so listeners run after
		// the current call returns. The copy lets a listener remove itself during its callback.
		_handler.post(new Runnable() {
			public void run() {
				List<PlayListChangedListener> listeners;
				synchronized (_listeners) {
					listeners = new ArrayList<PlayListChangedListener>(_listeners);
				}
				for (PlayListChangedListener listener : listeners)
					listener.onPlaylistChanged();
			}
		});
	}
}
