/*
 * Loads station and playlist item images through a single daemon worker thread that takes requests
 * from a FIFO queue guarded by this object's monitor. For each request it looks in the images
 * handler's memory under a name that encodes the preparation. Otherwise it downloads the image,
 * prepares it by cropping or framing, and saves the result under that name. The bitmap is then
 * posted to the main thread, where deliver either calls the listener or recycles the bitmap when
 * the request is no longer wanted. pause, resume, destroyActivity, cancelPlaylistItemRequests and
 * shutdown all act on the queue and the current request under the same monitor.
 */
package com.bralevio.rc.core.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.ItemImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches station and playlist item images one at a time on its own thread: from the images
 * handler's memory when there, otherwise from the server, then fitted into a frame mask or cropped
 * to a height/width ratio. Listeners are called on the main thread; a request of a destroyed
 * activity is dropped and its bitmap recycled. While paused, no new request starts.
 */
public class BitmapFetcher
{
	public interface StationImageListener
	{
		void onStationBitmapReady(Station station, ItemBitmap bitmap);
	}

	public interface PlaylistItemImageListener
	{
		void onPlaylistItemBitmapReady(PlaylistItem item, ItemBitmap bitmap);
	}

	/**
	 * Exactly one of station and item is set, and it decides which listener type deliver casts to.
	 */
	private static class Request
	{
		Activity activity;
		String url;
		String name;
		Object listener;
		Station station;
		PlaylistItem item;
		/** Crop to this ratio at width (stretchable); 0 for none. */
		int width;
		float hwRatio;
		/** Fit into this frame at frameWidth; 0 for none. With both, a source narrower than width is framed. */
		int frameWidth;
		/**
		 * frame, roundPxRes and maskSizeRes are handed to BitmapFetcherTools.get; the two res
		 * values are integer resource ids read when framing.
		 */
		int frame;
		int roundPxRes;
		int maskSizeRes;
		/**
		 * Set under the monitor by destroyActivity or cancelPlaylistItemRequests for the request
		 * in progress; deliver checks it.
		 */
		boolean cancelled;
	}

	/**
	 * Cleared by shutdown, so the next getInstance builds a fresh fetcher with its own worker.
	 */
	private static BitmapFetcher _instance;
	/**
	 * Static, so the count covers bitmaps from every fetcher instance.
	 */
	private static final AtomicInteger _bitmapCount = new AtomicInteger();

	private final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Only ever touched under this object's monitor.
	 */
	private final LinkedList<Request> _queue = new LinkedList<Request>();
	/**
	 * The request the worker is processing, kept so cancellations can flag it while it runs
	 * outside the lock.
	 */
	private Request _current;
	private boolean _paused;
	private boolean _shutdown;
	private final Thread _worker;

