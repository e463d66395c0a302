/*
 * Holds one played item. Null type, title, subtitle and actions become empty values, so callers
 * need no null checks. The aux ID may stay null, and a null or empty aux ID means no image.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.server.ItemImage;

/**
 * One recent item of a station (song, ad, news...) with its actions. Its image is served by the
 * server by type and aux ID.
 */
public class PlaylistItem
{
	/**
	 * One shared empty array; getDoIts never returns null.
	 */
	private static final PlaylistItemDoIt[] NO_DOITS = new PlaylistItemDoIt[0];

	private int _detectionID;
	private String _whenPlayed;
	private String _type;
	private String _title;
	private String _subtitle;
	private String _auxID;
	private PlaylistItemDoIt[] _doIts;

	protected PlaylistItem(int detectionID, String whenPlayed, String type, String title, String subtitle,
			String auxID, PlaylistItemDoIt[] doIts)
	{
		_detectionID = detectionID;
		_whenPlayed = whenPlayed;
		_type = type == null ? "" : type;
		_title = title == null ? "" : title;
		_subtitle = subtitle == null ? "" : subtitle;
		// Not defaulted: getImageURL treats null and empty alike.
		_auxID = auxID;
		_doIts = doIts == null ? NO_DOITS : doIts;
	}

	public static PlaylistItem createItem(int detectionID, String whenPlayed, String type, String title,
			String subtitle, String auxID, PlaylistItemDoIt[] doIts)
	{
		return new PlaylistItem(detectionID, whenPlayed, type, title, subtitle, auxID, doIts);
	}

	public int getDetectionID(){return _detectionID;}
	public String getWhenPlayed(){return _whenPlayed;}
	public String getType(){return _type;}
	public String getTitle(){return _title;}
	public String getSubtitle(){return _subtitle;}
	public String getAuxID(){return _auxID;}
	public PlaylistItemDoIt[] getDoIts(){return _doIts;}

	/**
	 * Null for an item without an aux ID, which has no image.
	 */
	public String getImageURL()
	{
		if (_auxID == null || _auxID.length() == 0)
			return null;
		// Type is never null here, as the constructor replaced null with "".
		return ItemImage.getItemImageURL(_type, _auxID);
	}
}
