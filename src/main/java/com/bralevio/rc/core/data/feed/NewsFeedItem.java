/*
 * Builds a feed entry for news, social posts and videos, choosing its kind from the server's
 * news-type text and keeping the size and address of its main image. The remaining fields are
 * handed to FeedItem, along with the chosen kind.
 */
package com.bralevio.rc.core.data.feed;

/**
 * A news, post or video entry. Its type comes from the server's news type (News, Twitter,
 * Facebook or Video, any case); anything else counts as News.
 */
public class NewsFeedItem extends FeedItem
{
	private final String _imageURL;
	private final int _imageWidth;
	private final int _imageHeight;

	public NewsFeedItem(String id, String title, String subtitle, String clickURL, String newsType, String imageURL, int imageWidth, int imageHeight, String thumbnailURL, int thumbnailWidth, int thumbnailHeight, String time)
	{
		// typeOf is static so it can run before the superclass constructor.
		super(id, title, subtitle, clickURL, time, typeOf(newsType));
		_imageURL = imageURL;
		_imageWidth = imageWidth;
		_imageHeight = imageHeight;
	}

	/**
	 * Matches the text against the enum names ignoring case, e.g. "twitter" gives Twitter.
	 * "Playlist" is skipped on purpose, and null matches nothing, so both give News.
	 */
	private static Type typeOf(String newsType)
	{
		for (Type type : Type.values())
		{
			if (type != Type.Playlist && type.name().equalsIgnoreCase(newsType))
			{
				return type;
			}
		}
		return Type.News;
	}

	public String getImageURL()
	{
		return _imageURL;
	}

	public int getImageWidth()
	{
		return _imageWidth;
	}

	public int getImageHeight()
	{
		return _imageHeight;
	}
}