	private BitmapFetcher()
	{
		_worker = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, "BitmapFetcher");
		// As a daemon, the worker does not keep the process alive.
		_worker.setDaemon(true);
		_worker.start();
	}

	public static synchronized BitmapFetcher getInstance()
	{
		if (_instance == null)
			_instance = new BitmapFetcher();
		return _instance;
	}

	public static synchronized void shutdown()
	{
		if (_instance != null) {
			synchronized (_instance) {
				// The worker may be mid-download; it sees _shutdown after finishing, and any
				// bitmap it posts is recycled by deliver.
				_instance._shutdown = true;
				_instance._queue.clear();
				_instance.notifyAll();
			}
			// Callers that still hold the old instance can add nothing more, because add checks
			// _shutdown.
			_instance = null;
		}
	}

	/**
	 * The worker waits on this monitor, so it must be woken to pick up requests queued while
	 * paused.
	 */
	public synchronized void resume(Activity activity)
	{
		_paused = false;
		notifyAll();
	}

	/**
	 * A request already in progress still finishes and is delivered.
	 */
	public synchronized void pause()
	{
		_paused = true;
	}

	public synchronized void destroyActivity(Activity activity)
	{
		for (Iterator<Request> it = _queue.iterator(); it.hasNext();)
			if (it.next().activity == activity)
				it.remove();
		// The current request keeps running; only its delivery is dropped.
		if (_current != null && _current.activity == activity)
			_current.cancelled = true;
	}

	/**
	 * Station requests are kept; only requests with an item are removed or flagged.
	 */
	public synchronized void cancelPlaylistItemRequests()
	{
		for (Iterator<Request> it = _queue.iterator(); it.hasNext();)
			if (it.next().item != null)
				it.remove();
		if (_current != null && _current.item != null)
			_current.cancelled = true;
	}

	/**
	 * Framed at width; hwRatio stays 0, so the image is never stretchable.
	 */
	public void fetchStationImage(Activity activity, Station station, int width, int frame, int roundPxRes,
			int maskSizeRes, StationImageListener listener)
	{
		Request r = new Request();
		r.station = station;
		r.url = ItemImage.getStationImageURL(station.getID());
		r.name = ImagesHandler.getStationImageName(station.getID(), getImageKeyFromFrame(frame));
		setFrame(r, width, frame, roundPxRes, maskSizeRes);
		add(r, activity, listener);
	}

	public void fetchPlaylistImage(Activity activity, PlaylistItem item, int width, int frame, int roundPxRes,
			int maskSizeRes, PlaylistItemImageListener listener)
	{
		Request r = itemRequest(item, getImageKeyFromFrame(frame));
		setFrame(r, width, frame, roundPxRes, maskSizeRes);
		add(r, activity, listener);
	}

	/**
	 * frame stays 0, so every download with a positive hwRatio is cropped and stretchable.
	 */
	public void fetchPlaylistImage(Activity activity, PlaylistItem item, int width, float hwRatio,
			PlaylistItemImageListener listener)
	{
		Request r = itemRequest(item, getImageKeyFromWidthAndHwRatio(width, hwRatio));
		r.width = width;
		r.hwRatio = hwRatio;
		add(r, activity, listener);
	}

	/**
	 * A source at least width wide is cropped to hwRatio and stretchable; a narrower one is framed
	 * at frameWidth. Either is kept under the width-and-ratio key (keyHwRatio).
	 */
	public void fetchPlaylistImageWithUnknownStretch(Activity activity, PlaylistItem item, float keyHwRatio,
			PlaylistItemImageListener listener, int width, float hwRatio, int frameWidth, int frame,
			int roundPxRes, int maskSizeRes)
	{
		Request r = itemRequest(item, getImageKeyFromWidthAndHwRatio(width, keyHwRatio));
		r.width = width;
		r.hwRatio = hwRatio;
		setFrame(r, frameWidth, frame, roundPxRes, maskSizeRes);
		add(r, activity, listener);
	}

	/**
	 * An item without an image URL gives a null url, and add then ignores the request.
	 */
	private Request itemRequest(PlaylistItem item, String key)
	{
		Request r = new Request();
		r.item = item;
		r.url = item.getImageURL();
		r.name = ImagesHandler.getItemImageName(item.getType(), item.getAuxID(), key);
		return r;
	}

	/**
	 * frameWidth is the width the framed image is prepared at.
	 */
	private static void setFrame(Request r, int frameWidth, int frame, int roundPxRes, int maskSizeRes)
	{
		r.frameWidth = frameWidth;
		r.frame = frame;
		r.roundPxRes = roundPxRes;
		r.maskSizeRes = maskSizeRes;
	}

	/**
	 * A request equal to a waiting one (same image, listener and item) is not queued twice.
	 */
	private synchronized void add(Request r, Activity activity, Object listener)
	{
		// The fields are set even when the request is then dropped.
		r.activity = activity;
		r.listener = listener;
		// A dropped request never reaches its listener, so the caller is not called back at all.
		if (_shutdown || r.url == null)
			return;
		// The duplicate check compares listener and item by identity and name by value, against
		// waiting requests only, not the one in progress.
		for (Request q : _queue)
			if (q.listener == listener && q.item == r.item && q.name.equals(r.name))
				return;
		_queue.add(r);
		notifyAll();
	}

	private void work()
	{
		while (true) {
			Request r;
			synchronized (this) {
				// Sleeps while paused or empty; the loop guards against wakeups that leave nothing
				// to do.
				while (!_shutdown && (_paused || _queue.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (_shutdown)
					return;
				// Taken from the head, so requests run in the order added.
				r = _current = _queue.removeFirst();
			}
			// Processing runs outside the lock, so new requests can be added and cancelled during
			// a download.
			try {
				process(r);
			} catch (Exception e) {
				Logger.logE("BitmapFetcher: " + r.url, e);
			}
			synchronized (this) {
				_current = null;
			}
		}
	}

	private void process(final Request r)
	{
		Bitmap bitmap;
		boolean stretchable;
		// Memory holds already-prepared images, so a hit skips download and preparation.
		ItemImage saved = DatabaseHandler.getImagesHandler().getItemImageFromMemory(r.name);
		if (saved != null) {
			bitmap = decodeFrom(saved.getBytes(), null);
			stretchable = saved.isStretchable();
		} else {
			// A failed download simply ends the request; the listener is not called.
			byte[] data = download(r.url);
			if (data == null)
				return;
			// For example, with width 300 and a positive hwRatio, a 400-pixel-wide source is
			// cropped while a 200-pixel one is framed. If the bounds cannot be read, outWidth is
			// -1 and the source is framed.
			stretchable = r.hwRatio > 0 && (r.frame == 0 || sourceWidth(data) >= r.width);
			// Cropping uses width and hwRatio; framing uses frameWidth and the frame settings.
			bitmap = stretchable ? BitmapFetcherTools.prepareBitmapByHwRatio(data, r.width, r.hwRatio) : frame(r, data);
			// The stretchable flag is saved with the image, so a later memory hit reuses the same
			// decision.
			if (bitmap != null)
				save(r.name, bitmap, stretchable);
		}
		if (bitmap == null)
			return;
		final ItemBitmap itemBitmap = new ItemBitmap(bitmap, stretchable);
		// Delivery runs on the main thread, and it rechecks cancellation there.
		_handler.post(new Runnable() {
			public void run() {
				deliver(r, itemBitmap);
			}
		});
	}

	private void deliver(Request r, ItemBitmap bitmap)
	{
		// The check runs under the monitor, but the listener is called outside it, so UI code
		// never holds the lock the worker needs.
		synchronized (this) {
			// also a result that was on its way when its activity was destroyed
			if (r.cancelled || _shutdown || r.activity != null && r.activity.isDestroyed()) {
				recycle("BITMAP FETCHER", bitmap.getBitmap());
				return;
			}
		}
		// The cast matches the listener type given to the fetch method that built the request.
		if (r.item != null)
			((PlaylistItemImageListener) r.listener).onPlaylistItemBitmapReady(r.item, bitmap);
		else
			((StationImageListener) r.listener).onStationBitmapReady(r.station, bitmap);
	}

	private static Bitmap frame(Request r, byte[] data)
	{
		Resources res = AppletApplication.getInstance().getResources();
		// The round and mask sizes are integer resources, read again on each call.
		BitmapFetcherTools tools = BitmapFetcherTools.get(r.frame, res.getInteger(r.roundPxRes),
				res.getInteger(r.maskSizeRes));
		// A frame that BitmapFetcherTools does not provide gives no bitmap, so nothing is
		// delivered.
		return tools == null ? null : tools.prepareBitmap(data, r.frameWidth);
	}

	/**
	 * Decoding bounds only reads the header, so the width is known without allocating the image.
	 */
	private static int sourceWidth(byte[] data)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return options.outWidth;
	}

	/**
	 * The prepared image is kept, PNG encoded, in the images handler's memory under its name.
	 */
	private static void save(String name, Bitmap bitmap, boolean stretchable)
	{
		// PNG is lossless, so the quality value 100 has no effect, and a decoded hit equals the
		// prepared bitmap.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		DatabaseHandler.getImagesHandler().saveItemImageToMemory(name, new ItemImage(out.toByteArray(), stretchable));
	}

	private static byte[] download(String url)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Redirects that stay on the same protocol are followed by the connection before the
			// code is read; any final code other than 200 gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.logW("BitmapFetcher: " + url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			Logger.logW("BitmapFetcher: " + url + " failed: " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * E.g. frame 3 gives "frame3".
	 */
	public static String getImageKeyFromFrame(int frame)
	{
		return "frame" + frame;
	}

	/**
	 * The float is printed by string concatenation, so width 300 and hwRatio 0.5 give "w300r0.5".
	 */
	public static String getImageKeyFromWidthAndHwRatio(int width, float hwRatio)
	{
		return "w" + width + "r" + hwRatio;
	}

	/**
	 * Null data or undecodable bytes give null; only a decoded bitmap is counted.
	 */
	public static Bitmap decodeFrom(byte[] data, BitmapFactory.Options options)
	{
		if (data == null)
			return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap != null)
			onNewBitmap();
		return bitmap;
	}

	/**
	 * Counts the bitmaps made, for the log that recycle writes.
	 */
	public static void onNewBitmap()
	{
		_bitmapCount.incrementAndGet();
	}

	public static void recycle(String tag, Bitmap bitmap)
	{
		// Only a bitmap not yet recycled is recycled and counted, so the count drops once per
		// bitmap.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			Logger.logD(tag + ": recycled, " + _bitmapCount.decrementAndGet() + " bitmaps left");
		}
	}
}
