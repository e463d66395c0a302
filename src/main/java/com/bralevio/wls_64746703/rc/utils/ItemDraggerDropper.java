/*
 * Drags a bitmap copy of a view across an overlay surface and then moves it to a target. The
 * caller feeds every touch event to onTouchEvent and calls startDrag, then receives onItemDrag and
 * onItemDrop with finger offsets. It then calls goToTarget, which places or animates the copy and
 * reports onItemReachedTarget, and finally calls done to remove the copy and hide the surface.
 * Only one item can be dragged at a time. Positions are margins inside the surface, which must
 * accept FrameLayout layout params.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ItemDraggerDropper implements ViewAnimation.OnEnd
	{
	/**
	 * Hidden except while a copy is on it.
	 */
	private ViewGroup _dragSurface;
	private View _dragged;
	private int[] _surfacePos = new int[2];
	private int[] _startPos = new int[2];
	/**
	 * Finger position captured when the drag starts; all drag offsets are measured from it.
	 */
	private int[] _fingerStartPos = new int[2];
	private int[] _fingerPos = new int[2];
	private boolean _dragging;
	private Listener _listener;
	private Bitmap _cloneBitmap;
	private ImageView _cloneImage;
	private MarginAnimation _anim;

	public ItemDraggerDropper(ViewGroup dragSurface)
		{
		_dragSurface = dragSurface;
		
		if(_dragSurface != null)
			{
			_dragSurface.setVisibility(View.GONE);
			}
		}

	public boolean startDrag(View item, Listener listener)
		{
		return startDrag(item, listener, 1.0f);
		}
	
	/**
	 * Returns false when a drag is already under way or there is no surface. The drawing cache is
	 * switched on only to copy the item's pixels, then put back to its earlier setting. The finger
	 * start is the last position seen by onTouchEvent, so events must reach it before this call.
	 */
	public boolean startDrag(View item, Listener listener, float alpha)
		{
		boolean started = true;
		
		if(_dragged == null && _dragSurface != null)
			{
			_dragSurface.getLocationOnScreen(_surfacePos);
			
			_dragging = true;
			_listener = listener;
			_dragged = item;
			
			boolean drawingCacheEnabled = _dragged.isDrawingCacheEnabled();
			_dragged.setDrawingCacheEnabled(true);
			_cloneBitmap = Bitmap.createBitmap(_dragged.getDrawingCache());
			_dragged.setDrawingCacheEnabled(drawingCacheEnabled);
			
			// Item position made relative to the surface so it can serve as margins.
			_dragged.getLocationOnScreen(_startPos);
			_startPos[0] -= _surfacePos[0];
			_startPos[1] -= _surfacePos[1];
			
			_cloneImage = new ImageView(_dragSurface.getContext());
			_cloneImage.setImageBitmap(_cloneBitmap);
			
			NobexUtils.setAlpha(_cloneImage, alpha);

			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(_cloneBitmap.getWidth(), _cloneBitmap.getHeight());
			p.leftMargin = _startPos[0];
			p.topMargin = _startPos[1];
			p.gravity = Gravity.TOP;
			
			_fingerStartPos[0] = _fingerPos[0];
			_fingerStartPos[1] = _fingerPos[1];
			
			_cloneImage.setLayoutParams(p);
			
			_dragSurface.addView(_cloneImage);
			_dragSurface.setVisibility(View.VISIBLE);
			}
		else
			{
			started = false;
			}
		
		return started;
		}
	
	public void onTouchEvent(MotionEvent ev)
		{
		// Recorded even when no drag is running, so startDrag knows where the finger is.
		_fingerPos[0] = (int)ev.getX();
		_fingerPos[1] = (int)ev.getY();
		
		if(_dragging)
			{
			if(ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN)
				{
				onMove();
				}
			else if(ev.getAction() == MotionEvent.ACTION_UP)
				{
				onUp();
				}
			}
		}
	
	/**
	 * Example: with the item starting at (20, 100) and the finger moving from (50, 50) to (80,
	 * 130), dx is 30 and dy is 80. The copy goes to left 50, top 140, which is 40 pixels above the
	 * plain offset.
	 */
	public void onMove()
		{
		if(_dragging)
			{
			int dx = _fingerPos[0] - _fingerStartPos[0];
			int dy = _fingerPos[1] - _fingerStartPos[1];
			
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)_cloneImage.getLayoutParams();
			p.leftMargin = _startPos[0] + dx;
			p.topMargin = _startPos[1] + dy - 40;
			
			_cloneImage.requestLayout();
			
			if(_listener != null)
				{
				_listener.onItemDrag(_dragged, dx, dy);
				}
			}
		}
	
	/**
	 * Without a listener the up event is ignored and the drag stays active.
	 */
	public void onUp()
		{
		if(_dragging && _listener != null)
			{
			onMove();           //apply the last finger position before dropping
						
			_dragging = false;
			_listener.onItemDrop(_dragged, _fingerPos[0] - _fingerStartPos[0], _fingerPos[1] - _fingerStartPos[1]);
			}
		}
	
	public void done(View item)
		{
		if(item == _dragged)
			{
			_dragSurface.removeView(_cloneImage);
			_cloneImage = null;
			_cloneBitmap = null;
			_dragSurface.setVisibility(View.GONE);
			_dragged = null;
			_dragging = false;
			_listener = null;

			if(_anim != null)
				{
				_anim.stop();
				_anim = null;
				}
			}
		}
	
	/**
	 * The target is the item's start plus dx, dy. A zero duration, or a copy already at the
	 * target, places it at once and reports arrival synchronously. Otherwise a MarginAnimation
	 * moves it and arrival is reported from onAnimationEnd. Calls for any item other than the
	 * dragged one are ignored.
	 */
	public void goToTarget(View item, int dx, int dy, int animDuration)
		{
		if(item == _dragged)
			{
			_dragging = false;

			if(_anim != null)
				{
				_anim.stop();
				_anim = null;
				}
			
			FrameLayout.LayoutParams now = (FrameLayout.LayoutParams)_cloneImage.getLayoutParams();
			if(animDuration == 0 || (now.leftMargin == _startPos[0] + dx && now.topMargin == _startPos[1] + dy))
				{
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)_cloneImage.getLayoutParams();
				p.leftMargin = _startPos[0] + dx;
				p.topMargin = _startPos[1] + dy;
				
				_cloneImage.requestLayout();
				
				if(_listener != null)
					{
					_listener.onItemReachedTarget(_dragged);
					}
				}
			else
				{
				// The right and bottom targets are null, so only left and top margins move.
				_anim = new MarginAnimation(_cloneImage, _startPos[0] + dx, _startPos[1] + dy, null, null);
				_anim.addOnEndListener(this);
				_anim.start(animDuration);
				}
			}
		}
	
	@Override
	public void onAnimationEnd(View v, ViewAnimation anim)
		{
		_anim = null;
		
		if(_listener != null)
			{
			_listener.onItemReachedTarget(_dragged);
			}
		}
	
	public int getFingerX()
		{
		return _fingerPos[0];
		}
	
	public int getFingerY()
		{
		return _fingerPos[1];
		}
	
	public static interface Listener
		{
		public void onItemDrag(View item, int dx, int dy);
		public void onItemDrop(View item, int dx, int dy);
		public void onItemReachedTarget(View item);
		}
	
	}
