/*
 * Both methods work in the device's default time zone and use US English month and AM/PM names.
 * The first puts the gap from now into minutes, hours or days before falling back to a date. The
 * second shows the time alone or the date and time, by whether the date falls on today's calendar
 * day.
 */
package com.bralevio.rc.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns item times into short texts for the feed rows.
 */
public class DateHelper
{
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * How long ago the time was: "just now", "5 min ago", "1 hour ago", "3 hours ago", "2 days ago",
	 * then the date ("Mar 4", with the year when not this year). A time ahead of now (a clock
	 * skew) reads "just now". A null calendar (no readable time) throws ParseException.
	 */
	public static String relevanceDate(Calendar calendar) throws ParseException
	{
		if (calendar == null)
		{
			throw new ParseException("No readable time", 0);
		}
		Calendar now = Calendar.getInstance();
		long ago = now.getTimeInMillis() - calendar.getTimeInMillis();
		if (ago < MINUTE)
		{
			return "just now";
		}
		if (ago < HOUR)
		{
			// Integer division truncates: 119 seconds gives "1 min ago", and 59 min 59 s gives "59
			// min ago".
			return (ago / MINUTE) + " min ago";
		}
		if (ago < DAY)
		{
			long hours = ago / HOUR;
			return hours + (hours == 1 ? " hour ago" : " hours ago");
		}
		// Gaps of 1 to 6 days read as days ago; from exactly 7 × 24 hours on, the date is shown
		// instead.
		if (ago < 7 * DAY)
		{
			long days = ago / DAY;
			return days + (days == 1 ? " day ago" : " days ago");
		}
		// The comparison uses the calendar year, not the age, so an item from late last year shows
		// its year even when only eight days old.
		String pattern = calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "MMM d" : "MMM d, yyyy";
		return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
	}

	/**
	 * The time of day ("3:05 PM") for today, with the date before it ("Mar 4, 3:05 PM") for
	 * another day; null for a null date.
	 */
	public static String shortDateDescription(Date date)
	{
		if (date == null)
		{
			return null;
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		// Today means the same year and day of year, not within 24 hours: an item from 11:50 PM
		// yesterday, seen at 12:10 AM, shows its date.
		boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "h:mm a" : "MMM d, h:mm a", Locale.US).format(date);
	}
}
