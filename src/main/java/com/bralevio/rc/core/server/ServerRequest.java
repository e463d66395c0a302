/*
 * Base of every server call. A subclass writes its Params in buildRequest and reads the Response
 * children in parseResponse. ServerRequestManager calls both on a worker thread and reports
 * progress through setPhase, which moves the request from CREATED to SENDING to DONE. Listeners
 * added with addChangeListener hear each change and read phase and result from the request.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.utils.XMLWriter;

import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * One request to the server. It is sent once by its manager; the listeners hear every phase
 * change, on the thread that sends it, DONE last.
 */
public abstract class ServerRequest
{
	public enum Phase
	{
		CREATED,
		SENDING,
		DONE,
	}
	
	public enum Result
	{
		NONE,
		RESPONSE,
		ERROR,
	}
	
	public interface ChangeListener
	{
		void onRequestPhaseChange(ServerRequest request);
	}
	
	private final String _name;
	// true for RegisterClient and GetStreams; no caller gives it an effect
	private final boolean _flag;
	/**
	 * Copy-on-write lets a listener be added while setPhase is iterating on another thread,
	 * without a lock or a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<ChangeListener> _listeners = new CopyOnWriteArrayList<ChangeListener>();
	/**
	 * Volatile because the phase and result are written on the sending thread and read from any
	 * thread.
	 */
	private volatile Phase _phase = Phase.CREATED;
	private volatile Result _result = Result.NONE;
	
	protected ServerRequest(String name, boolean flag)
	{
		_name = name;
		_flag = flag;
	}
	
	public String getName(){return _name;}
	public Phase getPhase(){return _phase;}
	public Result getResult(){return _result;}
	
	public void addChangeListener(ChangeListener listener)
	{
		_listeners.add(listener);
	}
	
	/**
	 * Sends the request on its own background thread.
	 */
	public void send()
	{
		// send uses a pool that can run several requests at once; post goes through a single
		// thread, so posted requests never overlap and finish in posting order.
		getManager().send(this);
	}
	
	/**
	 * Sends the request after the requests posted before it.
	 */
	public void post()
	{
		getManager().post(this);
	}
	
	public ServerRequestManager getManager()
	{
		return AppletApplication.getInstance().getServerRequestManager();
	}
	
	/**
	 * Writes what goes inside the Request element, starting with Params.
	 */
	protected abstract void buildRequest(XMLWriter xw);
	
	/**
	 * Reads the children of the Response element; data holds the whole answer.
	 */
	protected abstract void parseResponse(Element responseElement, byte[] data);
	
	/**
	 * Package-private so only the manager drives the phases.
	 */
	void setPhase(Phase phase, Result result)
	{
		// The result is written before the phase, so a thread that sees DONE through getPhase also
		// sees the final result.
		_result = result;
		_phase = phase;
		for (ChangeListener listener : _listeners)
			listener.onRequestPhaseChange(this);
	}
}
