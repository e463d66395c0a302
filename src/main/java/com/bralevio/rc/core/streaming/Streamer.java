/*
 * Plays one station at a time. start sends GetStreamsServerRequest. Its DONE callback, on the
 * sending thread, either fails, stops or posts prepare to the main looper with the first URL.
 * MediaPlayer callbacks then move the state to PLAYING or back to STOPPED. All mutable state is
 * guarded by this object's lock, and each start or stop bumps session. This lets late server
 * answers and stale player callbacks be told apart from the current ones and dropped.
 */
package com.bralevio.rc.core.streaming;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.GetStreamsServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;

/**
 * Plays one station at a time: asks the server for the station's stream URLs, then plays the
 * first with the platform's MediaPlayer, which is created and called back on the main looper.
 * Every state change is reported through the owning StreamingService.
 */
public class Streamer implements ServerRequest.ChangeListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	public enum UiState {
		STOPPED, CONNECTING, BUFFERING, PLAYING
	}

	/** The station last started; it stays set after stopping. */
	public volatile String stationId;

	/**
	 * The handler is bound to the main looper, so MediaPlayer is built there and its callbacks
	 * arrive there.
	 */
	private final StreamingService service;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile UiState uiState = UiState.STOPPED;
	/**
	 * Kept after the failure so the UI can still read it after the state is back to STOPPED.
	 */
	private volatile String lastFailureInfo;
	// Bumped on every start and stop, so answers and callbacks of an older session are ignored.
	private int session;
	/**
	 * The request, player and URL belong to the current session; release clears them.
	 */
	private ServerRequest request;
	private MediaPlayer player;
	private String playerUrl;
	private long sessionStartTime;

	Streamer(StreamingService service) {
		this.service = service;
	}

	/**
	 * Restarting the same station goes through the same path: the old request and player are
	 * dropped first.
	 */
	public synchronized void start(String stationId) {
		release();
		this.stationId = stationId;
		sessionStartTime = System.currentTimeMillis();
		// The network kind is chosen when the request is built, as "WiFi" or "Mobile".
		request = new GetStreamsServerRequest(stationId, Utils.areWeWifi() ? "WiFi" : "Mobile");
		request.addChangeListener(this);
		// CONNECTING is reported before sending, so a fast failure's STOPPED cannot come before
		// it.
		setState(UiState.CONNECTING);
		request.send();
	}

	public synchronized void stop() {
		release();
		setState(UiState.STOPPED);
	}

	/** A live stream cannot be held, so pausing stops it; playing again reconnects. */
	public void pause() {
		stop();
	}

	public void shutdown() {
		stop();
	}

	public UiState getUiState() {
		return uiState;
	}

	public String getLastFailureInfo() {
		return lastFailureInfo;
	}

	@Override
	public void onRequestPhaseChange(ServerRequest r) {
		// SENDING is ignored without taking the lock.
		if (r.getPhase() != ServerRequest.Phase.DONE) {
			return;
		}
		synchronized (this) {
			// Identity with the current request drops answers of requests that were replaced or
			// stopped.
			if (r != request) {
				return;
			}
			request = null;
			GetStreamsServerRequest streams = (GetStreamsServerRequest) r;
			StreamURL[] urls = streams.getStreamURLs();
			// Failure is checked first, because a failed request may leave the stream URLs null.
			if (r.getResult() != ServerRequest.Result.RESPONSE) {
				fail("GetStreams failed: " + r.getResult(), null);
			} else if (urls != null && urls.length > 0) {
				final String url = urls[0].getURL();
				// The session is captured now, so prepare can tell that a stop or restart happened
				// before the main looper ran it.
				final int s = session;
				setState(UiState.BUFFERING);
				handler.post(new Runnable() {
					public void run() {
						prepare(s, url);
					}
				});
			} else if (streams.getInAppPurchase() != null) {
				// The purchase has taken over; this station plays only once it is bought.
				stop();
			} else {
				// A successful answer with no URLs and no purchase fails with no URL to report.
				fail("GetStreams answered no stream URL", null);
			}
		}
	}

	private synchronized void prepare(int s, String url) {
		// A stale post from an earlier session does nothing.
		if (s != session) {
			return;
		}
		player = new MediaPlayer();
		playerUrl = url;
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(url);
			// Preparation is asynchronous; the result arrives as onPrepared or onError.
			player.prepareAsync();
		} catch (Exception e) {
			fail("MediaPlayer cannot open the stream: " + e, url);
		}
	}

	/**
	 * A callback from a released player no longer matches the player field and is ignored.
	 */
	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			mp.start();
			setState(UiState.PLAYING);
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail("MediaPlayer error " + what + "/" + extra, playerUrl);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * A live stream that ends is treated like a stop: STOPPED with no alert.
	 */
	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			stop();
		}
	}

	private void fail(String info, String url) {
		Logger.logW("Streamer: " + stationId + ": " + info);
		lastFailureInfo = info;
		// Release runs before the notification, so a listener that calls start gets a fresh
		// session.
		release();
		// The URL is null for GetStreams failures and the failed stream's URL for player failures.
		service.notifyAlert(stationId, new ErrorInfo(null), info, sessionStartTime, url);
		setState(UiState.STOPPED);
	}

	private void release() {
		// The bump invalidates any prepare still queued on the main looper.
		session++;
		request = null;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * The service is in the foreground, with the playing notification, exactly while PLAYING.
	 */
	private void setState(UiState state) {
		// Repeated states are dropped, so listeners and foreground updates see each change once.
		if (state == uiState) {
			return;
		}
		uiState = state;
		Logger.logV("Streamer: " + stationId + " " + state);
		// The buffering percentage is always 0 here.
		service.notifyStatusChanged(state, 0);
		service.updateServiceForeground(state == UiState.PLAYING);
		// The application hears about STOPPED through every path: stop, completion, purchase and
		// failure.
		if (state == UiState.STOPPED) {
			AppletApplication.getInstance().streamingStopped();
		}
	}
}
