/*
 * Adds only a field to the parent web action; the button and link type still come from urlType, as
 * in PlaylistItemWebIt.
 */
package com.bralevio.rc.core.data;

/**
 * The web-it of an advertisement item, carrying the ad's aux ID.
 */
public class PlaylistItemClientAdWebIt extends PlaylistItemWebIt
{
	public String _auxID;

	public PlaylistItemClientAdWebIt(String menuItemText, String icon, int share, String url, int urlType, String auxID)
	{
		super(menuItemText, icon, share, url, urlType);
		_auxID = auxID;
	}
}
