/*
 * A FrameLayout that passes every touch event it sees to registered Touchy listeners without
 * consuming it. Listeners get events through onInterceptTouchEvent before the children handle
 * them, and through onTouchEvent for events that reach this view itself. Both return false, so
 * normal dispatch to children and parents continues.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class TouchyFrameLayout extends FrameLayout implements Touchy.TouchyView {

    private List<Touchy.Listener> _listeners = new ArrayList<Touchy.Listener>();

    public TouchyFrameLayout(Context context) {
        super(context);
    }

    public TouchyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addTouchyViewListener(Touchy.Listener listener) {
        // A listener that is already registered is ignored, so each listener is called once per
        // delivery.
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
        for (Touchy.Listener listener : _listeners) {
            listener.onTouchyTouch(this, ev);
        }
        
        return false;
    }

}
