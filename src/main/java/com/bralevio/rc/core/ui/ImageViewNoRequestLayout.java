/*
 * Swaps a bitmap without a layout pass: setImageBitmapNoRequestLayout raises a flag around
 * setImageBitmap, the overridden requestLayout drops any request made while the flag is up, and
 * invalidate then redraws in the current bounds; every other call lays out as usual.
 */
package com.bralevio.rc.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image can be swapped without a layout pass, for images of a fixed size.
 */
public class ImageViewNoRequestLayout extends ImageView
{
	private boolean _skipLayout;

	public ImageViewNoRequestLayout(Context context)
	{
		super(context);
	}

	public ImageViewNoRequestLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ImageViewNoRequestLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setImageBitmapNoRequestLayout(Bitmap bitmap)
	{
		// The flag is cleared in finally, so an exception from setImageBitmap never leaves later
		// layout requests suppressed.
		_skipLayout = true;
		try {
			setImageBitmap(bitmap);
		} finally {
			_skipLayout = false;
		}
		invalidate();
	}

	@Override
	public void requestLayout()
	{
		if (!_skipLayout)
			super.requestLayout();
	}
}
