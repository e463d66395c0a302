/*
 * Declares the listener contract and the view contract the touch-reporting containers implement.
 * It also holds a helper that makes a child clickable, so whole gestures pass through it.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch reporting of container views (TouchyFrameLayout, TouchyRelativeLayout): they show every
 * event bound for their children to their listeners without consuming it.
 */
public class Touchy {

    public interface Listener {
        boolean onTouchyTouch(View v, MotionEvent ev);
    }

    public interface TouchyView {
        void addTouchyViewListener(Listener listener);
        void removeTouchyViewListener(Listener listener);
    }

    /**
     * Makes a child claim the touches that start on it. Android sends the rest of a gesture only
     * through views that took its first event, so without this a container would see the down
     * event over a plain image or text and nothing after it. Click listeners keep working.
     */
    public static void makeTouchy(View v) {
        v.setClickable(true);
    }
}
