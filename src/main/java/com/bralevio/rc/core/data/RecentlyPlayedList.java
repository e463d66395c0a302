/*
 * Specialises UserStationList for recent plays: the ids are kept in User, new stations go to the
 * front, and at most 20 are held. It listens to its own base-class events and passes adds and
 * removals on to one optional listener.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;

/**
 * The stations played last, the most recent first. Playing a station again moves it first.
 */
public class RecentlyPlayedList extends UserStationList implements UserStationList.UserStationListListener
{
	/**
	 * The twenty-first station pushes the oldest off the end.
	 */
	private static final int MAX_STATIONS = 20;

	public interface RecentlyPlayedListListener
	{
		/**
		 * added is the station now first; removed the one that fell off the end, or null.
		 */
		void onRecentlyPlayedStationAdded(Station added, Station removed);
	}

	private RecentlyPlayedListListener _listener;

	public RecentlyPlayedList()
	{
		// The base constructor calls getUserStationIDs before this class's fields are set, which
		// is fine as that method only reads User.
		super(Localization.getString("LABEL_RECENT"), MAX_STATIONS, true);
		// The list is its own base-class listener; outside listeners attach through setListener.
		setUserStationListListener(this);
	}

	public void setListener(RecentlyPlayedListListener listener)
	{
		_listener = listener;
	}

	public void removeListener()
	{
		_listener = null;
	}

	protected String[] getUserStationIDs()
	{
		String[] ids = User.getInstance().getRecentlyPlayedStationIDs();
		// User may return null; an empty array lets the base constructor's loop run.
		return ids == null ? new String[0] : ids;
	}

	protected void setUserStationIDs(String[] stationIDs)
	{
		User.getInstance().setRecentlyPlayedStationIDs(stationIDs);
	}

	public void onUserStationAdded(Station added, Station removed)
	{
		// Copied to a local, so a concurrent removeListener cannot null it between the check and
		// the call.
		RecentlyPlayedListListener listener = _listener;
		if (listener != null)
		{
			listener.onRecentlyPlayedStationAdded(added, removed);
		}
	}

	public void onUserStationRemoved(Station station)
	{
		RecentlyPlayedListListener listener = _listener;
		if (listener != null)
		{
			// A removal is reported as an add with a null added station, so one listener method
			// covers both cases.
			listener.onRecentlyPlayedStationAdded(null, station);
		}
	}
}
