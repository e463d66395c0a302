/*
 * Crops and scales bitmaps, creating a new bitmap only when the size actually changes.
 */
package com.bralevio.rc.core.ui;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for BitmapFetcherTools. Each returns its input when nothing changes.
 */
public class UiUtils
{
	/**
	 * The largest centered rectangle whose height/width is hwRatio.
	 */
	public static Bitmap extractBitmapMiddleRectangle(Bitmap bitmap, float hwRatio)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int cw = w;
		// Start with the full width and derive the height; if that is too tall, use the full
		// height instead. For example, 300x100 at ratio 1.5 gives ch 450 > 100, so ch = 100, cw =
		// 66, and the crop starts at x 117, y 0.
		int ch = (int) (w * hwRatio);
		if (ch > h) {
			ch = h;
			cw = (int) (h / hwRatio);
		}
		if (cw == w && ch == h)
			return bitmap;
		return Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height)
	{
		if (bitmap.getWidth() == width && bitmap.getHeight() == height)
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
