/*
 * Wraps an Android Animation that a subclass installs through setAnimation, and turns its end into
 * one notification to OnEnd listeners. start() sets the duration and interpolator, starts the
 * animation and posts a timer for duration plus timeout. The first of two events fires the
 * listeners: the animation's own end, posted as _notify, or the timer's jumpToEnd. _notified
 * limits this to once per start.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewAnimation implements Animation.AnimationListener {
    /**
     * A private marker type, so only OnEnd instances can enter _onEnd, and the cast in
     * notifyAnimationEnd relies on this.
     */
    private interface Listener {};
    public interface OnEnd extends Listener {
        void onAnimationEnd(View view, ViewAnimation animation);
    }

    private List<Listener> _onEnd = new ArrayList<Listener>();
    private Long _duration = 0L; // milliseconds
    protected View _view;
    protected Animation _animation;
    // a timeout that forces the onEnd event to fire
    public int timeout = 1000; // milliseconds, negative sets no timeout

    /**
     * Forces the final frame and the notification when the animation does not end by itself.
     * Example: 150 ms with timeout 1000 fires at 1150 ms.
     */
    private Runnable _timer = new Runnable() {

        @Override
        public void run() {
            jumpToEnd();
        }
        
    };

    public long getDuration() {
        return _duration;
    }

    public void setDuration(long duration) {
        this._duration = duration;
    }

    protected abstract class InternalAnimation extends Animation {
        /**
         * Applies the transformation at interpolated time 1 with a null Transformation, so
         * subclasses must accept a null argument.
         */
        public void jumpToEnd() {
            applyTransformation(1, null);
        }
    }
    
    private Runnable _notify = new Runnable() {
        
        @Override
        public void run() {
            notifyAnimationEnd();
        }
    };

    private boolean _notified;

    protected ViewAnimation(View view){
        _view = view;
    }

    public void start(){
        start( new DecelerateInterpolator()); 
    }
    
    public void start(long duration) {
        _duration = duration;
        start(new DecelerateInterpolator());
    }

    public void start(long duration, Interpolator interpolator) {
        _duration = duration;
        start(interpolator);
    }

    public void start(Interpolator interpolator) {
        _notified = false;
        startInternalAnimation( _animation, _duration, interpolator);
    }
    
    /**
     * Removes both pending callbacks, so the timer can no longer force an end, and calls no
     * listeners.
     */
    public void stop() {
        _animation.cancel();
        _view.removeCallbacks(_timer);
        _view.removeCallbacks(_notify);
        _notified = false;
    }

    public void reset() {
        _animation.reset();
    }

    public void addOnEndListener(OnEnd listener) {
        addListener(_onEnd, listener);
    }

    public void removeOnEndListener(OnEnd listener) {
        removeListener(_onEnd, listener);
    }

    private void addListener(List<Listener> list, Listener listener) {
        if (list.indexOf(listener) == -1) {
            list.add(listener);
        }
    }

    private void removeListener(List<Listener> list, Listener listener) {
        list.remove(listener);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        _view.removeCallbacks(_timer);
        _view.removeCallbacks(_notify);
        // Posting runs the listeners on a later pass of the view's queue, outside the animation
        // callback.
        _view.post(_notify);
    }

    private synchronized void notifyAnimationEnd() {
        if (_notified == false) {
            _notified = true;
            for (Listener item : _onEnd) {
                OnEnd listener = (OnEnd) item; 
                listener.onAnimationEnd(_view, this);
            }
        }
    }

    public View getView() {
        return _view;
    }

    protected void setAnimation(Animation animation) {
        _animation = animation;
        _animation.setAnimationListener(this);
    }

    protected void startInternalAnimation(Animation animation, long duration,
            Interpolator interpolator) {
        _animation.setDuration(duration);
        if (interpolator != null) {
            _animation.setInterpolator(interpolator);
        }
        // A negative timeout posts no timer, so only the animation's own end can notify.
        if (timeout >= 0) {
            _view.postDelayed(_timer, timeout + duration);
        }
        _view.startAnimation(_animation);
    }

    public void jumpToEnd() {
        _animation.cancel();
        _view.removeCallbacks(_timer);
        _view.removeCallbacks(_notify);
        // The callbacks are removed after cancel so that nothing queued fires later. The listeners
        // are then called directly, unless they were already notified.
        applyAnimationEnd();
        notifyAnimationEnd();
    }

    /**
     * Assumes _animation is an InternalAnimation. Subclasses that use other Animation types
     * override this method.
     */
    protected void applyAnimationEnd() {
        ((InternalAnimation) _animation).jumpToEnd();
    }
}
