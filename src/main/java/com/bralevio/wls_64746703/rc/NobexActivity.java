/*
 * Base activity for the app's screens. Before the base onCreate, it marks the app started, locks
 * the orientation to landscape on the tablet version and portrait otherwise, and routes volume
 * keys to the music stream. onResume marks the app started again, and finish marks it stopped only
 * when this activity is the task root. onDestroy walks the view tree under app_root, detaching
 * background callbacks and recycling image bitmaps, then requests a garbage collection.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ExtendedFragmentActivity;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;

public class NobexActivity extends ExtendedFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These calls come before super.onCreate, so the orientation and volume stream are set
		// when the base class runs.
		AppletApplication.getInstance().appStarted();
		if (NobexUtils.isTabletVersion()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		unbindDrawables();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();

		// The task-root check limits appStopped to the activity at the root of the task.
		if (isTaskRoot()) {
			AppletApplication.getInstance().appStopped();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	protected void unbindDrawables() {
		// To free memory, unbind all background drawables recursively
		View view = getWindow().getDecorView().findViewById(R.id.app_root);
		if (view == null) {
			return;
		}

		unbindDrawablesRecursive(view);
		// System.gc only asks the runtime to collect; it does not guarantee a collection.
		System.gc();
	}

	private void unbindDrawablesRecursive(View view) {
		if (view.getBackground() != null) {
			// Detaching the callback leaves the drawable without a reference back to the view.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			// Groups are only recursed into. Image handling applies to leaf ImageViews.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawablesRecursive(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;

			try {
				// The cast throws when the drawable is null or not a BitmapDrawable. That
				// exception is ignored, and the drawable is cleared either way.
				BitmapFetcher.recycle("Nobex Activity", ((BitmapDrawable) imageView.getDrawable()).getBitmap());
			} catch (Exception e) {
				// in case the image was a BitmapDrawable we should have no
				// problem recycling its bitmap, but just in case, it doesn't
				// really matter anyway...
			}
			imageView.setImageDrawable(null);
		}
	}

	@Override
	protected void onResume() {
		// The app is marked started on every resume, before the base class resumes.
		AppletApplication.getInstance().appStarted();

		super.onResume();
	}
}
