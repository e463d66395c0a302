package com.bralevio.rc.core.data;

import android.net.Uri;

/**
 * An action that opens a web address. The link type, which picks the button, follows the host of
 * the address.
 */
public class PlaylistItemWebIt extends PlaylistItemDoIt
{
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
		_linkType = linkTypeOf(url);
	}

	private static LinkType linkTypeOf(String url)
	{
		String host = url == null ? null : Uri.parse(url).getHost();
		if (host == null)
			return LinkType.OTHER;
		host = host.toLowerCase();
		if (host.endsWith("last.fm"))
			return LinkType.LASTFM;
		if (host.endsWith("twitter.com"))
			return LinkType.TWITTER;
		if (host.endsWith("facebook.com"))
			return LinkType.FACEBOOK;
		if (host.endsWith("youtube.com") || host.endsWith("youtu.be"))
			return LinkType.YOUTUBE;
		return LinkType.OTHER;
	}

	public String toString()
	{
		return super.toString() + " " + _linkType + " " + _url;
	}
}
