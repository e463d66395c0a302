/*
 * The same touch forwarding on a RelativeLayout. Each event seen in onInterceptTouchEvent or
 * onTouchEvent goes to every registered Touchy listener. Both methods return false, so the event
 * is never consumed and children still receive it. Setting debug logs each event's action code.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.bralevio.rc.core.global.Logger;

import java.util.ArrayList;
import java.util.List;

public class TouchyRelativeLayout extends RelativeLayout implements Touchy.TouchyView {

    private List<Touchy.Listener> _listeners = new ArrayList<Touchy.Listener>();
    public boolean debug;

    public TouchyRelativeLayout(Context context) {
        super(context);
    }

    public TouchyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addTouchyViewListener(Touchy.Listener listener) {
        // Duplicate registrations are skipped.
        if (_listeners.indexOf(listener) == -1) {
            _listeners.add(listener);
        }
    }

    public void removeTouchyViewListener(Touchy.Listener listener) {
        _listeners.remove(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        
        if (debug) {
            // Each log line is prefixed with a random number from 0 to 999.
            Logger.logI((int)(Math.random() * 1000) + " TOUCH! " + ev.getAction());
        }
        
        for (Touchy.Listener listener : _listeners) {
            listener.onTouchyTouch(this, ev);
        }
        
        return false;
    }

}
