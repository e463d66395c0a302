/*
 * Turns a view's touch stream into hold, drag and drop callbacks, with offsets measured from the
 * hold point in raw screen coordinates. It hooks into a Touchy.TouchyView through that view's
 * listener list when it can, and otherwise through setOnTouchListener. While a hold lasts, it
 * tracks for each axis the point and time where the current direction of motion began, so a drop
 * reports velocity over the last straight stretch only. With insideOnly set, moving outside the
 * view's bounds ends the hold as a drop.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.view.MotionEvent;
import android.view.View;

public class DragDropDetector implements View.OnTouchListener, Touchy.Listener
	{
	public boolean insideOnly = false;

	private float _motionStartX, _motionStartY;
	private float _lastX, _lastY;
	private float _holdX, _holdY;
	private long _motionStartTimeX, _motionStartTimeY;
	private boolean _holding;
	private View _v;
	
	public Listener listener;
	
	public DragDropDetector(View v)
		{
		_v = v;
		
		if(_v instanceof Touchy.TouchyView)
			{
			((Touchy.TouchyView)_v).addTouchyViewListener(this);
			}
		else
			{
			_v.setOnTouchListener(this);
			}
		}

	@Override
	public boolean onTouchyTouch(View v, MotionEvent ev)
		{
		return handleEvent(ev);
		}

	@Override
	public boolean onTouch(View v, MotionEvent ev)
		{
		return handleEvent(ev);
		}
	
	private boolean handleEvent(MotionEvent ev)
		{
		boolean processed = true;
		
		// getAction is not masked, so multi-touch pointer actions fall to default and are reported
		// as unhandled.
		switch(ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				
				onHold(ev.getRawX(), ev.getRawY(), ev.getX(), ev.getY());
				break;
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				
				onDrop(ev.getRawX(), ev.getRawY());
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				onDrag(ev.getRawX(), ev.getRawY(), ev.getX(), ev.getY());
				break;
			
			default:
				
				processed = false;
			}
		
		return processed;
		}
	
	/**
	 * Any running hold is dropped first, which clears _holding so that updateMotion starts fresh
	 * tracking.
	 */
	private void onHold(float x, float y, float localX, float localY)
		{
		onDrop(x, y);                                                      //if holding => drop current before providing the new hold
		
		updateMotion(x, y);
		
		_holdX = x;
		_lastX = x;
		_holdY = y;
		_lastY = y;
		
		if(listener != null)
			{
			listener.onHold(_v, localX, localY);
			}
		}
	
	/**
	 * dx and dy are measured from the hold point, while velocities come from the last direction
	 * change. Example: x turned at 100 and the drop comes at 300 half a second later, giving vx =
	 * 200 / 0.5 = 400 pixels per second.
	 */
	private void onDrop(float x, float y)
		{
		if(_holding)
			{
			_holding = false;
			
			if(listener != null)
				{
				listener.onDrop(_v, (int)(x - _holdX), (int)(y - _holdY), calcVelocity(x, _motionStartX, _motionStartTimeX), calcVelocity(y, _motionStartY, _motionStartTimeY));
				}
			}
		}

	private void onDrag(float x, float y, float localX, float localY)
		{
		if(!_holding)                                                      //in case of a missed/disallowed hold operation
			{
			onHold(x, y, localX, localY);
			}
		
		if(isOutside(localX, localY))
			{
			onDrop(x, y);       //release button
			}
		else
			{
			updateMotion(x, y);

			if(listener != null)
				{
				listener.onDrag(_v, x - _holdX, y - _holdY);
				}
			}
		}
	
	/**
	 * Returns zero when no whole millisecond has passed, which avoids dividing by zero.
	 */
	private float calcVelocity(float coord, float startCoord, long startTime)
		{
		float dt = (float)(System.currentTimeMillis() - startTime) / 1000.0f;
		return (dt != 0.0f) ? ((coord - startCoord) / dt) : 0.0f;
		}
	
	private void updateMotion(float x, float y)
		{
		if(!_holding)
			{
			initMotion(x, y);
			}
		else
			{
			if (motionDirectionChanged(x, _lastX, _motionStartX))
				{
				_motionStartX = (int) x;
				_motionStartTimeX = System.currentTimeMillis();
				}
			if (motionDirectionChanged(y, _lastY, _motionStartY))
				{
				_motionStartY = (int) y;
				_motionStartTimeY = System.currentTimeMillis();
				}

			_lastX = x;
			_lastY = y;
			}
		}
	
	private void initMotion(float x, float y)
		{
		_motionStartX = x;
		_lastX = x;
		_motionStartY = y;
		_lastY = y;
		_motionStartTimeX = _motionStartTimeY = System.currentTimeMillis();
		
		_holding = true;
		}
	
	/**
	 * The direction has changed when the latest step and the displacement since the motion start
	 * have opposite signs. Example: start 100, last 150, now 140 gives (-10) * 50 = -500, a
	 * reversal.
	 */
	private boolean motionDirectionChanged(float pos, float lastPos, float startPos)
		{
		return (((pos - lastPos) * (lastPos - startPos)) < 0);
		}

	/**
	 * Takes view-local coordinates, and is false whenever insideOnly is off.
	 */
	private boolean isOutside(float x, float y)
		{
		return (insideOnly && (x < 0 || x > _v.getWidth() || y < 0 || y > _v.getHeight()));
		}
	
	public static interface Listener
		{
		public void onHold(View v, float x, float y);
		public void onDrop(View v, float dx, float dy, float vx, float vy);
		public void onDrag(View v, float dx, float dy);
		}
	
	}
