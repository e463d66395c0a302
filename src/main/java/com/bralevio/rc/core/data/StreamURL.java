/*
 * Holds a stream's address together with its type, protocol and two numbers; only the address has
 * a getter.
 */
package com.bralevio.rc.core.data;

/**
 * One stream address of a station, as a GetStreams answer lists it.
 */
public class StreamURL
{
	private String _url;
	private String _type;
	private String _protocol;
	private int _sn;
	private int _flvsf;

	public StreamURL(String url, String type, String protocol, int sn, int flvsf)
	{
		_url = url;
		_type = type;
		_protocol = protocol;
		_sn = sn;
		_flvsf = flvsf;
	}

	public String getURL(){return _url;}
}
