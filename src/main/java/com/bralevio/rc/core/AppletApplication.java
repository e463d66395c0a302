/*
 * Keeps the app-wide managers and user session and controls when they are built and torn down.
 * Subclasses call the protected init, which restores the saved user identity from the default
 * shared preferences, creates the managers and starts the streaming service and, unless Samsung
 * IAP is used, the billing service. Once the user is registered, initAfterUserIsRegistered chains
 * a client-features request and a status request, then finishes user setup on the main thread.
 * appStarted, appStopped and streamingStopped share one lock, the closed flag and a pending
 * runner, so that clear tears everything down only when the app is closed and streaming has
 * stopped.
 */
package com.bralevio.rc.core;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bralevio.rc.core.billing.BillingService;
import com.bralevio.rc.core.data.InAppPurchase;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetClientFeaturesServerRequest;
import com.bralevio.rc.core.server.GetStatusServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.server.ServerRequestManager;
import com.bralevio.rc.core.streaming.Streamer;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.Notifier;
import com.bralevio.rc.core.utils.CellInfoManager;
import com.bralevio.rc.core.utils.LocationDataManager;
import com.bralevio.rc.core.utils.NobexThreadFactory;
import com.bralevio.rc.core.utils.PlaylistManager;
import com.bralevio.rc.core.utils.popup.PopupCreator;
import com.bralevio.rc.core.utils.popup.PopupManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AppletApplication extends Application {
	/**
	 * Assigned in the constructor, so getInstance returns the most recently constructed
	 * application object.
	 */
	private static AppletApplication instance;
	
	/**
	 * Set true only at the end of init and set false at the start of clear.
	 */
	private boolean initialized = false;
	
	private User user;
	private ServerRequestManager serverRequestManager;
	private Localization localization;
	private DatabaseHandler databaseHandler;
	private PopupManager popupManager;
	private LocationDataManager locationManager;
	private PlaylistManager playlistManager;
	/**
	 * Runs AppStoppedRunner tasks. clear shuts it down, and only init creates a new one.
	 */
	private ScheduledExecutorService appStoppedCheckerExecutor;
	
	private String productName;
	private String _customID;
	private String _appletID;
	private String _appletSlogan;
	private AppletCustomization _appletCustomization;
	
	/**
	 * Set by appStopped and reset by appStarted; streamingStopped reads it under appStoppedLock.
	 */
	private boolean appClosed = false;
	private Lock appStoppedLock = new ReentrantLock();
	/**
	 * The teardown currently scheduled, if any. Replacing it or setting it to null cancels the
	 * older runner, because a runner clears only while it is still the one stored here.
	 */
	private AppStoppedRunner appStoppedRunner;
	
	public AppletApplication() {
		instance = this;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public static AppletApplication getInstance() {
		return instance;
	}
	
	public abstract void init();
	
	/**
	 * Requires a prior init, since every manager is dereferenced (the playlist manager only once
	 * initAfterUserIsRegistered has made it). Timers stop before the user they read from is
	 * dropped. Afterwards the getters return null until init runs again.
	 */
	public void clear() {
		initialized = false;
		stopTimers();
		user.stop();
		user = null;
		serverRequestManager.stop();
		serverRequestManager = null;
		localization.stop();
		localization = null;
		databaseHandler.stop();
		databaseHandler = null;
		popupManager.stop();
		popupManager = null;
		locationManager.stop();
		locationManager = null;
		if (playlistManager != null) {
			playlistManager.stop();
			playlistManager = null;
		}
		CellInfoManager.stop();
		BillingService.stop();
		StreamingService.getInstance().stopService();
		BitmapFetcher.shutdown();
		appStoppedCheckerExecutor.shutdown();
	}
	
	protected void init(String productName, String logTag, long clientGUID, String customID,
			String appletID, String slogan, AppletCustomization appletCustomization,
			String localizationPreloadedLocaleID, int noticicationIconResource, int notifierLayoutId,
			int notifierIconViewIdInLayout, int notifierIconSrcIdInLayout, int notifierTextViewIdInLayout,
			Intent returnIntent, PopupCreator popupCreator) {
		Logger.init(logTag);
		Logger.logD("AppletApplication: init");
		popupManager = new PopupManager(popupCreator);
		
		this.productName = productName;
		
		SharedPreferences perfs = getPreferences();
		this.user = new User();
		// A stored client ID of 0 (the default when the key is absent) or less means there is no
		// saved user, so the other fields keep User's defaults.
		int savedClientID = perfs.getInt("user.clientID", 0);
		if (savedClientID > 0) {
			user.setClientID(savedClientID);
			user.setClientGUID(perfs.getString("user.clientGUID", ""));
			user.setEmailAddress(perfs.getString("user.emailAddress", ""));
			user.setSubscriptionKey(perfs.getString("user.subscriptionKey", ""));
			user.setAboutNote(perfs.getString("user.aboutNote", ""));
		}
		this.serverRequestManager = new ServerRequestManager(this);
		this._customID = customID;
		this._appletID = appletID;
		this._appletSlogan = slogan;
		this._appletCustomization = appletCustomization;
		this.localization = new Localization(this.getApplicationContext(), "Demo Stream",
				localizationPreloadedLocaleID);
		this.databaseHandler = new DatabaseHandler();
		Notifier.init(noticicationIconResource, notifierLayoutId, notifierIconViewIdInLayout,
				notifierIconSrcIdInLayout, notifierTextViewIdInLayout, returnIntent);
		this.locationManager = new LocationDataManager();
		this.appStoppedCheckerExecutor = Executors.newSingleThreadScheduledExecutor(
				new NobexThreadFactory("AppletApplication.appStoppedChecker"));

		Intent intent = new Intent(this, StreamingService.class);
		startService(intent);
		// The billing service starts only when Samsung IAP is turned off.
		if (!InAppPurchase.USE_SAMSUNG_IAP) {
			Intent i = new Intent(this, BillingService.class);
			startService(i);
		}
		
		// Both flags are set last, so isInitialized stays false if any earlier step throws.
		this.appClosed = false;
		this.initialized = true;
	}
	
	/**
	 * Each listener acts only on Phase.DONE, so the handler is called only after both requests
	 * finish. It receives the status request when the status is INFO or STOP, and null otherwise
	 * (including a null status).
	 */
	public void initAfterUserIsRegistered(final InitializationHandler handler) {
		GetClientFeaturesServerRequest r = new GetClientFeaturesServerRequest();
		r.addChangeListener(new ServerRequest.ChangeListener() {
			@Override
			public void onRequestPhaseChange(ServerRequest request) {
				if (request.getPhase() == ServerRequest.Phase.DONE) {
					final GetStatusServerRequest r2 = new GetStatusServerRequest();
					r2.addChangeListener(new ServerRequest.ChangeListener() {
						@Override
						public void onRequestPhaseChange(ServerRequest request) {
							if (request.getPhase() == ServerRequest.Phase.DONE) {
								// Posting to the main looper runs continueInitialization and the
								// handler on the UI thread, not on the request's callback thread.
								Handler uiHandler = new Handler(getMainLooper());
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										String status = r2.getStatus();
										Logger.logI("GS " + status);
										// This runs before the handler, so the playlist manager
										// exists and the timers are started by the time the
										// handler sees the result.
										continueInitialization();
										if (status != null && (status.equals("INFO") || status.equals("STOP"))){
											handler.onInitializationComplete(r2);
										} else {
											handler.onInitializationComplete(null);
										}
									}
								});
							}
						}
					});
					r2.send();
				}
			}
		});
		r.send();
	}
	
	/**
	 * Favorites are loaded first so they can supply a starting station. For example, with no
	 * current station and favorites [A, B], A becomes current; with no favorites, the station
	 * stays null.
	 */
	private void continueInitialization() {
		user.initFavorites();
		if (user.getCurrentStation() == null) {
			if (user.getFavoritesList().getList().size() > 0) {
				user.setCurrentStation(user.getFavoritesList().getList().get(0));
			}
		} else {
			user.updateCurrentStationOnStartup();
		}
		user.initRecentlyPlayedList();
		playlistManager  = new PlaylistManager();
		StreamingService.getInstance().checkAutoStart();
		startTimers();
	}
	
	/**
	 * Clearing the pending runner cancels a scheduled teardown, because the runner checks that it
	 * is still current before calling clear.
	 */
	public void appStarted() {
		appStoppedLock.lock();
		try {
			appClosed = false;
			if (appStoppedRunner == null) {
				return;
			}
			appStoppedRunner = null;
		} finally {
			appStoppedLock.unlock();
		}
	}
	
	/**
	 * A teardown is scheduled 60 seconds out only if the UI state is STOPPED. Otherwise the app
	 * waits for streamingStopped to schedule it.
	 */
	public void appStopped() {
		appStoppedLock.lock();
		try {
			appClosed = true;
			if (StreamingService.getInstance() != null &&
					StreamingService.getInstance().getUiState() == Streamer.UiState.STOPPED) {
				appStoppedRunner = new AppStoppedRunner();
				appStoppedCheckerExecutor.schedule(appStoppedRunner, 60, TimeUnit.SECONDS);
			}
		} finally {
			appStoppedLock.unlock();
		}
	}
	
	/**
	 * Called when streaming ends. If the app is already closed, teardown is scheduled with no
	 * delay.
	 */
	public void streamingStopped() {
		appStoppedLock.lock();
		try {
			if (appClosed) {
				appStoppedRunner = new AppStoppedRunner();
				appStoppedCheckerExecutor.schedule(appStoppedRunner, 0, TimeUnit.SECONDS);
			}
		} finally {
			appStoppedLock.unlock();
		}
	}
	
	private class AppStoppedRunner implements Runnable {
		@Override
		public void run() {
			appStoppedLock.lock();
			try {
				// The identity check means a runner does nothing if appStarted has nulled it or a
				// newer runner has replaced it. clear runs while the lock is held.
				if (AppletApplication.this.appStoppedRunner == this) {
					clear();
					AppletApplication.this.appStoppedRunner = null;
				}
			} finally {
				appStoppedLock.unlock();
			}
		}
	}
	
	/**
	 * Reads status and interval settings from the user, so this needs init to have run.
	 */
	public void startTimers() {
		LocationDataManager.getInstance().start(user.getLocationStatus(), user.getLocationInterval());
		CellInfoManager.getInstance().start(user.getCellInfoStatus(), user.getCellInfoInterval());
	}
	
	public void stopTimers() {
		LocationDataManager.getInstance().stopTimer();
		CellInfoManager.getInstance().stopTimer();
	}
	
	/**
	 * Writes the same keys that init reads back; commit writes synchronously.
	 */
	public void persistUser() {
		SharedPreferences preferences = getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("user.clientID", user.getClientID());
		editor.putString("user.clientGUID", user.getClientGUID());
		editor.putString("user.emailAddress", user.getEmailAddress());
		editor.putString("user.subscriptionKey", user.getSubscriptionKey());
		editor.putString("user.aboutNote", user.getAboutNote());
		editor.commit();
	}
	
	//Getters
	public String getProductName() {
		return this.productName;
	}
	
	public Localization getLocalization() {
		return localization;
	}
	
	public ServerRequestManager getServerRequestManager() {
		return serverRequestManager;
	}
	
	/**
	 * Not getUser: Context already has a getUser() that returns the UserHandle.
	 */
	public User getAppletUser() {
		return user;
	}
	
	public String getCustomID(){
		return _customID;
	}
	
	public SharedPreferences getPreferences(){
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
	public String getAppletSlogan(){
		return _appletSlogan;
	}
	
	public AppletCustomization getAppletCustomization() {
		return _appletCustomization;
	}
	
	/**
	 * Receives the status request when its status is INFO or STOP, otherwise null.
	 */
	public static interface InitializationHandler {
		public void onInitializationComplete(GetStatusServerRequest r);
	}
}
