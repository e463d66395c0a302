/*
 * Callback contract that StreamingService forwards Streamer events to.
 */
package com.bralevio.rc.core.streaming;

/**
 * Hears the streamer's state changes and failures through StreamingService.
 */
public interface StreamingServiceListener {
	/**
	 * Called once per state change; Streamer always passes 0 for bufferingPercents.
	 */
	void onStatusChanged(Streamer.UiState uiState, int bufferingPercents);

	/**
	 * optionalUrl is null when the failure came before a stream URL was chosen.
	 */
	void onStreamingAlert(String stationId, String errorText, String lastFailureInfo, long sessionStartTime, String optionalUrl);
}
