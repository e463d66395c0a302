/*
 * Turns the asynchronous send into a blocking call: a latch is counted down by a phase listener
 * when the request reaches DONE, and the caller waits on it. It returns the request only when it
 * ended with Result.RESPONSE.
 */
package com.bralevio.rc.core.server;

import java.util.concurrent.CountDownLatch;

/**
 * Sends a request and blocks the calling thread until it is DONE.
 */
public class SynchronousServerRequestWrapper
{
	private final ServerRequest _request;
	// both callers pass true; no caller gives it an effect
	private final boolean _flag;
	
	public SynchronousServerRequestWrapper(ServerRequest request, boolean flag)
	{
		_request = request;
		_flag = flag;
	}
	
	/**
	 * Returns the request when it ended with a response, or null when it failed or the wait was
	 * interrupted.
	 */
	public ServerRequest call()
	{
		final CountDownLatch done = new CountDownLatch(1);
		// The listener is added before sending, so a DONE that comes quickly cannot be missed.
		_request.addChangeListener(new ServerRequest.ChangeListener() {
			@Override
			public void onRequestPhaseChange(ServerRequest request) {
				if (request.getPhase() == ServerRequest.Phase.DONE)
					done.countDown();
			}
		});
		// send uses the parallel pool, so waiting here does not hold up posted requests.
		_request.send();
		try
		{
			// Waits with no timeout; the wait is bounded only by the manager's connect and read
			// timeouts, or by an immediate DONE when the executor rejects the request.
			done.await();
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is set again so callers higher up can still see the interruption.
			Thread.currentThread().interrupt();
			return null;
		}
		// A failed request returns null just like an interrupted wait, so callers cannot tell the
		// two apart.
		return _request.getResult() == ServerRequest.Result.RESPONSE ? _request : null;
	}
}
