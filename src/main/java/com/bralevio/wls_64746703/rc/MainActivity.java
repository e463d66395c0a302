/*
 * Runs the phone home screen: large panes in sliding drawers, a player pane, a navigation bar, a
 * search box and an optional my-stations strip. A back stack of panes decides what is shown.
 * Requests from panes push, pop or reorder the stack, then the current pane is hidden, and its
 * hidden callback shows the new stack top. While a switch runs, _inTransition blocks further
 * requests and input stays disabled until the new pane reports shown. A pane starting to show
 * expands the my-stations drawer, and the my-stations pane starting to hide collapses it.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.utils.PlaylistManager;
import com.bralevio.wls_64746703.rc.utils.ItemDraggerDropper;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;
import com.bralevio.wls_64746703.rc.utils.SizeAnimation;
import com.bralevio.wls_64746703.rc.utils.ViewAnimation;

import java.util.Stack;

public class MainActivity extends NobexActivity implements Pane.PaneListener, ViewAnimation.OnEnd {
    /**
     * Duration passed to SizeAnimation.start for each resize of the my-stations drawer.
     */
    private static final int MY_STATIONS_ANIM_DURATION = 350;

    /**
     * The pane being shown. onPaneHiding sets it to null while another pane hides, and
     * showCurrentPane restores it from the stack top.
     */
    private LargePane _currentPane;
    private OptionsPane _optionsPane;
    private PlayerPane _playerPane;
    private SearchPane _searchPane;
    private SearchPane _browsePane;
    /**
     * The two generic list panes are rooted at the user's first and second generic lists in
     * onCreate.
     */
    private SearchPane _genericListPane1;
    private SearchPane _genericListPane2;
    private PlaylistPane _playlistPane;
    private MyStationsPane _myStationsPane;
    private NavigationBar _navigationBar;
    private SearchBox _searchBox;
    private ViewGroup _myStationsDrawer;
    private ItemDraggerDropper _draggerDropper;
    /**
     * Navigation history; its top is the pane that showCurrentPane shows.
     */
    private Stack<LargePane> _backStack = new Stack<>();
    /**
     * True from the start of a switch until onPaneShown. While it is true, hide, show and switch
     * requests are ignored.
     */
    private boolean _inTransition;
    /**
     * Non-null only while a drawer resize is running, which stops a second resize from starting on
     * top of it.
     */
    private SizeAnimation _myStationsAnim = null;
    /**
     * Target state of the my-stations drawer. It is updated when an animation starts, not when it
     * ends.
     */
    private boolean _myStationsShown = true;
    /** Posted by onResume and removed by onPause. */
    private Runnable _resumeBitmapFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logI("================= CREATE ======================");

        // Without app initialization the activity redirects to the splash screen and finishes
        // before any pane is looked up.
        if (!AppletApplication.getInstance().isInitialized()) {
            Logger.logE("MainActivity app not inited, go to splash.");
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            // The customization's showHomeScreen flag chooses between two layouts. The my-stations
            // pane may be absent from the chosen layout, which is why it is null-checked
            // throughout.
            setContentView(AppletApplication.getInstance().getAppletCustomization().showHomeScreen?
                    R.layout.main: R.layout.main_one_station);

            _optionsPane = (OptionsPane)getSupportFragmentManager().findFragmentById(R.id.main_options);
            _searchPane =  (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_search);
            _browsePane = (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_browse);
            _genericListPane1 = (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_generic_list1);
            _genericListPane2 = (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_generic_list2);
            _playlistPane = (PlaylistPane)getSupportFragmentManager().findFragmentById(R.id.main_playlist);
            _myStationsPane = (MyStationsPane)getSupportFragmentManager().findFragmentById(R.id.main_my_stations);
            _searchBox = (SearchBox)getSupportFragmentManager().findFragmentById(R.id.search_box_fragment);
            _navigationBar = (NavigationBar)getSupportFragmentManager().findFragmentById(R.id.nav_bar);
            _myStationsDrawer = (ViewGroup)findViewById(R.id.main_my_stations_drawer);

            // With the home screen, or a station whose getShowItems() is 1, the playlist pane is
            // the stack base. Browse goes on top of it when there is no current station. Otherwise
            // the options pane starts open as the only pane in the stack.
            if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen
                    || User.getInstance().getCurrentStation().getShowItems() == 1) {
                _backStack.push(_playlistPane);

                if (User.getInstance().getCurrentStation() == null) {
                    _browsePane.startOpen = true;
                    _navigationBar.select(NavigationBar.NavOption.BROWSE);
                    _backStack.push(_browsePane);
                    _currentPane = _browsePane;
                } else {
                    _playlistPane.startOpen = true;
                    _navigationBar.select(NavigationBar.NavOption.NOW_PLAYING);
                    _currentPane = _playlistPane;
                }
            } else {
                _optionsPane.startOpen = true;
                _backStack.push(_optionsPane);
                _currentPane = _optionsPane;
            }

            // Each pane is given a single role: the search pane does not browse, and the browse
            // and generic list panes do not search.
            _searchPane.browseSupported = false;
            _browsePane.searchSupported = false;
            _genericListPane1.searchSupported = false;
            _genericListPane2.searchSupported = false;

            if (_myStationsPane != null) _myStationsPane.rowsCount = 1;



            // navOption links each pane to the navigation bar entry that gets selected when that
            // pane reaches the stack top, through _backStack.peek().navOption.
            _searchPane.navOption = NavigationBar.NavOption.SEARCH;
            _browsePane.navOption = NavigationBar.NavOption.BROWSE;
            _playlistPane.navOption = NavigationBar.NavOption.NOW_PLAYING;
            _optionsPane.navOption = NavigationBar.NavOption.OPTIONS;
            _genericListPane1.navOption = NavigationBar.NavOption.GENERIC_LIST1;
            _genericListPane2.navOption = NavigationBar.NavOption.GENERIC_LIST2;

            // A null or empty array leaves both generic list panes without a root. With only one
            // list, only the first pane gets a root.
            GenericList[] genericLists = User.getInstance().getGenericLists();

            if (genericLists != null && genericLists.length > 0) {
                _genericListPane1.setRootListID(genericLists[0].getID());
                if (genericLists.length > 1) _genericListPane2.setRootListID(genericLists[1].getID());
            }

            // With this activity registered on every pane, all hide, show and switch requests are
            // routed through the stack logic below.
            _optionsPane.addPaneListener(this);
            _searchPane.addPaneListener(this);
            _browsePane.addPaneListener(this);
            _genericListPane1.addPaneListener(this);
            _genericListPane2.addPaneListener(this);
            _playlistPane.addPaneListener(this);
            if (_myStationsPane != null) _myStationsPane.addPaneListener(this);

            _navigationBar.setListener(NavigationBar.NavOption.OPTIONS, _optionsPane);
            _navigationBar.setListener(NavigationBar.NavOption.BROWSE, _browsePane);
            _navigationBar.setListener(NavigationBar.NavOption.GENERIC_LIST1, _genericListPane1);
            _navigationBar.setListener(NavigationBar.NavOption.GENERIC_LIST2, _genericListPane2);
            _navigationBar.setListener(NavigationBar.NavOption.NOW_PLAYING, _playlistPane);

            // The dragger-dropper works over the drag surface view and receives every touch from
            // dispatchTouchEvent.
            _draggerDropper = new ItemDraggerDropper((ViewGroup)findViewById(R.id.drag_surface));
            if (_myStationsPane != null) _myStationsPane.setDraggerDropper(_draggerDropper);

            _playerPane = (PlayerPane)getSupportFragmentManager().findFragmentById(R.id.main_player);
            // The player pane reports to this activity, and its mode changes go to the playlist
            // pane.
            _playerPane.listener = this;
            _playerPane.modeListener = _playlistPane;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logI( "================= DESTROY ======================");

        BitmapFetcher.getInstance().destroyActivity(this);

        _browsePane = null;
        _genericListPane1 = null;
        _genericListPane2 = null;
        _searchPane = null;
        _playlistPane = null;
        _optionsPane = null;
        _myStationsPane = null;
        _currentPane = null;
        _navigationBar = null;
        _searchBox = null;
        _myStationsDrawer = null;
        _backStack = null;
        _myStationsAnim = null;
        _draggerDropper = null;

        super.onDestroy();
    }

    //***************************** Pane Listener *********************************

    @Override
    public void onPaneHideRequest(Pane pane) {
        // A hide request from the playlist pane pushes browse on top of it, so [playlist] becomes
        // [playlist, browse]. A request from any other pane pops the top and returns to the pane
        // beneath.
        if (!_inTransition) {
            //It can not be 0, because playlist pane is always first
            if (pane == _playlistPane) {
                _backStack.push(_browsePane);
            } else {
                _backStack.pop();
            }

            switchPanes();
        }
    }

    private void switchPanes() {
        // The order is: mark the transition, select the next pane's nav option, disable input,
        // then hide the current pane. The hide ends in onPaneHidden, which shows the new stack
        // top.
        _inTransition = true;
        _navigationBar.select(_backStack.peek().navOption);
        _searchBox.setEnabled(false);
        _navigationBar.setEnabled(false);
        _currentPane.hidePane();
    }

    @Override
    public void onPaneSwitchRequest(Pane pane, NavigationBar.NavOption requestedOption) {
        // Requests made during a transition, or for the option already current, are ignored.
        if (!_inTransition && _currentPane.navOption != requestedOption) {
            LargePane requestedPane = getPaneByNavOption(requestedOption);
            // A request from the playlist pane resets the stack to [playlist] alone. Any other
            // source moves the requested pane to the top. For example, [playlist, browse, search]
            // asked for BROWSE becomes [playlist, search, browse].
            if (pane == _playlistPane) {
                _backStack.clear();
                _backStack.add(_playlistPane);
            } else {
                _backStack.remove(requestedPane);
                _backStack.add(requestedPane);
            }

            switchPanes();
        }
    }

    @Override
    public void onPaneShowRequest(Pane pane) {
        // Showing the playlist pane resets the stack to [playlist]. Showing any other pane removes
        // that pane and the options pane from the stack, then pushes it. For example, [playlist,
        // options, browse] asked for search becomes [playlist, browse, search].
        if (pane != _currentPane && !_inTransition) {
            if (pane == _playlistPane) {
                _backStack.clear();
                _backStack.push(_playlistPane);
            } else {
                _backStack.remove(pane);
                _backStack.remove(_optionsPane);
                _backStack.push((LargePane)pane);
            }

            // These are the same steps as switchPanes, except the nav option is selected after
            // hidePane has been called.
            _inTransition = true;
            _searchBox.setEnabled(false);
            _navigationBar.setEnabled(false);
            _currentPane.hidePane();
            _navigationBar.select(_backStack.peek().navOption);
        }
    }

    private LargePane getPaneByNavOption(NavigationBar.NavOption requestedOption) {
        LargePane pane = null;

        // A null option, or one not listed here, returns null.
        if (requestedOption != null) {
            switch (requestedOption) {
                case NOW_PLAYING:  pane =  _playlistPane; break;
                case OPTIONS: pane =  _optionsPane; break;
                case BROWSE: pane =  _browsePane; break;
                case GENERIC_LIST1: pane =  _genericListPane1; break;
                case GENERIC_LIST2: pane =  _genericListPane2; break;
                case SEARCH: pane =  _searchPane; break;
            }
        }

        return pane;
    }

    @Override
    public void onPaneHidden(Pane pane) {
        // Whichever pane finished hiding, the stack top is shown next.
        showCurrentPane();
    }

    private void showCurrentPane() {
        // The stack top becomes the current pane, so the stack must not be empty when this runs.
        _currentPane = _backStack.peek();
        _currentPane.showPane();
    }

    @Override
    public void onPaneHiding(Pane pane) {
        // For any pane other than my-stations, _currentPane stays null until showCurrentPane runs,
        // so Back is ignored during that gap.
        if (pane == _myStationsPane) animateMyStationsPane(false);
        else _currentPane = null;
    }

    @Override
    public void onPaneShowing(Pane pane) {
        // Any pane starting to show, including the large panes, expands the my-stations drawer.
        animateMyStationsPane(true);
    }

    @Override
    public void onPaneShown(Pane pane) {
        // Only the shown event that ends a transition re-enables input. Shown events outside a
        // transition change nothing.
        if (_inTransition) {
            _searchBox.setEnabled(true);
            _navigationBar.setEnabled(true);
            _inTransition = false;
        }
    }

    //***************************** Animation *********************************

    private void animateMyStationsPane(boolean show) {
        // A request is dropped while an animation is running or when the drawer already has the
        // requested state.
        if (_myStationsAnim == null && _myStationsShown != show) {
            _myStationsShown = show;
            _myStationsAnim = new SizeAnimation(_myStationsDrawer, null, getDrawerSize(show));
            _myStationsAnim.useDP = false;
            _myStationsAnim.addOnEndListener(this);
            _myStationsAnim.start(MY_STATIONS_ANIM_DURATION);
        }
    }

    private int getDrawerSize(boolean show) {
        // The heights are integer resources in dp converted to pixels here, which is why useDP is
        // false.
        return (int)NobexUtils.dpToPx(
                NobexUtils.getResInteger(show? R.integer.my_stations_open_height: R.integer.my_stations_closed_height)
        );
    }

    @Override
    public void onAnimationEnd(View animationOwner, ViewAnimation animation) {
        // Clearing the field allows the next resize, then the my-stations pane is told the state
        // it ended in.
        _myStationsAnim = null;
        if (_myStationsShown) _myStationsPane.onShown();
        else  _myStationsPane.onHidden();
    }

    //***************************** Util / Apis *********************************

    @Override
    public boolean onSearchRequested() {
        if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen) {
            // With the home screen enabled, the search key acts as a switch request to the search
            // pane with no requesting pane. Returning false reports that no system search was
            // started.
            onPaneSwitchRequest(null, NavigationBar.NavOption.SEARCH);
        }

        return false;
    }

    private void cancelMyStationsAnim() {
        // Stops a running resize on pause. _myStationsShown keeps the target state, so
        // resumeMyStationsDrawer later sets the drawer straight to that height.
        if (_myStationsAnim != null) {
            _myStationsAnim.stop();
            _myStationsAnim = null;
        }
    }

    private void resumeMyStationsDrawer() {
        // Sets the drawer height directly, with no animation, to match _myStationsShown.
        _myStationsDrawer.getLayoutParams().height = getDrawerSize(_myStationsShown);
        _myStationsDrawer.requestLayout();
    }

    //***************************** Lifecycle *********************************


    @Override
    public void onBackPressed() {
        // While a pane hides in a transition there is no current pane, and Back is ignored like
        // other input then.
        if (_currentPane != null && !_currentPane.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // The Menu key always goes to the options pane and counts as handled; other keys use
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            _optionsPane.onMenuPressed();
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    public void toggleMyStationsDrawer(View v) {
        animateMyStationsPane(!_myStationsShown);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.logI( "================= RESUME ======================");

        // Bitmap fetching resumes 5000 ms after resume, unless the activity pauses first. Posting
        // on a view runs the call on the UI thread.
        _playlistPane.getView().postDelayed(_resumeBitmapFetcher = new Runnable() {
            @Override
            public void run() {
                BitmapFetcher.getInstance().resume(MainActivity.this);
            }
        }, 5000);

        // Playlist auto-refresh runs only while resumed, because onPause turns it off.
        PlaylistManager.getInstance().enableAutoRefresh(true);

        // Every resume shows the current stack top again.
        showCurrentPane();

        if (_myStationsPane != null) resumeMyStationsDrawer();
    }

    @Override
    protected void onPause() {
        Logger.logI( "================= PAUSE ======================");

        // If pause comes within 5000 ms of resume, this cancels the pending fetcher resume before
        // fetching is paused.
        _playlistPane.getView().removeCallbacks(_resumeBitmapFetcher);
        BitmapFetcher.getInstance().pause();
        PlaylistManager.getInstance().enableAutoRefresh(false);
        cancelMyStationsAnim();
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch goes to the dragger-dropper first, and normal dispatch still runs whatever it
        // does.
        if (_draggerDropper != null) _draggerDropper.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
