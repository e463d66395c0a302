/*
 * Holds the encoded bytes of a prepared image together with its stretchable flag; BitmapFetcher
 * stores these in the images handler's memory. The static helpers build the raw image addresses
 * from the server address in the app's customization.
 */
package com.bralevio.rc.core.server;

import android.net.Uri;

import com.bralevio.rc.core.AppletApplication;

/**
 * A prepared (masked or cropped) image of a station or playlist item, as its encoded bytes, and
 * whether it may be stretched over the player's background. Also names where the server serves
 * the raw images: /image/NAME.png on the server address's host.
 */
public class ItemImage
{
	private byte[] _bytes;
	private boolean _stretchable;

	public ItemImage(byte[] bytes, boolean stretchable)
	{
		_bytes = bytes;
		_stretchable = stretchable;
	}

	public byte[] getBytes(){return _bytes;}
	public boolean isStretchable(){return _stretchable;}

	/**
	 * The name is "station_" plus the id, percent-encoded as a whole, so an id "7 x" gives
	 * ".../image/station_7%20x.png".
	 */
	public static String getStationImageURL(String stationID)
	{
		return getServerBase() + "/image/" + Uri.encode("station_" + stationID) + ".png";
	}

	/**
	 * Type and aux id are joined with "_" before encoding; the underscore itself is left as is by
	 * Uri.encode.
	 */
	public static String getItemImageURL(String type, String auxID)
	{
		return getServerBase() + "/image/" + Uri.encode(type + "_" + auxID) + ".png";
	}

	/**
	 * Scheme and host (with port) of the server address, e.g. http://127.0.0.1:8080.
	 */
	public static String getServerBase()
	{
		// The server address is read again on every call, so a changed customization takes effect
		// at once.
		Uri server = Uri.parse(AppletApplication.getInstance().getAppletCustomization().getServerURL());
		// Only scheme and authority are kept; any path or query of the server address is dropped.
		return server.getScheme() + "://" + server.getEncodedAuthority();
	}
}
