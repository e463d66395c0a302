/*
 * A two-option slide switch. An inflated layout supplies two option labels and a handle, and the
 * handle's right margin shows the option: _dragDistance for option 0 and 0 for option 1. A single
 * pre-draw pass measures the drag span, and after that DragDropDetector callbacks drive the
 * switch. onHold starts a drag on the handle or toggles on a tap elsewhere, onDrag moves the
 * handle live, and onDrop settles the option and slides the handle there with a MarginAnimation.
 * Touch input is ignored while disabled or while a slide is running, and the listener hears only
 * changes the user makes.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevio.wls_64746703.rc.R;

public abstract class SwitchButton extends TouchyRelativeLayout implements ViewTreeObserver.OnPreDrawListener, DragDropDetector.Listener, ViewAnimation.OnEnd {
    public interface Listener {
        void onSwitchButtonChange(SwitchButton button, int selectedOption);
    }
    private static final int NON_SELECTED_COLOR = 0xFF686D70;
    private static final int SELECTED_COLOR = 0xFFFFFFFF;
    private static final int SLIDE_DURATION = 150;
    private static final int MIN_DIST_FOR_SWITCH = 10;
    private static final int MIN_VELOCITY_FOR_SWITCH = 50;

    public Listener listener;

    /**
     * Always 0 or 1, because every writer normalises or flips it. It indexes _options, and 1 - it
     * is the other option.
     */
    private int _selectedOption = 0;
    private TextView[] _options;
    private ImageView _handle;
    private DragDropDetector _dragger;
    /**
     * Holds the right margin captured when a drag starts. It is -1 after stopDrag, which onDrag
     * treats as no drag in progress.
     */
    private int _marginOnHold;
    private boolean _dragging;
    private int _handleWidth;
    /**
     * The range of the handle's right margin, set in onPreDraw. It stays 0 until then, so
     * animateToSelected does nothing before the first measure.
     */
    private int _dragDistance;
    /**
     * Non-null while a slide runs. The touch handlers ignore input until onAnimationEnd clears it.
     */
    private MarginAnimation _slideAnimation;
    private boolean _enabled = true;

    public SwitchButton(Context context) {
        super(context);
        initComponent(context);
    }
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }
    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponent(context);
    }

    private void initComponent(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.switch_button, this);
        
        _options = new TextView[] {
            (TextView) findViewById(R.id.option0_text),
            (TextView) findViewById(R.id.option1_text),
        };
        _handle = (ImageView) findViewById(R.id.handle);
        _handle.setImageResource(getHandleReleasedResource());

        Touchy.makeTouchy(_handle);
        Touchy.makeTouchy(_options[0]);
        Touchy.makeTouchy(_options[1]);

        this._dragger = new DragDropDetector(this);
        this._dragger.listener = this;

        // Sizes are not known yet, so the span is measured on the first pre-draw.
        this.getViewTreeObserver().addOnPreDrawListener(this);
    }

    public void setTexts(String option0, String option1) {
        _options[0].setText(option0);
        _options[1].setText(option1);
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean onPreDraw() {
        this.getViewTreeObserver().removeOnPreDrawListener(this);
        
        int width = getWidth();
        
        _handleWidth = _handle.getWidth();
        // Example: a 300 px switch with a 100 px handle gives a span of 200. The resource value
        // below scales the span as a percentage, and if reading it throws, the unscaled span is
        // kept.
        _dragDistance = width - _handleWidth;
        
        try {
            _dragDistance = (int) (NobexUtils.getResInteger(R.integer.switch_button_patch) / 100.0f * _dragDistance);
        } catch (Exception e) {
        }
        
        // Pins the layout width to the measured width.
        ViewGroup.LayoutParams layout = this.getLayoutParams(); 
        if (layout != null) {
            layout.width = width;
            this.requestLayout();
        }
        
        jumpToOption(_selectedOption);
        
        return false; // don't redraw this time
    }

    @Override
    public void onHold(View view, float x, float y) {
        // A hit on the handle starts a drag, and a hold anywhere else toggles at once. Input while
        // disabled or sliding only resets the drag state.
        if (_enabled && _slideAnimation == null) {
            if (isHandleTouched((int)x)) {
                startDrag();
            } else {
                switchOption();
            }
        } else {
            stopDrag();
        }
    }

    @Override
    public void onDrop(View view, float dx, float dy, float vx, float vy) {
        if ((!_dragging) || (!_enabled) || (_slideAnimation != null)) {
            stopDrag();
            return;
        }
        // Read before stopDrag, because stopDrag resets it to -1.
        int marginOnHold = _marginOnHold;
        stopDrag();

        int newOption;
        boolean shouldNotify = false;

        // There are three outcomes. Under 10 px of movement keeps the option. A slow release picks
        // the side the handle is nearer to. A fast flick toggles only if it points away from the
        // current option. In every case the handle then slides to the selected position.
        if (Math.abs(dx) < MIN_DIST_FOR_SWITCH) {
            // do nothing!
        } else if (Math.abs(vx) < MIN_VELOCITY_FOR_SWITCH) {
            // slow release: snap to the nearer side
            int margin = Math.max(0, marginOnHold - (int)(dx));
            margin = Math.min(margin, _dragDistance);
            // Example: span 200 and a hold margin of 200 (option 0), with dx 120, give margin 80.
            // That is below 100, so the result is option 1.
            newOption = ( margin >= _dragDistance / 2 ) ? 0 : 1;
            shouldNotify = newOption != _selectedOption; 
            _selectedOption = newOption;
        } else if (Math.abs(dx) >= MIN_DIST_FOR_SWITCH
                && isSwitchDirection(vx) ) {
            _selectedOption = 1 - _selectedOption;
            shouldNotify = true;
        }

        animateToSelected();

        if (shouldNotify && listener != null) {
            listener.onSwitchButtonChange(this, _selectedOption);
        }
    }

    /**
     * Positive dx lowers the right margin. So from option 0 a positive velocity switches, and from
     * option 1 a negative one does.
     */
    private boolean isSwitchDirection(float vx) {
        return (_selectedOption == 1 && vx < 0)
                || (_selectedOption == 0 && vx > 0);
    }

    @Override
    public void onDrag(View view, float dx, float dy) {
        if ((!_dragging) || (!_enabled) || (_slideAnimation != null)) {
            stopDrag();
            return;
        }
        // A value of -1 means stopDrag ran after the hold, so there is no start margin to drag
        // from.
        if (_marginOnHold < 0) {
            stopDrag();
            return;
        }
        
        // The margin moves opposite to dx and is clamped to 0.._dragDistance, which keeps the
        // handle inside the track.
        int margin = Math.max(0, _marginOnHold - (int)dx);
        margin = Math.min(margin, _dragDistance); 
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _handle.getLayoutParams();
        params.rightMargin = margin;
        _handle.requestLayout();
    }

    private void startDrag() {
        _handle.setImageResource(getHandlePressedResource());
        
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _handle.getLayoutParams();
        _marginOnHold = layoutParams.rightMargin;
        
        _dragging = true;
    }

    private void stopDrag() {
        _dragging = false;
        _marginOnHold = -1;
        _handle.setImageResource(getHandleReleasedResource());
    }

    /**
     * Tap-to-toggle. It always notifies, because the option always changes.
     */
    private void switchOption() {
        _selectedOption = 1 - _selectedOption;
        animateToSelected();
        if (listener != null) {
            listener.onSwitchButtonChange(this, _selectedOption);
        }
    }

    public boolean getEnabled() {
        return _enabled;
    }
    
    /**
     * Cancels any drag in progress and slides the handle to the selected option's position.
     */
    @Override
    public void setEnabled(boolean enabled) {
        _enabled = enabled;
        _dragging = false;
        animateToSelected();
    }
    /**
     * Removing the pre-draw listener stops a pending first measure from running. The method then
     * stops any slide and snaps the handle into place with no animation or notification.
     */
    public void disableAndReset () {
        this.getViewTreeObserver().removeOnPreDrawListener(this);
        _enabled = false;
        _dragging = false;
        if (_slideAnimation != null) {
            _slideAnimation.stop();
            _slideAnimation= null;
        }
        jumpToOption(_selectedOption);
    }

    private void animateToSelected() {
    	// Guards the division below before onPreDraw has measured the span. In that case the text
    	// colours are left unchanged.
    	if (_dragDistance == 0) {
    		return;
    	}
        // A running slide is stopped, so the new slide starts from the handle's current margin.
        if (_slideAnimation != null) _slideAnimation.stop();
        
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _handle.getLayoutParams(); 
        int currentMargin = layoutParams.rightMargin;
        int targetMargin = getTargetMargin();
        int delta = Math.abs(currentMargin - targetMargin);
        // The duration scales with distance. With span 200, a 100 px move takes 0.5 × 150 = 75 ms.
        float percent = (float)delta / _dragDistance;
        if (delta != 0) {
            _slideAnimation = new MarginAnimation(_handle, null, null, getTargetMargin(), null);
            _slideAnimation.addOnEndListener(this);
            _slideAnimation.start((int)(percent * SLIDE_DURATION));
        } else {
            updateTextColors();
        }
    }

    @Override
    public void onAnimationEnd(View view, ViewAnimation animation) {
        _slideAnimation = null;
        updateTextColors();        
    }

    private int getTargetMargin() {
        return (1 - _selectedOption) * _dragDistance;
    }

    @SuppressWarnings("deprecation")
	public void jumpToOption(int option) {
        // Any non-zero option counts as 1. The margin is set directly, with no animation or
        // listener call.
        _selectedOption = option == 0 ? 0 : 1;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _handle.getLayoutParams();
        params.rightMargin = _selectedOption == 0 ? _dragDistance: 0;
        _handle.requestLayout();
        updateTextColors();
    }

    /**
     * A programmatic change: it animates the handle but never calls the listener. The comparison
     * uses the raw argument before it is normalised.
     */
    public void setSelectedOption(int option) {
        if (option != _selectedOption) {
            _selectedOption = option == 0 ? 0 : 1;
            stopDrag();
            animateToSelected();
        }
    }

    public int getSelectedOption() {
        return _selectedOption;
    }

    private void updateTextColors() {
        _options[_selectedOption].setTextColor(SELECTED_COLOR);
        _options[1 - _selectedOption].setTextColor(NON_SELECTED_COLOR);
    }

    /**
     * The handle spans from width - rightMargin - handleWidth to width - rightMargin, inclusive.
     * For example, width 300, handle 100 and margin 200 give 0..100.
     */
    private boolean isHandleTouched(int x) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _handle.getLayoutParams();
        int containerWidth = getWidth();
        int buttonWidth = _handleWidth; 
        int rightMargin = layoutParams.rightMargin;
        int right = containerWidth - rightMargin; 
        int left = right - buttonWidth;
        
        return x >= left && x <= right;
    }

    public abstract int getHandlePressedResource();

    public abstract int getHandleReleasedResource();
}
