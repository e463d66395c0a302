/*
 * Caches, for each frame drawable resource, the decoded frame bitmap and its mask settings, and
 * uses them to put image bytes inside that frame. get creates an instance once per resource id and
 * returns the cached one after that. prepareBitmap center-crops the image to a square, clips it to
 * a rounded mask scaled to the output size, and draws the frame over it. The static
 * prepareBitmapByHwRatio crops the image to a height-to-width ratio and only ever shrinks it. Each
 * new bitmap is reported to BitmapFetcher.onNewBitmap, and each intermediate bitmap is handed to
 * BitmapFetcher.recycle.
 */
package com.bralevio.rc.core.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;

import java.util.HashMap;
import java.util.Map;

public class BitmapFetcherTools {
	public int frameResource;
	public Bitmap frame;
	public int maskSize;
	public int maskRoundPx;
	public boolean done = false;
	private int _maskOffsetX;
	private int _maskOffsetY;

	private BitmapFetcherTools(int frameResource, int maskRoundPx, int maskSize) throws Exception {
		this.frameResource = frameResource;
		this.maskRoundPx = maskRoundPx;
		this.maskSize = maskSize;
		BitmapFactory.Options resourceOptions = new BitmapFactory.Options();
		// Decoding without density scaling keeps the frame in its raw pixel size, which is the
		// unit of maskSize and maskRoundPx.
		resourceOptions.inScaled = false;
		this.frame = BitmapFactory.decodeResource(AppletApplication.getInstance().getResources(), this.frameResource, resourceOptions);
		BitmapFetcher.onNewBitmap();
		// Throws when the mask is larger than the frame in either direction, so construction fails
		// and get returns null.
		this.fitMaskToFrame();

		if (this.frame == null) {
			throw new Exception();
		}
	}

	/**
	 * Keyed only by the frame resource id, so maskRoundPx and maskSize are not part of the key.
	 */
	static private Map<String, BitmapFetcherTools> _allTools = new HashMap<String, BitmapFetcherTools>();

	public static BitmapFetcherTools get(int frameResource, int maskRoundPx, int maskSize) {
		String resStr = Integer.toString(frameResource);
		BitmapFetcherTools tools;
		// For example, get(res, 10, 100) followed by get(res, 5, 80) returns the first instance,
		// with mask 100 and radius 10.
		if (_allTools.containsKey(resStr)) {
			tools = _allTools.get(resStr);
		} else {
			try {
				tools = new BitmapFetcherTools(frameResource, maskRoundPx, maskSize);
			} catch (Exception ex) {
				// Nothing is cached when construction fails, so the next call for the same
				// resource tries again.
				Logger.logE("Failed.", ex);
				return null;
			}
			_allTools.put(resStr, tools);
		}
		return tools;
	}

	private void fitMaskToFrame() throws Exception {
		// Centers the mask in the frame; for example, a 120x120 frame with mask 100 gives offsets
		// of 10 and 10.
		_maskOffsetX = (this.frame.getWidth() - this.maskSize) / 2;
		_maskOffsetY = (this.frame.getHeight() - this.maskSize) / 2;
		if (_maskOffsetX < 0 || _maskOffsetY < 0) {
			throw new Exception("Bad mask: frame-WxH=" + this.frame.getWidth() +
				this.frame.getHeight() + ", maskSize=" + this.maskSize);
		}
	}

