package com.bralevio.wls_64746703.rc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bralevio.rc.core.AdUtils;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetStatusServerRequest;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;

/**
 * Splash screen.
 * 
 * Waits up to ten seconds for the applet services to come on, and then transfers control to the next activity. 
 */
public class SplashActivity extends Activity implements Runnable {
  /**
   * Written on the UI thread and read by the polling thread, which uses it to stop early.
   */
  private static enum State {
    CREATING,
    RESUMED,
    PAUSED
  };
  
  private volatile State state; 
  /** The polling thread that acts for this activity; one left over from before a pause stops. */
  private volatile Thread worker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    state = State.CREATING;
    setContentView(R.layout.splash);
    super.onCreate(savedInstanceState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Only the first resume after a create, or after a pause, starts a worker. Later resumes do
    // not start a second one, and a worker from before the pause stops.
    if (state == State.CREATING || state == State.PAUSED) {
      
      // debug log
      {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.e("bralevio.radio", "dpi=" + displayMetrics.densityDpi
                + ", screensize=" + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
      }
      
      state = State.RESUMED;
      worker = new Thread(this);
      worker.start();
    }
  }

  /**
   * Runs on a worker thread, not the UI thread.
   */
  @Override
  public void run() {
    
    // if the application is already initialized, we don't need to do all that.
    if (AppletApplication.getInstance().isInitialized()) {
    	goToNextActivity();
    } else {

    	AppletApplication.getInstance().init();
    	
    	try {
    		Logger.logV("Splash: run");
    		int counter = 0;
    		boolean ready = false;
    		boolean streamService = false;
    		boolean localization = false; 
    		// Checks at most 10 times, one second apart, so about 10 seconds at most. Stops early
    		// on pause or once both services are up.
    		while (counter < 10 && !ready && state == State.RESUMED && worker == Thread.currentThread()) {
    			Thread.sleep(1000);
    			streamService = StreamingService.getInstance() != null;
    			localization = Localization.ready();
    			ready = streamService && localization;
    			Logger.logV("Splash: not ready yet. StreamingService: [" + streamService + "] LocalizationReady [" + localization + "]");
    			++counter;
    		}
    		// A pause takes priority over readiness, so a paused splash, or a worker from before a
    		// pause, never navigates.
    		if (state != State.RESUMED || worker != Thread.currentThread()) {
    			Logger.logI("Splash activity paused.");
    		} else if(ready) {
    			Logger.logV("Splash: ready.");
    			goToNextActivity();
    		} else {
    			Logger.logE("Splash: not ready yet, quitting.");
    			Popup popup = new Popup();
    			popup.id = 12;
    			popup.message = "::LABEL_TEMP_PROBLEM_TRY_AGAIN";
    			popup.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;
    			PopupManager.getInstance().openBlockingPopup(popup);
    			finish();
    		}
    	} catch (InterruptedException e) {
    		Logger.logE("Splash: Failed sleeping.", e);
    	}

    	// Reset so that the next onResume starts a fresh worker.
    	if (state == State.PAUSED) {
    		state = State.CREATING;
    	}
    }
  }

  /**
   * A client ID above zero means the user is registered. That path does not finish here;
   * openMainActivity or dismissPopup finishes the activity later.
   */
  private void goToNextActivity() {
    if (AppletApplication.getInstance().getAppletUser().getClientID() > 0) {
      // The user is already registered.
      initAfterUserIsRegistered(this);
    } else {
      // The user is not registered yet.
      if (state == State.RESUMED) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (AppletApplication.getInstance().getAppletCustomization().noEmailRegistration) {
          intent.putExtra(RegisterActivity.SilentRegistrationKey, true);
        }
        startActivity(intent);
      }
      finish();
    }
  }
  
  /**
   * Completes the initialization once the user is registered, then shows the status popup or opens the main activity.
   * @param activity The current activity, whether that is the splash activity or another activity after user has registered.
   */
  static void initAfterUserIsRegistered(final Activity activity) {
    AppletApplication.getInstance().initAfterUserIsRegistered(new AppletApplication.InitializationHandler() {
      @Override
      public void onInitializationComplete(final GetStatusServerRequest statusRequest) {
        // A non-null request carries a server message. Navigation waits until its popup is
        // dismissed.
        if (statusRequest != null) {
          Popup popup = new Popup();
          popup.id = 1;
          popup.message = statusRequest._message; 
          popup.commands = statusRequest._commands;
          popup.onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              dismissPopup(activity, statusRequest);
            }
          };
          PopupManager.getInstance().openPopup(popup);
        } else if(!(activity instanceof SplashActivity) || ((SplashActivity)activity).state == State.RESUMED) {
          // A false return means no interstitial was shown, so the main activity opens now.
          // Otherwise the runnable opens it later.
          if(!AdUtils.checkInterstitialAd(activity, new Runnable() {
            public void run() {
              openMainActivity(activity);
            }
          })) {
            openMainActivity(activity);
          }
        }
      }
    });
  }
  
  public static void openMainActivity(final Activity activity) {
    // The initialization callback may arrive off the UI thread, so starting the activity is posted
    // to it.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          Analytics.INSTANCE.report("Launch");
          Intent intent = new Intent(activity, getMainActivityClass(true));
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          activity.startActivity(intent);
          activity.finish();

          // Suppress the transition animation.
          activity.overridePendingTransition(R.anim.no_activity_transition, R.anim.no_activity_transition);
        } catch (Throwable e) {
          Logger.logE("SA: Failed to open main activity after onFailedToReceiveInterstitialAd.", e);
        }
      }
    });
  }
  
  private static void dismissPopup(final Activity activity, GetStatusServerRequest statusRequest) {
    // Matches popup.id = 1 set above.
    activity.removeDialog(1); 
    // A "STOP" status closes the activity without opening the main screen.
    if(!statusRequest.getStatus().equals("STOP")) {
      Intent intent = new Intent(activity, getMainActivityClass(false));
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      activity.startActivity(intent);    
    }
    activity.finish();
  }
  
  /**
   * Tablets always get MainActivity. Phones get BrowseSearchActivity only when search is allowed
   * and no station is current; otherwise NowPlayingActivity.
   */
  public static Class<? extends Activity> getMainActivityClass(boolean isSearchAllowed) {
    return NobexUtils.isTabletVersion() ? MainActivity.class :
                                          (isSearchAllowed && User.getInstance().getCurrentStation() == null ? BrowseSearchActivity.class : NowPlayingActivity.class);
  }

  @Override
  protected void onPause() {
    // Set before the super call so the polling loop stops and run skips navigation.
    state = State.PAUSED;
    super.onPause();
  }
  
}
