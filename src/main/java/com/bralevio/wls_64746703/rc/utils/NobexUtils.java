/*
 * Static helpers for views, bitmaps, screen metrics and the soft keyboard. Resource and metric
 * lookups go through the application context of the AppletApplication singleton, so they need no
 * caller context, and the dp/px conversions all rest on getDensity.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;

public class NobexUtils {
	
	public static void setTextAlpha(TextView textView, int alpha) {
		// The top byte of the default text colour is replaced by alpha, which should be 0–255, and
		// the RGB bits are kept, e.g. alpha 128 on 0xFF336699 gives 0x80336699.
		textView.setTextColor((alpha << 24) + (textView.getTextColors().getDefaultColor() & 0xffffff));
	}
	
	// ROUND BITMAP CORNERS
	
	public static Bitmap roundBitmapCorners(Bitmap bitmap, int cornerRadius){
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// The result is not rescaled for screen density when drawn.
		output.setDensity(Bitmap.DENSITY_NONE);
		
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		Bitmap mask = createRounderMask(bitmap.getWidth(), bitmap.getHeight(), cornerRadius);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		canvas.drawBitmap(mask, 0, 0, paint);

		return output;
	}
	
	private static Bitmap createRounderMask(int width, int height, int radius) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		output.setDensity(Bitmap.DENSITY_NONE);
		
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Only the mask's alpha matters to DST_IN, so any opaque colour would work here.
		paint.setColor(Color.RED);

		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

		return output;
	}
	
	public static int getResInteger(int id){
		return AppletApplication.getInstance().getApplicationContext().getResources().getInteger(id);
	}
	
	public static DisplayMetrics getDisplayMetrics() {
		return AppletApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics();
	}
	
	public static float getDensity() {
		return getDisplayMetrics().density;
	}
	
	/**
	 * For example, 16 dp at density 1.5 is 24 px, and pxTodp reverses this.
	 */
	public static float dpToPx(float dp) {
		return getDensity() * dp;
	}
	
	public static float pxTodp(float px) {
		return px / getDensity();
	}
	
	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}
	
	/**
	 * A touch listener that consumes every event keeps the ScrollView from scrolling. It replaces
	 * any listener already set, and enableScroller removes it by setting null.
	 */
	public static void disableScroller(ScrollView scroller) {
		scroller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	public static void enableScroller(ScrollView scroller) {
		scroller.setOnTouchListener(null);
	}
	
	public static void setScrollerEnabled(ScrollView scroller, boolean enable) {
		if (enable) {
			enableScroller(scroller);
		}
		else {
			disableScroller(scroller);
		}
	}
	
	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)view.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)view.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * A zero-length AlphaAnimation with fillAfter holds the view at the given alpha. Starting it
	 * replaces any animation already running on v.
	 */
	public static void setAlpha(View v, float alpha) {
		AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
		anim.setDuration(0);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	/**
	 * The else pairs with the isOpened check. Calling open or close without animating snaps the
	 * drawer to the state it already reports, which ends any slide in progress.
	 */
	public static void stopSlidingDrawerAnimation(SlidingDrawer drawer) {
		if (drawer != null)
			if (drawer.isOpened())
				drawer.open();
			else
				drawer.close();
	}
	
	public static boolean isScreenSize(int size) {
		// The size bits of screenLayout are masked out and compared with one of the
		// SCREENLAYOUT_SIZE_* constants.
		return (AppletApplication.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == size;
	}

	public static boolean isTabletVersion() {
		return isScreenSize(Configuration.SCREENLAYOUT_SIZE_LARGE) || isScreenSize(Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}
}
