/*
 * Opens the rc.db database, which holds a single images table, and lazily creates the
 * CachedStations and ImagesHandler that callers reach through the static instance. A
 * DatabaseHandler must be constructed before getInstance or getImagesHandler is used. stop closes
 * the helper and clears the static field.
 */
package com.bralevio.rc.core.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.CachedStations;

/**
 * The app's local SQLite store and the data kept with it: the cached stations and the item
 * images. The last constructed instance is the one getInstance returns.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String DB_NAME = "rc.db";
	private static final int DB_VERSION = 1;
	/**
	 * Package-visible, so ImagesHandler uses the same table name.
	 */
	static final String TABLE_IMAGES = "images";

	private static DatabaseHandler instance;

	private CachedStations _cachedStations;
	private ImagesHandler _imagesHandler;

	public DatabaseHandler() {
		super(AppletApplication.getInstance(), DB_NAME, null, DB_VERSION);
		instance = this;
	}

	public static DatabaseHandler getInstance() {
		return instance;
	}

	/**
	 * Created on first use, since it reads the user's favourite and recently played ids.
	 */
	public synchronized CachedStations getCachedStations() {
		if (_cachedStations == null) {
			_cachedStations = new CachedStations();
		}
		return _cachedStations;
	}

	/**
	 * The images handler of the current instance, created (and its stored images loaded) on first
	 * use.
	 */
	public static ImagesHandler getImagesHandler() {
		// Requires a constructed instance: locking on a null one throws NullPointerException.
		DatabaseHandler db = instance;
		synchronized (db) {
			if (db._imagesHandler == null) {
				// Creating it queries every stored image row, so the first call reads the whole
				// table.
				db._imagesHandler = new ImagesHandler(db);
			}
			return db._imagesHandler;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name as primary key lets a rewrite replace a row; station_id lets a station's rows be
		// deleted together.
		db.execSQL("CREATE TABLE " + TABLE_IMAGES
				+ " (name TEXT PRIMARY KEY, station_id TEXT, bytes BLOB, stretchable INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards all stored images rather than migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
		onCreate(db);
	}

	public void stop() {
		close();
		// Clears the field only if it still points to this helper, so a newer instance stays
		// published.
		if (instance == this) {
			instance = null;
		}
	}
}
