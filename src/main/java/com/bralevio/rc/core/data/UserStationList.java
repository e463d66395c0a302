/*
 * Keeps an ordered, duplicate-free list of stations. The order is held as ids by the subclass, and
 * the details are held in CachedStations. The constructor rebuilds the list from both, and every
 * change calls save to write the ids and stations back. Changes run under the instance lock, and
 * the listener is called after the lock is released. The base constructor calls getUserStationIDs,
 * so a subclass implementation must not depend on the subclass's own fields.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.data.db.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of stations the user keeps (favourites, recently played). The order of the ids is kept by
 * the subclass (getUserStationIDs / setUserStationIDs); the station details are kept in the cached
 * stations, so the list is the same after a restart.
 */
public abstract class UserStationList
{
	public interface UserStationListListener
	{
		/**
		 * removed is the station that fell off the list to keep it within its maximum, or null.
		 */
		void onUserStationAdded(Station added, Station removed);
		void onUserStationRemoved(Station station);
	}

	protected final String _title;
	/**
	 * Only touched under the instance lock, except in the constructor.
	 */
	protected final List<Station> _stations = new ArrayList<Station>();
	private final int _maxSize;
	private final boolean _addToFront;
	private UserStationListListener _listener;

	/**
	 * addToFront: new stations go first (and one already in the list moves first), otherwise they
	 * are appended. Past maxSize the station at the other end is dropped.
	 */
	public UserStationList(String title, int maxSize, boolean addToFront)
	{
		_title = title;
		_maxSize = maxSize;
		_addToFront = addToFront;

		CachedStations cachedStations = DatabaseHandler.getInstance().getCachedStations();
		for (String id : getUserStationIDs())
		{
			Station station = cachedStations.getStation(id);
			// Ids with no cached station are skipped, and repeated ids keep only their first
			// position.
			if (station != null && !_stations.contains(station))
			{
				_stations.add(station);
			}
		}
	}

	protected abstract String[] getUserStationIDs();

	protected abstract void setUserStationIDs(String[] stationIDs);

	public void setUserStationListListener(UserStationListListener listener)
	{
		_listener = listener;
	}

	/**
	 * A copy of the stations, in order.
	 */
	public synchronized List<Station> getList()
	{
		return new ArrayList<Station>(_stations);
	}

	/**
	 * A fresh array each call; changing it does not change the list.
	 */
	public synchronized GenericListItem[] getItems()
	{
		return _stations.toArray(new GenericListItem[_stations.size()]);
	}

	/**
	 * Duplicates are dropped, keeping the first occurrence. No maximum is applied and no listener
	 * is called.
	 */
	public void setList(List<Station> newList)
	{
		synchronized (this)
		{
			_stations.clear();
			for (Station station : newList)
			{
				if (!_stations.contains(station))
				{
					_stations.add(station);
				}
			}
			save();
		}
	}

	public void addStation(Station station)
	{
		Station removed = null;
		synchronized (this)
		{
			// Front mode with max 3 and [A,B,C]: adding C gives [C,A,B]; adding D gives [D,C,A,B],
			// trims B, and reports (D, B). In append mode a station already present is left where
			// it is.
			int index = _stations.indexOf(station);
			if (index == 0 || (index > 0 && !_addToFront))
			{
				return;
			}
			if (index > 0)
			{
				_stations.remove(index);
			}
			if (_addToFront)
			{
				_stations.add(0, station);
			}
			else
			{
				_stations.add(station);
			}
			if (_stations.size() > _maxSize)
			{
				// Drops from the end opposite the insertion point, i.e. the oldest entry.
				removed = _stations.remove(_addToFront ? _stations.size() - 1 : 0);
			}
			save();
		}
		// Called outside the lock, so a listener may call back into the list.
		UserStationListListener listener = _listener;
		if (listener != null)
		{
			listener.onUserStationAdded(station, removed);
		}
	}

	public void removeStation(Station station)
	{
		synchronized (this)
		{
			if (!_stations.remove(station))
			{
				return;
			}
			save();
		}
		UserStationListListener listener = _listener;
		if (listener != null)
		{
			listener.onUserStationRemoved(station);
		}
	}

	/**
	 * Stores the ids first: the cached stations keep only stations some list uses.
	 */
	private void save()
	{
		// Called under the caller's lock. Every listed station is re-put into the cache, then the
		// ids are stored, then the cache is saved.
		String[] ids = new String[_stations.size()];
		CachedStations cachedStations = DatabaseHandler.getInstance().getCachedStations();
		for (int i = 0; i < ids.length; i++)
		{
			Station station = _stations.get(i);
			ids[i] = station.getID();
			cachedStations.putStation(station);
		}
		setUserStationIDs(ids);
		cachedStations.save();
	}
}
