package com.bralevio.rc.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.sec.android.ad.AdHubInterstitial;

public class AdUtils {
    /**
     * Uses the activity PopupManager reports as current, with no completion callback.
     */
    public static boolean checkInterstitialAd() {
        return checkInterstitialAd(PopupManager.getInstance().getCurrentActivity(),null);
    }

    /**
     * Check whether interstitial ad should be displayed in this given context.
     * @param context the activity to display the ad in.
     * @return true if we can / should display interstitial ad.
     */
    public static boolean checkInterstitialAd(final Activity context, final Runnable completionRunnable) {
        try {
            User user = User.getInstance();
            Logger.logV("AU: banner ads status:" + user.getBannerAdsStatus());
            // An ad is requested only when the banner status is exactly 1 and there is an
            // activity. Returning true means an ad was requested, not that it was shown. Any
            // exception is logged and yields false.
            if(user.getBannerAdsStatus() == 1 && context != null) {
                Logger.logV("AU: ad type: " + AppletApplication.getInstance().getAppletCustomization().adType);
                if (AppletApplication.getInstance().getAppletCustomization().adType == AdType.SAMSUNG && !TextUtils.isEmpty(User.getInstance().getBannerAdsSamsungPlayInvID())) {
                    // The AdHub interstitial is created and started on the UI thread. A failure
                    // there is only logged, because true has already been returned; either way
                    // completionRunnable runs after it.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdHubInterstitial _adHubInterstitial = new AdHubInterstitial(context, User.getInstance().getBannerAdsSamsungPlayInvID());
                                _adHubInterstitial.startAd();
                            } catch (Throwable t) {
                                Logger.logE("AU: Failed starting ad hub interstitial ad.", t);
                            }
                            if (completionRunnable != null) completionRunnable.run();
                        }
                    });
                    return true;
                } else if (AppletApplication.getInstance().getAppletCustomization().adType == AdType.GOOGLE && !TextUtils.isEmpty(User.getInstance().getBannerAdsGooglePlayUnitId())) {
                    // The Google path runs completionRunnable when its ad closes or fails to load.
                    displayGoogleInterstitialAd(context, completionRunnable);

                    return true;
                }
            }
        } catch (Throwable throwable) {
            Logger.logE("AU: Failed to start interstitial ads.", throwable);
        }

        return false;
    }

    /**
     * Display google (ad-mob) interstitial ad in the given context.
     * The completion runnable is posted to the main thread when the ad is closed or fails to load.
     */
    private static void displayGoogleInterstitialAd(Context context, final Runnable completionRunnable) {
        final InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(User.getInstance().getBannerAdsGooglePlayUnitId());
        final AdRequest adRequest = new AdRequest.Builder().build();

        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Logger.logD("AdUtils: displayGoogleInterstitialAd: onAdClosed");
                super.onAdClosed();
                // Completion runs after a close or a failed load, but not on leaving the
                // application. So a caller waiting on it resumes after either outcome.
                continueOnMainThread();
            }

            private void continueOnMainThread() {
                if (completionRunnable != null) {
                    Handler mainHandler = new Handler(AppletApplication.getInstance().getMainLooper());
                    mainHandler.post(completionRunnable);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.logD("AdUtils: displayGoogleInterstitialAd: onAdFailedToLoad");
                super.onAdFailedToLoad(errorCode);
                continueOnMainThread();
            }

            @Override
            public void onAdLeftApplication() {
                Logger.logD("AdUtils: displayGoogleInterstitialAd: onAdLeftApplication");
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                Logger.logD("AdUtils: displayGoogleInterstitialAd: onAdOpened");
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                Logger.logD("AdUtils: displayGoogleInterstitialAd: onAdLoaded");
                super.onAdLoaded();
                // The ad is shown as soon as it loads, so no further call is needed.
                interstitial.show();
            }

        });

        // loadAd is posted to the main looper, so this may be called from any thread.
        Handler mainHandler = new Handler(AppletApplication.getInstance().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                interstitial.loadAd(adRequest);
            }
        });
    }
}
