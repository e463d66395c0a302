/*
 * Builds a feed entry for a played song or similar item, always typed Playlist. It keeps the
 * playlist type and aux id next to the common FeedItem fields.
 */
package com.bralevio.rc.core.data.feed;

/**
 * A song (or other playlist entry) played on a station. Its id is the detection id, its aux id
 * names the image of the item.
 */
public class PlaylistFeedItem extends FeedItem
{
	private final String _playlistType;
	private final String _auxID;

	public PlaylistFeedItem(String id, String title, String subtitle, String clickURL, String time, String playlistType, String auxID)
	{
		// The type is fixed here, so callers cannot make a playlist entry of another kind.
		super(id, title, subtitle, clickURL, time, Type.Playlist);
		_playlistType = playlistType;
		_auxID = auxID;
	}

	public String getPlaylistType()
	{
		return _playlistType;
	}

	public String getAuxID()
	{
		return _auxID;
	}
}
