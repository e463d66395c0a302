/*
 * Runs radio playback as an Android service that owns one Streamer and is reached by other code
 * through the static instance, not through binding. onStartCommand creates the Streamer and
 * publishes the instance, and stopService shuts the Streamer down and clears both. play checks the
 * station and records it for the user. A background thread then stops the old stream, shows any
 * streaming popups, asks about carrier data if needed, and calls start, which hands the station id
 * to the Streamer. The Streamer reports back through updateServiceForeground, notifyStatusChanged
 * and notifyAlert, which pass events on to the registered listeners. Any method that reaches
 * streamer needs onStartCommand to have run first and stopService not yet.
 */
package com.bralevio.rc.core.streaming;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.bralevio.rc.core.AdUtils;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.ui.Notifier;
import com.bralevio.rc.core.utils.AutoSleepManager;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StreamingService extends Service {
    /**
     * Set by onStartCommand and cleared by stopService, so getInstance returns null before the
     * first start command and after a stop.
     */
    private static StreamingService instance;

    private Streamer streamer;
    private AutoSleepManager autoSleepManager = new AutoSleepManager();
    private List<StreamingServiceListener> listeners = new ArrayList<StreamingServiceListener>();
    /**
     * Starts empty so Notifier can read the text before the first start; start overwrites it for
     * each station.
     */
    private String notificationShortText = "";
    private String notificationLongText = "";
    private boolean runningInForeground = false;
    /**
     * Guards runningInForeground so that concurrent calls to updateServiceForeground cannot both
     * switch foreground state.
     */
    private final Lock foregroundLock = new ReentrantLock();
    /**
     * Makes checkAutoStart act at most once per started service.
     */
    private boolean shouldCheckAutoStart = true;

    public StreamingService() {
        Logger.logV("service created");
    }

    public static StreamingService getInstance() {
        if (instance == null) {
            Logger.logW("get service, but null!");
        }
        return instance;
    }

    public void stopService() {
        // The instance is cleared first, so code calling getInstance sees null while shutdown is
        // in progress; streamer is null afterwards, so the playback methods must not be called
        // again.
        instance = null;
        streamer.shutdown();
        streamer = null;
        // Keeps a later checkAutoStart from playing anything on the stopped service.
        shouldCheckAutoStart = false;
        stopSelf();
    }

    public AutoSleepManager getAutoSleepManager() {
        return autoSleepManager;
    }

    public void addListener(StreamingServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StreamingServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because clients reach the service through getInstance instead of binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A repeated start command keeps the existing Streamer and does not re-arm the
            // auto-start check.
            if (instance != null) {
                Logger.logE("SS: Service already started!");
            } else {
                streamer = new Streamer(this);
                instance = this;
                shouldCheckAutoStart = true;
            }
        } catch (final Throwable t) {
            // If creating the Streamer throws, instance stays null and the service does not
            // publish itself.
            Logger.logE("SS: Failed.", t);
        }
        // With START_NOT_STICKY, the system does not restart the service on its own after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    public void checkAutoStart() {
        if (shouldCheckAutoStart) {
            shouldCheckAutoStart = false;

            User user = User.getInstance();
            final Station bufferedStation = user.getCurrentStation();
            if (user.shouldAutoStart() && bufferedStation != null) {
                Analytics.INSTANCE.report("StationAtLaunch", bufferedStation.getDisplayName());
                // Passing false means no interstitial ad is checked for a station that plays at
                // launch.
                play(bufferedStation, false);
            }
        }
    }

    public void play(Station station) {
        play(station, true);
    }

    public void play(final Station station, final boolean showAdsIfAvailable) {
        // Acts only for a different station, or for the same station once it has stopped; for
        // example, tapping the station that is already buffering does nothing. A null station is
        // ignored.
        if (station != null && (!station.getID().equals(streamer.stationId) || getUiState() == Streamer.UiState.STOPPED)) {
            // The user's current station and recent list are updated on the calling thread, and
            // only when the station changes.
            if (!station.getID().equals(streamer.stationId)) {
                User.getInstance().setCurrentStation(station);
                User.getInstance().getRecentlyPlayedList().addStation(station);
            }

            // The rest runs on a new thread, so the blocking popups and the carrier prompt do not
            // hold up the caller.
            final Thread startThread = new Thread(new Runnable() {
                public void run() {
                    // The station is checked again on this thread, and the current stream is
                    // stopped before switching.
                    if (!station.getID().equals(streamer.stationId)) {
                        stop();
                    }

                    User user = User.getInstance();
                    // An operator message is shown whenever one is set, before the streaming
                    // status is checked.
                    if (!TextUtils.isEmpty(user.getStreamingMessageOnUse())) {
                        Popup popup = new Popup();
                        popup.id = 5;
                        popup.message = user.getStreamingMessageOnUse();
                        PopupManager.getInstance().openBlockingPopup(popup);
                    }

                    // A streaming status of 0 ends the thread here and nothing starts.
                    if (user.getStreamingStatus() != 0) {
                        boolean wifiAvailable = Utils.areWeWifi();
                        // When the wifi-only setting is non-zero and there is no wifi, only the
                        // popup is shown. Otherwise playback starts on wifi, or on mobile data
                        // once the carrier check passes.
                        if (!wifiAvailable && user.getStreamingWiFiOnly() != 0) {
                            Popup popup = new Popup();
                            popup.id = 5;
                            popup.message = "::LABEL_STREAMING_WIFI_ONLY";
                            PopupManager.getInstance().openBlockingPopup(popup);
                        } else {
                            if (wifiAvailable || carrierAcceptableForStreaming(user)) {
                                start(station.getID(), station.getFormattedLongName(), station.getLongDetails(), showAdsIfAvailable);
                            }
                        }
                    }
                }
            });

            startThread.start();
        }
    }

    /**
     * Returns true at once when the user's stored preference allows mobile data; otherwise returns
     * the answer from the carrier popup.
     */
    private boolean carrierAcceptableForStreaming(User user) {
        if (user.isCarrierAcceptableForStreaming()) {
            return true; // preference asks not to ask anymore, so stream
        } else {
            // ask if it's acceptable
            return PopupManager.getInstance().openCarrierAcceptablePopup();
        }
    }

    AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(String stationId, String notificationShortText, String notificationLongText) {
        start(stationId, notificationShortText, notificationLongText, true);
    }

    public void start(String stationId, String notificationShortText, String notificationLongText, boolean showAdsIfAvailable) {
        // The music stream is unmuted and the texts are stored before streamer.start, so a
        // notification built during startup shows the new station.
        mute(false);
        this.notificationShortText = notificationShortText;
        this.notificationLongText = notificationLongText;

        if (showAdsIfAvailable) {
            checkPlayAd();
        }

        streamer.start(stationId);
    }

    private void checkPlayAd() {
        // An interstitial is considered only when the customization allows ads outside the splash
        // and an activity is currently registered with PopupManager.
        if (!AppletApplication.getInstance().getAppletCustomization().shouldShowInterstitialOnlyAfterSplash()) {
            Activity activity = PopupManager.getInstance().getCurrentActivity();
            if (activity != null) {
                AdUtils.checkInterstitialAd();
            }
        }
    }

    private void mute(boolean state) {
        getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, state);
    }

    public void stop() {
        // Stop also unmutes the music stream, so stopping never leaves it muted.
        mute(false);
        streamer.stop();
    }

    public void pause() {
        streamer.pause();
    }

    void notifyCompletion(String stationId) {
        Logger.logV("SS: notifyCompletion " + stationId + ". This event should be deleted.");
    }

    void updateServiceForeground(boolean foreground) {
        foregroundLock.lock();
        try {
            // Acts only when the requested state differs from the current one, so repeated calls
            // do not rebuild the notification.
            if (foreground != runningInForeground) {
                runningInForeground = foreground;
                if (runningInForeground) {
                    // Uses the same notification id as Notifier's playing notification, and builds
                    // it from this service's stored texts.
                    startForeground(Notifier.PLAYING_NOTIFICATION_ID, Notifier.createPlayingNotification());
                } else {
                    // Passing true also removes the playing notification.
                    stopForeground(true);
                }
            }
        } finally {
            foregroundLock.unlock();
        }
    }

    public String getNotificationLongText() {
        return notificationLongText;
    }

    public String getNotificationShortText() {
        return notificationShortText;
    }

    public void notifyAlert(String stationId, ErrorInfo errorInfo, String lastFailureInfo, long sessionStartTime, String optionalUrl) {
        String errorText = formatErrorText(errorInfo);

        Popup p = new Popup();
        p.id = 11;
        // The popup shows the error's own message, or the localized fallback when that message is
        // empty. Listeners get the fixed text from formatErrorText instead.
        p.message = (TextUtils.isEmpty(errorInfo.getMessage()) ? Localization.getString("LABEL_PLAY_FAILED_OTHER") : errorInfo.getMessage());
        p.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;
        PopupManager.getInstance().openPopup(p);

        // Listeners are called on the caller's thread, in the order they were added.
        for (StreamingServiceListener l : this.listeners) {
            l.onStreamingAlert(stationId, errorText, lastFailureInfo, sessionStartTime, optionalUrl);
        }
    }

    private String formatErrorText(ErrorInfo errorInfo) {
        return Localization.getString("LABEL_PLAY_FAILED_OTHER") + "\n" + Localization.getString("ANDROID_PLAY_FAILED_EXT");
    }

    /**
     * The buffering percentage is passed to listeners exactly as the Streamer reports it.
     */
    public void notifyStatusChanged(final Streamer.UiState uiState, final int bufferingPercents) {
        for (StreamingServiceListener l : this.listeners) {
            l.onStatusChanged(uiState, bufferingPercents);
        }
    }

    public Streamer.UiState getUiState() {
        return streamer.getUiState();
    }

    public String getLastFailureInfo() {
        return streamer.getLastFailureInfo();
    }
}
