/*
 * Base activity for phone screens. Each subclass supplies its layout and its navigation option.
 * onCreate sends the user to the splash screen if the app is not initialized, and otherwise loads
 * the layout and binds the navigation bar. The menu key, nav bar requests, pane switch requests
 * and search all go through onNavRequest, which opens the target screen with no transition
 * animation. Resume and pause turn bitmap fetching and playlist auto-refresh on and off, and the
 * pane callbacks are empty defaults.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.utils.PlaylistManager;

import java.util.HashMap;
import java.util.Map;

public abstract class PhoneActivity extends NobexActivity implements NavigationBar.GeneralListener, Pane.PaneListener {
	protected NavigationBar _navigationBar;

	/**
	 * Defaults to no pane. A subclass that returns one has it start open.
	 */
	protected LargePane getLargePane() {
		return null;
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An app that is not yet initialized is sent to the splash screen, and this activity
		// closes without loading its layout.
		if (!AppletApplication.getInstance().isInitialized()) {
        	Logger.logE("PlayerActivity not inited, go to splash.");
        	startActivity(new Intent(this, SplashActivity.class));
        	finish();
        } else {
        	setContentView(getLayoutRes());
        	_navigationBar = (NavigationBar)getSupportFragmentManager().findFragmentById(R.id.nav_bar);
        	_navigationBar.select(getNavOption());
        	_navigationBar.generalListener = this;
        	
			LargePane largePane = getLargePane();
			if (largePane != null) {
				largePane.startOpen = true;
			}
        }
	}
	
	@Override
	protected void onDestroy() {
		BitmapFetcher.getInstance().destroyActivity(this);
		_navigationBar = null;		
		super.onDestroy();
	}
	
	protected abstract int getLayoutRes();
	protected abstract NavigationBar.NavOption getNavOption();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The menu key opens the options screen in place of the default menu handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			onNavRequest(NavigationBar.NavOption.OPTIONS);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onNavRequest(NavigationBar.NavOption navOption) {
		// A request for the screen already showing is ignored.
		if (navOption != getNavOption()) {
			Class<?> theClass = null;
			Map<String, String> extras = new HashMap<String, String>();
			GenericList[] genericLists = User.getInstance().getGenericLists();

			switch (navOption) {
			case NOW_PLAYING:
				theClass = NowPlayingActivity.class;
				break;
			case MY_STATIONS:
				theClass = MyStationsActivity.class;
				break;
			case BROWSE:
				theClass = BrowseSearchActivity.class;
				break;
			// The second generic list passes its id when at least two lists exist; otherwise
			// FeedActivity opens with no list id.
			case GENERIC_LIST2:
				if (genericLists != null && genericLists.length > 1) {
					extras.put(BrowseSearchActivity.GENERIC_LIST_ID_KEY, genericLists[1].getID());
				}
				theClass = FeedActivity.class;
				break;
			case GENERIC_LIST1:
				if (genericLists != null && genericLists.length > 0) {
					extras.put(BrowseSearchActivity.GENERIC_LIST_ID_KEY, genericLists[0].getID());
				}
				theClass = FeedActivity.class;
				break;
			case OPTIONS:
				theClass = OptionsActivity.class;
				break;
			}
			
			// An option with no case above leaves the class null, so nothing starts.
			if (theClass != null) {
				Intent intent = new Intent(this, theClass);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				
				if (extras.size() > 0) {
					for (Map.Entry<String, String> extra : extras.entrySet()) {
						intent.putExtra(extra.getKey(), extra.getValue());
					}
				}
				startActivity(intent);
				// Replaces the default transition with the no-transition animation; finish does
				// the same.
				overridePendingTransition(R.anim.no_activity_transition, R.anim.no_activity_transition);
			}
		}		
	}

	@Override
	public void onPaneHideRequest(Pane pane) {}

	@Override
	public void onPaneShowRequest(Pane pane) {}

	@Override
	public void onPaneHiding(Pane pane) {}

	@Override
	public void onPaneHidden(Pane pane) {}

	@Override
	public void onPaneShowing(Pane pane) {}

	@Override
	public void onPaneShown(Pane pane) {}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.no_activity_transition, R.anim.no_activity_transition);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BitmapFetcher.getInstance().resume(this);
		PlaylistManager.getInstance().enableAutoRefresh(true);
		// Reselects this screen's option on every resume.
		_navigationBar.select(getNavOption());
	}
	
	@Override
	protected void onPause() {
		BitmapFetcher.getInstance().pause();
		
		PlaylistManager.getInstance().enableAutoRefresh(false);
		
		super.onPause();
	}

	@Override
	public void onPaneSwitchRequest(Pane pane, NavigationBar.NavOption newOption) {
		onNavRequest(newOption);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Search goes to browse only when the customization shows a home screen. Returning false
		// means the system search UI never opens.
		if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen) {
			onNavRequest(NavigationBar.NavOption.BROWSE);
		}
		return false;
	}
}
