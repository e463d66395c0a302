/*
 * Pairs a bitmap with its stretchable flag; both are set once in the constructor and only read
 * afterwards.
 */
package com.bralevio.rc.core.ui;

import android.graphics.Bitmap;

/**
 * A fetched image and whether it may be stretched over the player's background (or must be shown
 * framed).
 */
public class ItemBitmap
{
	private Bitmap _bitmap;
	private boolean _stretchable;

	public ItemBitmap(Bitmap bitmap, boolean stretchable)
	{
		_bitmap = bitmap;
		_stretchable = stretchable;
	}

	public Bitmap getBitmap(){return _bitmap;}
	public boolean isStretchable(){return _stretchable;}
}
