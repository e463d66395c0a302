// Stands in for the image cache library edu.mit.mobile.android.imagecache (not served here): a
// small working cache with only the members the app calls. It loads an image from its URI (http(s)
// or a local file/content URI), keeps it in memory and tells the registered listeners on the main
// thread. Each caller gets its own copy of a kept image.
package edu.mit.mobile.android.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {

	public interface OnImageLoadListener {
		void onImageLoaded(int id, Uri imageUri, Drawable image);
	}

	private static ImageCache instance;

	private final Context _context;
	/**
	 * Images live only in this memory map and are lost with the process, unlike the library, which
	 * also keeps them in a disk cache.
	 */
	private final Map<String, Drawable> _images = new HashMap<String, Drawable>();
	private final Set<String> _loading = new HashSet<String>();
	private final CopyOnWriteArrayList<OnImageLoadListener> _listeners = new CopyOnWriteArrayList<OnImageLoadListener>();
	private final Handler _mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService _executor = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "ImageCache");
		t.setDaemon(true);
		return t;
	});

	private ImageCache(Context context) {
		_context = context;
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache(context);
		}
		return instance;
	}

	public void registerOnImageLoadListener(OnImageLoadListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void unregisterOnImageLoadListener(OnImageLoadListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Returns the image when it is in memory (scaled to width x height when both are above 0).
	 * Otherwise starts loading it and returns null; the listeners then get it with this id.
	 */
	public Drawable loadImage(final int id, final Uri uri, final int width, final int height) throws IOException {
		final String key = uri + "#" + width + "x" + height;
		synchronized (this) {
			Drawable image = _images.get(key);
			if (image != null || !_loading.add(key)) {
				return image == null ? null : copy(image);
			}
		}
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				Drawable image = null;
				try {
					image = fetch(uri, width, height);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Drawable loaded = image;
				synchronized (ImageCache.this) {
					_loading.remove(key);
					if (loaded != null) {
						_images.put(key, loaded);
					}
				}
				if (loaded != null) {
					_mainHandler.post(new Runnable() {
						@Override
						public void run() {
							for (OnImageLoadListener listener : _listeners) {
								listener.onImageLoaded(id, uri, copy(loaded));
							}
						}
					});
				}
			}
		});
		return null;
	}

	/** Each caller gets its own copy of the kept image: a screen that closes recycles the bitmaps it shows. */
	private Drawable copy(Drawable image) {
		Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		return new BitmapDrawable(_context.getResources(), bitmap.copy(bitmap.getConfig(), false));
	}

	private Drawable fetch(Uri uri, int width, int height) throws IOException {
		String scheme = uri.getScheme();
		InputStream in;
		HttpURLConnection connection = null;
		if ("http".equals(scheme) || "https".equals(scheme)) {
			connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			in = connection.getInputStream();
		} else {
			in = _context.getContentResolver().openInputStream(uri);
		}
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (bitmap == null) {
			throw new IOException("Not an image: " + uri);
		}
		if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return new BitmapDrawable(_context.getResources(), bitmap);
	}
}
