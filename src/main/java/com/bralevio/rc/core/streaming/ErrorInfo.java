/*
 * Carries the message text of a stream failure to the listeners of StreamingService.
 */
package com.bralevio.rc.core.streaming;

/**
 * Why a stream failed, as shown to the user. An empty message lets the generic label show.
 */
public class ErrorInfo {
	private final String message;

	public ErrorInfo(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
