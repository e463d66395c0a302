/*
 * Turns a view's touch gestures into swipe callbacks. The detector hooks itself into the view,
 * records the DOWN point, and on UP checks distance, speed and angle. It then calls the general,
 * horizontal and vertical callbacks that are set. A Handler timer started on DOWN fires onNoSwipe
 * if neither UP nor CANCEL arrives within noSwipeInterval.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener, Touchy.Listener {

	public interface OnSwipe {
		/**
		 * 
		 * @param v
		 * @param velocity in DPs per second (pixels per second if useDP is false)
		 * @param angle in degrees
		 */
		public void onSwipe(View v, int velocity, float angle);
	}

	public interface OnNoSwipe {
		public void onNoSwipe(View v);
	}

	public interface OnHSwipe {
		/**
		 * 
		 * @param v
		 * @param velocity horizontal velocity in pixels per second
		 */
		public void onHSwipe(View v, int velocity);
	}

	public interface OnVSwipe {
		/**
		 * 
		 * @param v
		 * @param velocity vertical velocity in pixels per second
		 */
		public void onVSwipe(View v, int velocity);
	}

	/**
	 * 180/π, for converting radians to degrees.
	 */
	static final double RAD_TO_DEG = 57.29577951308232;

	// View to control
	private View _v;

	// Options
	public int minDistance = 16; // DPs
	public float minVelocity = 200; // DPs per second
	/**
	 * When set, distance and velocity are compared in dp, but the horizontal and vertical
	 * callbacks still get pixels per second.
	 */
	public boolean useDP = true;
	public boolean insideOnly = false;
	/**
	 * The full width of the cone around each axis, e.g. 65 accepts moves up to 32.5° off
	 * horizontal or vertical.
	 */
	public float angleRange = 65;// degrees
	public boolean hSwipeFirst = true; // If false, vertical is checked first
	public long noSwipeInterval = 0; // msec

	// Handlers for swipes
	public OnSwipe onSwipe;
	public OnHSwipe onHSwipe;
	public OnVSwipe onVSwipe;
	public OnNoSwipe onNoSwipe;

	// Down coordinates
	private float _downX, _downY;
	// Handler for onNoSwipe
	private Handler _noSwipeHandler = new Handler();
	private Runnable _noSwipeTask;

	// Constructor
	public SwipeDetector(View v) {
		_v = v;
		// A Touchy.TouchyView gets this detector as an added listener. Any other view gets it
		// through setOnTouchListener, which replaces that view's existing listener.
		if (_v instanceof Touchy.TouchyView) {
			((Touchy.TouchyView) _v).addTouchyViewListener(this);
		} else {
			_v.setOnTouchListener(this);
		}
		_noSwipeTask = new Runnable() {
			@Override
			public void run() {
				onNoSwipe();
			}
		};
	}

	@Override
	public boolean onTouchyTouch(View v, MotionEvent event) {
		return handleEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return handleEvent(event);
	}

	private boolean handleEvent(MotionEvent event) {
		boolean result = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_downX = event.getX();
			_downY = event.getY();

			// Start timer
			startTimer();

			// Consuming DOWN makes the rest of the gesture, including UP, come to this listener.
			result = true;
			break;
		case MotionEvent.ACTION_UP:

			// Stop timer
			stopTimer();

			result = checkSwipe(event);
			break;
		case MotionEvent.ACTION_CANCEL:

			// Stop timer
			stopTimer();
			break;
		}

		return result;
	}

	private void startTimer() {
		// Any pending task is cancelled first, so at most one no-swipe task is queued at a time.
		stopTimer();
		if (onNoSwipe != null && noSwipeInterval > 0) {
			_noSwipeHandler.postDelayed(_noSwipeTask, noSwipeInterval);
		}
	}

	private void stopTimer() {
		try {
			_noSwipeHandler.removeCallbacks(_noSwipeTask);
		} catch (Exception e) {
			// Just in case
		}
	}

	private void onNoSwipe() {
		stopTimer();
		if (onNoSwipe != null)
			onNoSwipe.onNoSwipe(_v);
	}

	private boolean checkSwipe(MotionEvent event) {
		boolean result = false;

		float upX = event.getX();
		float upY = event.getY();
		if (!insideOnly || upX >= 0 && upX <= _v.getWidth() && upY >= 0 && upY <= _v.getHeight()) {
			float deltaX = upX - _downX;
			float deltaY = upY - _downY;
			double distance = calcDistance(deltaX, deltaY);

			if (distance < minDistance) {
				return false;
			}

			double velocity = -1;
			// Elapsed time is in seconds. Zero time leaves velocity at -1, which is below any
			// non-negative minVelocity, so the swipe is rejected. For example, 120 px at density 2
			// is 60 dp, and over 0.2 s that is 300 dp/s, which passes the default 200.
			double time = (event.getEventTime() - event.getDownTime()) / 1000.0;
			if (time == 0) {
				velocity = -1; // Impossible to calculate
			} else {
				velocity = distance / time;
			}

			if (velocity < minVelocity) {
				return false;
			}

			double angle = calcAngle(deltaX, deltaY);

			// Both checks always run, so with angleRange above 90 a diagonal swipe can fire both
			// callbacks.
			if (hSwipeFirst) {
				checkHSwipe(angle, deltaX, time);
				checkVSwipe(angle, deltaY, time);
			} else {
				checkVSwipe(angle, deltaY, time);
				checkHSwipe(angle, deltaX, time);
			}

			if (onSwipe != null) {
				onSwipe.onSwipe(_v, (int) Math.round(velocity), (float) angle);
			}
			result = true;
		}

		return result;
	}

	private void checkHSwipe(double angle, float deltaX, double time) {
		if (onHSwipe != null && isHSwipe(angle)) {
			// The sign shows direction: a positive value means rightward, and in checkVSwipe a
			// positive value means downward.
			onHSwipe.onHSwipe(_v, (int) Math.round(deltaX / time));
		}
	}

	private void checkVSwipe(double angle, float deltaY, double time) {
		if (onVSwipe != null && isVSwipe(angle)) {
			onVSwipe.onVSwipe(_v, (int) Math.round(deltaY / time));
		}
	}

	private double calcDistance(double deltaX, double deltaY) {
		double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		return useDP ? distance / _v.getResources().getDisplayMetrics().density : distance;
	}

	private double calcAngle(double deltaX, double deltaY) {
		double result;
		if (deltaX == 0) {
			result = deltaY < 0 ? 270 : 90;
		}
		else {
			// Screen y grows downward, so 0° is right, 90° down, 180° left and 270° up. For
			// example, dx=-10 and dy=10 give -45+180=135°, and dx=10 and dy=-10 give -45+360=315°.
			result = (Math.atan(deltaY / deltaX) * RAD_TO_DEG + (deltaX > 0 ? 360 : 180)) % 360;
		}
		return result;
	}

	private boolean isHSwipe(double angle) {
		// Taking the angle mod 180 folds opposite directions together, and d is the angle off the
		// horizontal axis, e.g. 170° gives d=10.
		double d = 90 - Math.abs(90 - angle % 180);
		return d <= angleRange / 2;
	}

	private boolean isVSwipe(double angle) {
		// Adding 90 first turns vertical into horizontal, e.g. 100° becomes 190 mod 180 = 10, so
		// d=10.
		double d = 90 - Math.abs(90 - (90 + angle) % 180);
		return d <= Math.abs(angleRange) / 2;
	}
}