	/**
	 * Builds a size-by-size image: the source is center-cropped to a square, clipped to a rounded
	 * mask, and the frame is drawn on top. Returns null for null data, size 0, data that is no
	 * image, or out of memory.
	 */
	public Bitmap prepareBitmap(byte[] data, int size) {
		try {
            if (data == null || size == 0) {
                return null;
            }

		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inScaled = false;
		    options.inPurgeable = true;
		    Bitmap b1 = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		    if (b1 == null) {
		        return null;
		    }
            BitmapFetcher.onNewBitmap();

		    int w = b1.getWidth();
		    int h = b1.getHeight();
		    // s is the shorter side. For a 400x300 image, s is 300, x is 50 and y is 0, which
		    // takes the middle 300x300 square.
		    int s = h <= w ? h : w;

		    int x = 0, y = 0;
		    if (s != w) {
		        x = (w - s) / 2;
		    }
		    if (s != h) {
		        y = (h - s) / 2;
		    }

		    Bitmap b2 = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		    Canvas c = new Canvas(b2);
		    c.drawARGB(0x00, 0x00, 0x00, 0x00);
		    Rect rectSrc = new Rect(x, y, x + s, y + s);
		    // Scales the mask from frame pixels to the output; for example, mask 100 in a
		    // 120-pixel frame at size 60 gives 50, and mx is (60-50)/2 = 5.
		    int maskWidthActual = this.maskSize * size / this.frame.getWidth();
		    int maskHeightActual = this.maskSize * size / this.frame.getHeight();
		    int mx = (size - maskWidthActual) / 2;
		    int my = (size - maskHeightActual) / 2;
		    Rect rectDst = new Rect(mx, my, mx + maskWidthActual, my + maskHeightActual);
		    final int color = 0xff000000;
		    Paint paint = new Paint();
		    RectF rectF = new RectF(rectDst);
		    // The product is computed in integers before it becomes a float; radius 10 with 50/100
		    // gives 5.0.
		    float rectFRoundPx = this.maskRoundPx * maskWidthActual / this.maskSize;
		    paint.setAntiAlias(true);
		    paint.setColor(color);
		    // The opaque rounded rectangle sets the alpha that SRC_IN uses next, so the photo
		    // appears only inside it and the corners stay transparent.
		    c.drawRoundRect(rectF, rectFRoundPx, rectFRoundPx, paint);
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		    c.drawBitmap(b1, rectSrc, rectDst, paint);
		    Rect imageRect = new Rect(0, 0, size, size);
		    // The frame is stretched over the whole output, on top of the masked photo.
		    c.drawBitmap(this.frame, null, imageRect, null);
		    // The decoded source is given to BitmapFetcher.recycle here; only b2 is returned.
		    BitmapFetcher.recycle("BITMAP FETCHER", b1);

		    return b2;
		}
		catch (OutOfMemoryError oome) {
			Logger.logE("BFT: out of memory.", oome);
			return null;
		}
	}

    /**
     * Returns a bitmap at most width pixels wide with height hwRatio times its width; for example,
     * width 200 and ratio 0.5 give 200x100. Images narrower than width are cropped but not
     * enlarged.
     */
    public static Bitmap prepareBitmapByHwRatio(byte[] data, int width, float hwRatio) {
            Bitmap result = null;
            try {
                if (data == null || width == 0) {
                    return null;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inPurgeable = true;
                Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                BitmapFetcher.onNewBitmap();

                Bitmap croppedBitmap = UiUtils.extractBitmapMiddleRectangle(originalBitmap, hwRatio);

                // The original goes to recycle only when the crop returned a different bitmap, so
                // the bitmap being returned is never passed to recycle.
                if (croppedBitmap != originalBitmap) {
                    BitmapFetcher.onNewBitmap();
                    BitmapFetcher.recycle("BITMAP FETCHER", originalBitmap);
                }

                if (width < croppedBitmap.getWidth()) {
                    Bitmap resizedBitmap = UiUtils.resizeBitmap(croppedBitmap, width, (int) (hwRatio * width));
                    if (resizedBitmap != croppedBitmap) {
                        BitmapFetcher.onNewBitmap();
                        BitmapFetcher.recycle("BITMAP FETCHER", croppedBitmap);
                    }
                    result = resizedBitmap;
                } else {
                    result = croppedBitmap;
                }
            } catch (Exception e) {
                // Every assignment to result comes last in its branch, so an exception before it
                // leaves result null.
                Logger.logE("BFT: prepareBitmapByHwRatio failed", e);
            }
            // The early return for null data or zero width skips this garbage collection request.
            System.gc();

        return result;
    }
}
