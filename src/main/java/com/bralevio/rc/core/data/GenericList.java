/*
 * Server-side lists cached by id in a static map, so repeated get calls return the same object.
 * getData starts at most one GetGenericListServerRequest per list at a time. The list registers
 * itself as that request's listener and, on DONE, keeps the non-null items before telling its own
 * listeners. Static lookups lock the class; item and request state locks the instance.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.server.GetGenericListServerRequest;
import com.bralevio.rc.core.server.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of the server, known by its id. One instance per id is kept, so every screen that shows
 * a list shares its items. The items are fetched with GetGenericListServerRequest; listeners are
 * told when a fetch ends (off the UI thread). Searching is a list too: its id carries the phrase.
 */
public class GenericList implements GenericListItem, ServerRequest.ChangeListener
{
	public interface ChangeListener
	{
		void onGenericListChange(GenericList list);
		void onError(GenericList list);
	}

	/**
	 * Entries are only ever added, so a list lives as long as the process.
	 */
	private static final Map<String, GenericList> _lists = new HashMap<String, GenericList>();

	private final String _id;
	private String _text;
	private int _refreshInterval;
	private String _iconName = "";
	private GenericListItem[] _items;
	/**
	 * Non-null while a fetch is in flight; it also blocks a second fetch from starting.
	 */
	private GetGenericListServerRequest _request;
	private final List<ChangeListener> _listeners = new CopyOnWriteArrayList<ChangeListener>();

	private GenericList(String id)
	{
		_id = id;
	}

	/**
	 * The list already known under this id, or null.
	 */
	public static synchronized GenericList get(String id)
	{
		return _lists.get(id);
	}

	/**
	 * The find, filter and emphasis flags of the server are not kept: finding goes through a
	 * free-text search list computed by the server.
	 */
	public static GenericList get(String id, String text, boolean findEnabled, boolean filterable, boolean emphasized)
	{
		// Passing 0 and null leaves an existing list's refresh interval and icon untouched.
		return get(id, text, findEnabled, filterable, emphasized, 0, null);
	}

	/**
	 * Returns the list of this id, creating it when new. A non-null text, a positive refresh
	 * interval (seconds) and a non-null icon name replace what the list had.
	 */
	public static synchronized GenericList get(String id, String text, boolean findEnabled, boolean filterable, boolean emphasized, int refreshInterval, String iconName)
	{
		// A later call with the same id updates the existing list rather than creating another, so
		// screens holding it see the change.
		GenericList list = _lists.get(id);
		if (list == null)
		{
			list = new GenericList(id);
			_lists.put(id, list);
		}
		if (text != null)
		{
			list._text = text;
		}
		if (refreshInterval > 0)
		{
			list._refreshInterval = refreshInterval;
		}
		if (iconName != null)
		{
			list._iconName = iconName;
		}
		return list;
	}

	public String getID()
	{
		return _id;
	}

	public String getText()
	{
		return _text;
	}

	@Override
	public String getFormattedLongName()
	{
		return _text;
	}

	public int getRefreshInterval()
	{
		return _refreshInterval;
	}

	/**
	 * The icon of the list's navigation button: the list's icon name (e.g. "videos") gives
	 * "nav_button_videos".
	 */
	public String getIconName()
	{
		// With no icon name ever given, _iconName stays empty and the result is just
		// "nav_button_".
		return "nav_button_" + _iconName;
	}

	/**
	 * The icon of the list's pane title, e.g. "title_icon_videos".
	 */
	public String getTitleIconName()
	{
		return "title_icon_" + _iconName;
	}

	/**
	 * Null until the first fetch succeeded.
	 */
	public synchronized GenericListItem[] getItems()
	{
		return _items;
	}

	public void addChangeListener(ChangeListener listener)
	{
		_listeners.add(listener);
	}

	/**
	 * Fetches the items unless they are already here, in which case the listeners are told at once.
	 */
	public void getData()
	{
		getData(false);
	}

	/**
	 * With refresh the items are fetched again even when loaded. A fetch in progress is not repeated.
	 */
	public void getData(boolean refresh)
	{
		GetGenericListServerRequest request;
		synchronized (this)
		{
			// A fetch in flight wins even over refresh; the caller's listeners hear that fetch's
			// outcome instead.
			if (_request != null)
			{
				return;
			}
			// Deciding and setting _request under the same lock keeps two threads from both
			// starting a fetch.
			if (_items == null || refresh)
			{
				request = _request = new GetGenericListServerRequest(_id);
			}
			else
			{
				request = null;
			}
		}
		if (request == null)
		{
			// Items are already loaded: listeners are told synchronously, on the caller's thread.
			notifyListeners(true);
		}
		else
		{
			// Registered before send so that a completion during send is still seen.
			request.addChangeListener(this);
			request.send();
		}
	}

	@Override
	public void onRequestPhaseChange(ServerRequest request)
	{
		if (request.getPhase() != ServerRequest.Phase.DONE)
		{
			return;
		}
		// Any result other than RESPONSE is a failure; _items is then untouched, so a failed
		// refresh keeps the previous items.
		boolean success = request.getResult() == ServerRequest.Result.RESPONSE;
		synchronized (this)
		{
			// Cleared on success and failure alike, so the next getData may fetch again.
			_request = null;
			if (success)
			{
				// Items of a type the client does not know arrive as null slots; they are dropped.
				List<GenericListItem> items = new ArrayList<GenericListItem>();
				GenericListItem[] received = ((GetGenericListServerRequest) request).getItems();
				if (received != null)
				{
					for (GenericListItem item : received)
					{
						if (item != null)
						{
							items.add(item);
						}
					}
				}
				// Replaced wholesale with a new array, so an array already handed out by getItems
				// never changes.
				_items = items.toArray(new GenericListItem[items.size()]);
			}
		}
		notifyListeners(success);
	}

	private void notifyListeners(boolean success)
	{
		// Runs outside the lock; the copy-on-write list iterates a snapshot, so listeners added
		// meanwhile are not called this time.
		for (ChangeListener listener : _listeners)
		{
			if (success)
			{
				listener.onGenericListChange(this);
			}
			else
			{
				listener.onError(this);
			}
		}
	}
}
