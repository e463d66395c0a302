/*
 * Caches prepared images under path-like names in two maps. _persisted holds the images of
 * stations in _persistedStations and is mirrored row by row in the images table. _memory is a
 * bounded least-recently-used cache for all other images. An image lives in one map at a time, and
 * persisting or unpersisting a station moves its images between the two. The constructor loads
 * every stored row, so the database must already be open. All public methods lock the handler.
 */
package com.bralevio.rc.core.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bralevio.rc.core.server.ItemImage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Prepared station and playlist-item images by name. All are kept in memory (the least recently
 * used go first once there are too many); the station images of persisted stations (the
 * favourites) are also stored in the database, so they are back after a restart.
 */
public class ImagesHandler {
	private static final int MAX_MEMORY_IMAGES = 200;
	private static final String STATION_PREFIX = "station/";

	private final DatabaseHandler _db;
	// Images of persisted stations; never evicted.
	private final Map<String, ItemImage> _persisted = new HashMap<String, ItemImage>();
	/**
	 * Access order, so get counts as use; putting a 201st image evicts the least recently used
	 * one.
	 */
	private final Map<String, ItemImage> _memory = new LinkedHashMap<String, ItemImage>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ItemImage> eldest) {
			return size() > MAX_MEMORY_IMAGES;
		}
	};
	/**
	 * Ids of stations whose images go to the database; rebuilt from the station_id column at
	 * start.
	 */
	private final Set<String> _persistedStations = new HashSet<String>();

	ImagesHandler(DatabaseHandler db) {
		_db = db;
		Cursor c = db.getReadableDatabase().query(DatabaseHandler.TABLE_IMAGES,
				new String[] { "name", "station_id", "bytes", "stretchable" }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				_persisted.put(c.getString(0), new ItemImage(c.getBlob(2), c.getInt(3) != 0));
				_persistedStations.add(c.getString(1));
			}
		} finally {
			c.close();
		}
	}

	public static String getStationImageName(String stationID, String key) {
		// E.g. station "42" with key "logo" gives "station/42/logo".
		return STATION_PREFIX + stationID + "/" + key;
	}

	public static String getItemImageName(String type, String auxID, String key) {
		return "item/" + type + "/" + auxID + "/" + key;
	}

	/**
	 * "station/42/logo" gives "42"; "station/42" and any item name give null.
	 */
	private static String getStationID(String name) {
		if (!name.startsWith(STATION_PREFIX)) {
			return null;
		}
		int end = name.indexOf('/', STATION_PREFIX.length());
		return end < 0 ? null : name.substring(STATION_PREFIX.length(), end);
	}

	public synchronized ItemImage getItemImageFromMemory(String name) {
		// Persisted images are checked first; a hit in _memory also refreshes its recency.
		ItemImage image = _persisted.get(name);
		return image != null ? image : _memory.get(name);
	}

	/**
	 * Keeps the image; a station image of a persisted station is stored in the database too.
	 */
	public synchronized void saveItemImageToMemory(String name, ItemImage image) {
		String stationID = getStationID(name);
		if (stationID != null && _persistedStations.contains(stationID)) {
			_persisted.put(name, image);
			// Keeps the image out of _memory so it lives in one map only.
			_memory.remove(name);
			write(name, stationID, image);
		} else {
			_memory.put(name, image);
		}
	}

	/**
	 * From now on the station's images are stored; those already in memory are written now.
	 */
	public synchronized void persistStationItemImage(String stationID) {
		_persistedStations.add(stationID);
		Iterator<Map.Entry<String, ItemImage>> it = _memory.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ItemImage> e = it.next();
			// Item images and other stations' images stay in memory.
			if (stationID.equals(getStationID(e.getKey()))) {
				_persisted.put(e.getKey(), e.getValue());
				write(e.getKey(), stationID, e.getValue());
				// The iterator's remove keeps the walk over the access-ordered map valid.
				it.remove();
			}
		}
	}

	/**
	 * Deletes the station's stored images; they stay in memory.
	 */
	public synchronized void deleteStationItemImageFromPersistence(String stationID) {
		_persistedStations.remove(stationID);
		// Rows are deleted first. Moving images back into memory may evict the least recently used
		// ones.
		_db.getWritableDatabase().delete(DatabaseHandler.TABLE_IMAGES, "station_id = ?", new String[] { stationID });
		Iterator<Map.Entry<String, ItemImage>> it = _persisted.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ItemImage> e = it.next();
			if (stationID.equals(getStationID(e.getKey()))) {
				_memory.put(e.getKey(), e.getValue());
				it.remove();
			}
		}
	}

	/**
	 * Makes exactly these stations the persisted ones.
	 */
	public synchronized void fixStationItemImagesPersistence(String[] stationIDs) {
		Set<String> keep = new HashSet<String>();
		for (String id : stationIDs) {
			keep.add(id);
		}
		// Iterates a copy because deleteStationItemImageFromPersistence removes from
		// _persistedStations.
		for (String id : new HashSet<String>(_persistedStations)) {
			if (!keep.contains(id)) {
				deleteStationItemImageFromPersistence(id);
			}
		}
		// Stations already persisted are passed again; they have no images left in memory, so
		// nothing is rewritten.
		for (String id : keep) {
			persistStationItemImage(id);
		}
	}

	private void write(String name, String stationID, ItemImage image) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("station_id", stationID);
		values.put("bytes", image.getBytes());
		values.put("stretchable", image.isStretchable() ? 1 : 0);
		// Replaces any row with the same name, so saving an image again overwrites it.
		_db.getWritableDatabase().insertWithOnConflict(DatabaseHandler.TABLE_IMAGES, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
