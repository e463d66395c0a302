package com.bralevio.wls_64746703.rc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;
import com.bralevio.wls_64746703.rc.utils.SpritesAnimator;
import com.bralevio.wls_64746703.rc.utils.SwipeDetector;
import com.bralevio.wls_64746703.rc.utils.Touchy;
import com.bralevio.wls_64746703.rc.utils.TouchyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract parent class for all panes shown in {@link com.bralevio.wls_64746703.rc.MainActivity}
 * (Browse, Search, Playlist, etc.)
 */
public abstract class LargePane extends Fragment implements Pane, SlidingDrawer.OnDrawerCloseListener,
        SlidingDrawer.OnDrawerOpenListener, SwipeDetector.OnHSwipe, NavigationBar.OptionListener {
    static final int SWITCH_BUTTON_ALPHA = 170;

    /**
     * whether the drawer is opened or closed when the UI is initialised
     */
    public boolean startOpen = false;
    public NavigationBar.NavOption navOption;

    private List<PaneListener> _listeners = new ArrayList<>();
    private SlidingDrawer _drawer;
    private Preloader _preloader;
    private SwipeDetector _swipe;
    protected boolean _swipeEnabled = true;

    @Override
    public void addPaneListener(PaneListener listener) {
        // Duplicates are ignored, so each listener gets exactly one callback per event.
        if (_listeners.indexOf(listener) == -1) _listeners.add(listener);
    }

    @Override
    public void removePaneListener(PaneListener listener) {
        _listeners.remove(listener);
    }

    /**
     * An open, still drawer animates closed and sends onPaneHiding now; onPaneHidden follows from
     * onDrawerClosed. With no drawer, or a drawer already closed and still, onPaneHidden is sent at
     * once. A drawer that is moving gets nothing.
     */
    public void hidePane() {
        if (_drawer != null && !_drawer.isMoving() && _drawer.isOpened()) {
            _drawer.animateClose();
            for (PaneListener listener : _listeners) listener.onPaneHiding(this);
        }
        else if (_drawer == null || !_drawer.isMoving()) {
            for (PaneListener listener : _listeners) listener.onPaneHidden(this);
        }
    }

    @Override
    public void showPane() {
        // This mirrors hidePane: onPaneShown comes later from onDrawerOpened, or at once if the
        // pane is already shown.
        if (_drawer != null && !_drawer.isOpened() && !_drawer.isMoving()) {
            _drawer.animateOpen();
            for (PaneListener listener : _listeners) listener.onPaneShowing(this);
        }
        else if (isPaneShown()) {
            for (PaneListener listener : _listeners) listener.onPaneShown(this);
        }
    }

    @Override
    public void onDrawerClosed() {
        for (PaneListener listener : _listeners) listener.onPaneHidden(this);
    }

    @Override
    public void onDrawerOpened() {
        for (PaneListener listener : _listeners) listener.onPaneShown(this);
    }

    @Override
    public void onHSwipe(View host, int speed) {
        // Only a positive swipe speed asks listeners to hide the pane. The other direction is
        // ignored.
        if (speed > 0) requestToHidePane();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initUI runs once per view while the layout has a drawer. Without one, _drawer stays null
        // and initUI runs again on every resume.
        if (_drawer == null || _drawer != getView().findViewById(R.id.pane_drawer)) initUI();

        resumeUI();

        Localization.localize(getView());
    }

    @Override
    public void onDestroy() {
        _drawer = null;
        _swipe = null;

        // The preloader only exists after onResume has run initUI.
        if (_preloader != null) _preloader.hide();
        _preloader = null;

        super.onDestroy();
    }

    protected void initUI() {
        _drawer = (SlidingDrawer)getView().findViewById(R.id.pane_drawer);

        if (_drawer != null) {
            _drawer.setOnDrawerCloseListener(this);
            _drawer.setOnDrawerOpenListener(this);
            // Jumps straight to the startOpen state without animating.
            if (startOpen) _drawer.open();
            else _drawer.close();
        }

        _preloader = new Preloader((ViewGroup)getView().findViewById(R.id.preloader), (SpritesAnimator)getView().findViewById(R.id.preloader_anim));
        _preloader.hide();

        try {
            Touchy.makeTouchy(getView().findViewById(R.id.pane_title_bg));
            Touchy.makeTouchy(getView().findViewById(R.id.pane_title_icon));
            Touchy.makeTouchy(getView().findViewById(R.id.pane_title_text));
        }
        catch (Exception e) {
         // title views may be absent from the layout
        }

        ViewGroup content = (ViewGroup)getView().findViewById(R.id.pane_content);

        // Swipe-to-hide needs all three: a TouchyRelativeLayout as content, a drawer, and
        // _swipeEnabled left on by the subclass.
        if (content != null && content instanceof TouchyRelativeLayout && _drawer != null && _swipeEnabled) {
            _swipe = new SwipeDetector(content);
            _swipe.insideOnly = true;
            _swipe.onHSwipe = this;
        }
    }

    @Override
    public void onPause() {
        _preloader.hide();

        // Halts any drawer animation still running so it does not carry on while paused.
        if (_drawer != null) NobexUtils.stopSlidingDrawerAnimation(_drawer);

        super.onPause();
    }

    protected void resumeUI() {

    }

    /**
     * Should be overridden by descending panes if the pane needs special handling while onBackPressed
     * event.
     * @return true if event was handled and the default one should be canceled.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    protected void setPreloaderVisible(boolean visible) {
        _preloader.setVisible(visible);
    }

    protected boolean isPreloaderVisible() {
        return _preloader.isVisible();
    }

    protected void requestToHidePane() {
        for (PaneListener listener : _listeners) listener.onPaneHideRequest(this);
    }

    protected void requestToShowPane() {
        for (PaneListener listener : _listeners) listener.onPaneShowRequest(this);
    }

    protected  void requestToSwitch(NavigationBar.NavOption option) {
        for (PaneListener listener : _listeners) listener.onPaneSwitchRequest(this, option);
    }

    protected boolean isPaneShown() {
        // && binds before ||. No drawer counts as shown, and a drawer that is still moving counts
        // as not shown.
        return _drawer == null || _drawer.isOpened() && !_drawer.isMoving();
    }

    @Override
    public void onNavRequest() {
        requestToShowPane();
    }

    /**
     * All descendants must have a layout resource as it is needed for {@link #onCreateView} in order to
     * show/hide pane.
     * @return layout resource id
     */
    abstract int getLayoutResource();
}
