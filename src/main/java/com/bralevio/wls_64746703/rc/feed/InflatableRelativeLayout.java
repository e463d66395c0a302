/*
 * Every constructor calls setupView, which inflates the layout returned by getTargetLayout into
 * this view. Subclasses supply a layout ID and override setupView, calling super first, to look up
 * their children. These calls run inside the superclass constructor, before subclass field
 * initializers.
 */
package com.bralevio.wls_64746703.rc.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * View parent class that allows inheritors to setup their views in xml, and have the views
 * inflated automatically.
 */
public abstract class InflatableRelativeLayout extends RelativeLayout {

    public InflatableRelativeLayout(Context context) {
        super(context);
        setupView(context);
    }

    public InflatableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public InflatableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    protected void setupView(Context context) {
        // Passing this as the root attaches the inflated views directly as its children.
        RelativeLayout.inflate(context, getTargetLayout(), this);
    }

    protected abstract int getTargetLayout();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
