/*
 * Holds a web action's address, icon and share value, and maps the numeric URL type to a LinkType
 * once, in the constructor.
 */
package com.bralevio.rc.core.data;

/**
 * An action that opens a web address. The URL type is the link type's ordinal (0 LASTFM,
 * 1 TWITTER, 2 FACEBOOK, 3 YOUTUBE, 4 OTHER); the link type picks the button.
 */
public class PlaylistItemWebIt extends PlaylistItemDoIt
{
	/**
	 * urlType indexes this order, so reordering the constants changes what stored numbers mean.
	 */
	public enum LinkType { LASTFM, TWITTER, FACEBOOK, YOUTUBE, OTHER }

	public String _icon;
	public int _share;
	public String _url;
	public int _urlType;
	public LinkType _linkType;

	public PlaylistItemWebIt(String menuItemText, String icon, int share, String url, int urlType)
	{
		super(menuItemText);
		_icon = icon;
		_share = share;
		_url = url;
		_urlType = urlType;
		LinkType[] types = LinkType.values();
		// Out-of-range values fall back to OTHER instead of throwing: 2 gives FACEBOOK, while -1
		// or 7 give OTHER.
		_linkType = urlType >= 0 && urlType < types.length ? types[urlType] : LinkType.OTHER;
	}

	public String toString()
	{
		return super.toString() + " " + _linkType + " " + _url;
	}
}
