/*
 * Holds one server-supplied feed entry: identity, display text, link, raw UTC time text and its
 * kind. Subclasses pass all of these once to the constructor and never change them. The time stays
 * a string until getCalendar parses it on demand, so an unreadable time only shows up there, as
 * null.
 */
package com.bralevio.rc.core.data.feed;

import com.bralevio.rc.core.data.GenericListItem;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An entry of a feed list (news, posts, videos, songs played). Its time comes from the server as
 * UTC "yyyy-MM-dd'T'HH:mm:ss" (a trailing "Z" is allowed).
 */
public abstract class FeedItem implements GenericListItem
{
	/**
	 * Lets list code tell news, social posts, videos and played songs apart; only PlaylistFeedItem
	 * uses Playlist.
	 */
	public enum Type
	{
		News,
		Twitter,
		Facebook,
		Video,
		Playlist
	}

	/**
	 * The pattern has no zone field, so the zone is fixed to UTC in getCalendar.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private final String _id;
	private final String _title;
	private final String _subtitle;
	private final String _clickURL;
	private final String _time;
	private final Type _type;

	protected FeedItem(String id, String title, String subtitle, String clickURL, String time, Type type)
	{
		_id = id;
		_title = title;
		_subtitle = subtitle;
		_clickURL = clickURL;
		_time = time;
		_type = type;
	}

	public String getId()
	{
		return _id;
	}

	public String getTitle()
	{
		return _title;
	}

	public String getSubtitle()
	{
		return _subtitle;
	}

	public String getClickURL()
	{
		return _clickURL;
	}

	public String getTime()
	{
		return _time;
	}

	public Type getType()
	{
		return _type;
	}

	/**
	 * The time as a calendar, or null when there is no time or it cannot be read.
	 */
	public Calendar getCalendar()
	{
		if (_time == null)
		{
			return null;
		}
		// A new formatter is built on every call because SimpleDateFormat keeps mutable parse
		// state and is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// With a ParsePosition, parse returns null on failure instead of throwing, and it stops
		// after the seconds field, so a trailing "Z" is ignored; trim drops surrounding whitespace
		// first.
		Date date = format.parse(_time.trim(), new ParsePosition(0));
		if (date == null)
		{
			return null;
		}
		// The calendar uses the device's default zone, so the same instant reads in local time:
		// 12:00:00 UTC reads as hour 14 in a UTC+2 zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Lists show the title as the item's long name.
	 */
	@Override
	public String getFormattedLongName()
	{
		return _title;
	}
}
