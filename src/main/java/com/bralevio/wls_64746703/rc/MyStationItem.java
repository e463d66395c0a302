/*
 * Builds one tile of a station list: it inflates the item layout, shows the station's formatted
 * long name, and shows an icon bitmap if one is already cached in memory. A caller can later hand
 * in a fetched bitmap through setIconBitmapIfRight. hide fades the tile out and tells the listener
 * when the fade ends. stopAnimation and resumeAnimation pause that fade and start a new one, with
 * _resume marking the next animation end as a resume rather than a finished hide. recycleBitmap
 * releases the icon bitmap and clears the image.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.server.ItemImage;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.wls_64746703.rc.utils.FadeAnimation;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;
import com.bralevio.wls_64746703.rc.utils.ViewAnimation;

/**
 * View adapter for MyStationsPane's list
 */
public class MyStationItem extends RelativeLayout implements ViewAnimation.OnEnd {
	public static interface Listener {
		public void onMyStationItemHidden();
	}

	private final static int FADE_DURATION = 300;

	public MyStationsPane.ListType listType;
	public int index;
	public Listener listener;

	private Station _station;
	/**
	 * Set by setIconBitmap. It decides whether recycleBitmap tries to recycle, and it makes
	 * setIconBitmapIfRight refuse any later bitmap.
	 */
	private boolean _usingBitmap;
	private FadeAnimation _fader;
	/**
	 * True while a resume fade runs, so onAnimationEnd clears it instead of notifying the
	 * listener.
	 */
	private boolean _resume;

	public MyStationItem(Context context, MyStationsPane.ListType listType,
			Station station, int index) {
		super(context);

		this.index = index;
		this.listType = listType;
		_station = station;

		// The id comes from the station's hash, or -1 when there is no station.
		setId(_station == null ? -1 : _station.hashCode());

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.my_stations_item, this);

		setText();
		setIconIfInMemory();
	}

	public boolean isUsingBitmap() {
		return _usingBitmap;
	}

	public Station getStation() {
		return _station;
	}

	/**
	 * Returns the icon view's current width, which stays 0 until the view has been laid out.
	 */
	public int getIconBitmapSize() {
		View iconView = findViewById(R.id.icon);
		return iconView.getWidth();
	}

	public boolean setIconBitmapIfRight(Station station, Bitmap bitmap) {
		boolean result = false;

		// Compares by reference, so a different Station object with the same ID is rejected, as is
		// any bitmap after one is already shown.
		if (!isUsingBitmap() && station == _station) {
			setIconBitmap(bitmap);
			result = true;
		}

		return result;
	}

	private void setIconBitmap(Bitmap bitmap) {
		_usingBitmap = true;

		ImageView iconView = (ImageView) findViewById(R.id.icon);
		iconView.setImageBitmap(bitmap);
	}

	public void setIconResource(int resId) {
		ImageView iconView = (ImageView) findViewById(R.id.icon);
		iconView.setImageResource(resId);
	}

	public void recycleBitmap() {
		ImageView iconView = (ImageView) findViewById(R.id.icon);

		if (isUsingBitmap()) {
			// try to recycle the bitmap
			try {
				// The cast or getBitmap throws if the drawable is null or not a BitmapDrawable.
				// That exception is swallowed, and the image is cleared below either way.
				BitmapFetcher.recycle("MY STATION ITEM",
						((BitmapDrawable) iconView.getDrawable()).getBitmap());
			} catch (Exception e) {
				// in case the image was a BitmapDrawable we should have no
				// problem recycling its bitmap, but just in case, it doesn't
				// really matter anyway...
			}
		}

		// set the icon to null for sure
		iconView.setImageDrawable(null);
	}

	private void setText() {
		TextView textView = (TextView) findViewById(R.id.text);
		// A null station or an empty name both become a single space, so the TextView never
		// receives empty text.
		String text = _station == null ? " " : _station.getFormattedLongName();
		if (text.length() == 0)
			text = " ";
		textView.setText(text);
	}

	private void setIconIfInMemory() {
		if (_station != null) {
			// Looks only in the in-memory image cache, under a name built from the station ID and
			// the frame key. Nothing is fetched here, so a cache miss leaves the icon as the
			// layout defines it.
			ItemImage image = DatabaseHandler.getImagesHandler()
					.getItemImageFromMemory(
							ImagesHandler
									.getStationImageName(
											_station.getID(),
											BitmapFetcher
													.getImageKeyFromFrame(R.drawable.my_stations_image_frame)));
			if (image != null) {
				Bitmap bitmap = BitmapFetcher.decodeFrom(image.getBytes(), null);
				if (bitmap != null) {
					setIconBitmap(bitmap);
				}
			}
		}
	}

	public void hide() {
		// Three cases. If a resume fade is pending, it is stopped and replaced by a fresh hide. If
		// any other fade exists, a hide is already running and this call does nothing. If no fade
		// exists, a new hide starts.
		if (_fader != null && _resume) {
			_fader.stop();
			_resume = false;
		} else if (_fader != null) {
			return;
		}

		_fader = new FadeAnimation(this, false);
		// An invisible tile skips the animation, and onAnimationEnd runs at once, so the listener
		// is still notified, synchronously.
		if (getVisibility() == VISIBLE) {
			_fader.addOnEndListener(this);
			_fader.start(FADE_DURATION);
		} else {
			onAnimationEnd(this, _fader);
		}
	}

	public void stopAnimation() {
		if (_fader != null) {
			_fader.stop();
		}
	}

	/**
	 * Does nothing unless a fade exists. Otherwise it starts a new FadeAnimation built with true
	 * over 10 ms and sets _resume, so that fade's end does not report the item as hidden.
	 */
	public void resumeAnimation() {
		if (_fader != null) {
			_resume = true;
			_fader = new FadeAnimation(this, true);
			_fader.addOnEndListener(this);
			_fader.start(10);
		}
	}

	@Override
	public void onAnimationEnd(View view, ViewAnimation animation) {
		// Clearing _fader lets a later hide start a new fade.
		_fader = null;

		if (_resume) {
			_resume = false;
		} else if (listener != null) {
			listener.onMyStationItemHidden();
		}

	}

	/**
	 * Converts the dp integer resource to pixels and rounds up, so for example 100.2 px becomes
	 * 101.
	 */
	public static int getItemWidth() {
		return (int) FloatMath.ceil(NobexUtils
				.dpToPx(NobexUtils.getResInteger(R.integer.my_stations_item_width)));
	}

	public static int getItemHeight() {
		return (int) FloatMath.ceil(NobexUtils
				.dpToPx(NobexUtils.getResInteger(R.integer.my_stations_item_height)));
	}
}
