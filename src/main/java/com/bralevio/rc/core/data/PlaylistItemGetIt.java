/*
 * Builds the get-it address from the server base plus the station, type and aux ID, and opens it
 * with whatever app handles a view intent.
 */
package com.bralevio.rc.core.data;

import android.content.Intent;
import android.net.Uri;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.server.ItemImage;

/**
 * The get-it action of an item: opens the server's get-it page (/getit) for the item on its
 * station.
 */
public class PlaylistItemGetIt extends PlaylistItemDoIt
{
	public String _stationID;
	public String _type;
	public String _auxID;

	public PlaylistItemGetIt(String menuItemText, String stationID, String type, String auxID)
	{
		super(menuItemText);
		_stationID = stationID;
		_type = type;
		_auxID = auxID;
	}

	public String getURL()
	{
		// Each value is URI-encoded so spaces or '&' cannot break the query; e.g. station "a b"
		// becomes station=a%20b.
		return ItemImage.getServerBase() + "/getit?station=" + Uri.encode(_stationID)
				+ "&type=" + Uri.encode(_type) + "&auxID=" + Uri.encode(_auxID);
	}

	public void onInvokeAction()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
		// Needed when an activity is started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppletApplication.getInstance().startActivity(intent);
	}

	public String toString()
	{
		return super.toString() + " " + _type + "/" + _auxID;
	}
}
